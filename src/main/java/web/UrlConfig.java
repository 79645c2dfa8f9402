/*
 * Builds every server address from one of three roots, and provides a lowercase hex MD5 digest.
 * When the bookstore.server system property is set, it replaces each root. Roots are read again on
 * every call, so a property that a test sets or clears takes effect at once. Web-service calls
 * share the path api/v1, followed by their own segments.
 */
package web;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Addresses of the web site, the accounts site and the web service, and the digest the app signs with.
 * The Java system property "bookstore.server" (e.g. http://127.0.0.1:8080) points every address at that
 * one server root; without it the production addresses are used.
 */
public class UrlConfig {

    public static final String SERVER_PROPERTY = "bookstore.server";

    /**
     * Only the root is replaced; for a root R, statsUrl gives R/api/v1/app/stats and
     * getDownloadUrl gives R/api/v1/app/downloadurl.
     */
    private static Uri root(String productionRoot) {
        return Uri.parse(System.getProperty(SERVER_PROPERTY, productionRoot));
    }

    // ----------------------------------------
    // * Web site, accounts site, web service
    // ----------------------------------------
    public static Uri.Builder baseUrl() {
        return root("https://www.bookstore.example").buildUpon();
    }

    public static Uri.Builder accountsUrl() {
        return root("https://accounts.bookstore.example").buildUpon();
    }

    public static Uri webService() {
        return root("https://ws.bookstore.example");
    }

    /**
     * Each segment goes through appendPath, which encodes it, so a slash inside a segment stays
     * part of that one segment.
     */
    private static String webServiceUrl(String... path) {
        Uri.Builder builder = webService().buildUpon().appendPath("api").appendPath("v1");
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build().toString();
    }

    // Answers with the address of a product's file.
    public static String getDownloadUrl() {
        return webServiceUrl("app", "downloadurl");
    }

    public static String statsUrl() {
        return webServiceUrl("app", "stats");
    }

    // ----------------------------------------
    // * Lowercase hex MD5 of the text, "" when no digest can be had
    // ----------------------------------------
    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // The text is hashed as UTF-8 bytes. b & 0xff turns each signed byte into 0 to 255, so
            // %02x writes two digits: byte -1 becomes ff and 10 becomes 0a. The 16 digest bytes
            // give 32 characters.
            for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
