/*
 * Keeps the signed-in user's id, expiry and token in a process-wide singleton backed by the
 * default SharedPreferences and a Volley request queue. The first getInstance call reloads the
 * saved credentials; if all three exist, the user counts as logged in and the bought album list is
 * posted. Credentials from the web page go through applyLoginJson, which asks the server to
 * confirm them. Only a "user-found" reply saves them, marks the user logged in and syncs products.
 * logout clears both the fields and the saved preferences.
 */
package be.quaberia.tintinbooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import web.UrlConfig;

public class UserAccount {

    // ----------------------------------------
    // * Singleton
    // ----------------------------------------
    private static UserAccount instance = null;

    // ----------------------------------------
    // * Attributes
    // ----------------------------------------
    private Context context;
    /**
     * Boxed Boolean set during construction by loadSavedCredentials, so it is non-null once
     * getInstance returns; syncProducts unboxes it.
     */
    private Boolean loggedIn;
    private String userId;
    private String userExp;
    private String userToken;
    /**
     * One queue for every request; Volley delivers responses on the main thread.
     */
    private RequestQueue queue;

    // ----------------------------------------
    // * Contructor
    // ----------------------------------------
    private UserAccount(Context context) {
        // The first caller's context is kept for the singleton's whole lifetime and used for
        // preferences and ProductModel.
        this.context = context;
        this.queue = Volley.newRequestQueue(context);

        this.loadSavedCredentials();
    }

    /**
     * Not synchronized; later calls ignore their context argument and return the first instance.
     */
    public static UserAccount getInstance(Context context) {
        if (instance == null) {
            instance = new UserAccount(context);
        }

        return instance;
    }

    // ----------------------------------------
    // * Load saved userCredentials at this point.
    // ----------------------------------------

    private void loadSavedCredentials() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.userId = preferences.getString("user_id", null);
        this.userExp = preferences.getString("user_exp", null);
        this.userToken = preferences.getString("user_token", null);

        // All three values must be present. If any one is missing, the user is treated as logged
        // out, but the other stored values are not cleared.
        if (userId == null || userExp == null || userToken == null) {
            setLoggedIn(false);
        } else {
            setLoggedIn(true);
            // Sends stats at startup only when credentials were saved; syncProducts returns at
            // once if no album is bought.
            syncProducts();
        }
    }

    public String getUserId() {
        // Returns "" instead of null so callers can concatenate the result into hash inputs.
        if (this.userId == null)
            return "";
        else
            return this.userId;
    }

    // ----------------------------------------
    // * Log the user in from the credentials sent by the web page
    // ----------------------------------------
    public boolean applyLoginJson(JSONObject response) {
        try {
            // The fields are overwritten before the server check, so getUserId shows the new id
            // even if verification later fails. A missing key throws and marks the user logged
            // out.
            this.userId = response.getString("id");
            this.userExp = response.getString("exp");
            this.userToken = response.getString("token");

            if (this.userId != null && this.userExp != null && this.userToken != null)
                this.loginWithCookies(this.userId, this.userExp, this.userToken);
            else
                setLoggedIn(false);
        } catch (JSONException e) {
            setLoggedIn(false);
            e.printStackTrace();
        }
        // Returns the state at call time. Because the server check completes asynchronously, a
        // successful login is not yet reflected here, so this is the previous state unless parsing
        // failed.
        return loggedIn;
    }

    public void logout() {
        // Clears memory and the three preference keys; apply writes to disk asynchronously.
        loggedIn = false;
        userId = null;
        userExp = null;
        userToken = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_id");
        editor.remove("user_exp");
        editor.remove("user_token");
        editor.apply();
    }

    // ----------------------------------------
    // * Check the user credentials with the server and save them
    // ----------------------------------------
    private void loginWithCookies(final String id, final String exp, final String token) {
        // Build login request url
        Uri.Builder requestUrl = new Uri.Builder();
        // Sends the credentials as query parameters of a GET to api/v1/user/logincookies on the
        // web-service host, for example ...?id=42&exp=...&token=...; appendQueryParameter encodes
        // each value.
        requestUrl.scheme(UrlConfig.webService().getScheme())
                .encodedAuthority(UrlConfig.webService().getEncodedAuthority())
                .appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("logincookies")
                .appendQueryParameter("id", id)
                .appendQueryParameter("exp", exp)
                .appendQueryParameter("token", token);

        // Build the GET request
        String url = requestUrl.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String result = jsonResponse.getString("result");
                            Log.i("result",result);

                            // Only this exact result saves the credentials and logs in. Any other
                            // result, or a network error handled by the empty error listener,
                            // leaves the state unchanged.
                            if (result.equals("user-found")) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserAccount.this.context);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("user_id", id);
                                editor.putString("user_exp", exp);
                                editor.putString("user_token", token);
                                editor.apply();

                                setLoggedIn(true);
                                syncProducts();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Send the request
        queue.add(stringRequest);
    }

    public void syncProducts() {
        // Nothing is sent when logged out or when no album is bought.
        if (!this.loggedIn)
            return;

        List<String> productIds = ProductModel.getInstance(this.context).getBoughtProductIds(ProductModel.ProductType.ALBUM);
        if (productIds.size() == 0)
            return;


        // Ids are joined with ';', so [a, b] becomes "a;b".
        String productIdsStr = TextUtils.join(";", productIds);

        // Build the POST body
        JSONObject postJson = new JSONObject();
        String androidStatBundleVersion = "1.6.1";
        String androidStatDevice        = Build.MANUFACTURER + ":" + Build.MODEL;
        String androidStatOS            = "android";

        try {
            postJson.put("bundle", androidStatBundleVersion);
            postJson.put("device", androidStatDevice);
            postJson.put("os", androidStatOS);
            postJson.put("productIDs", productIdsStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The same string is both hashed and sent as the stats parameter, so the two always match.
        final String postBody = postJson.toString();

        // Hash the stats and build the request url
        String hash = UrlConfig.hash(this.userId + postBody);
        Uri.Builder requestUrl = new Uri.Builder();
        requestUrl.scheme(UrlConfig.webService().getScheme())
                .encodedAuthority(UrlConfig.webService().getEncodedAuthority())
                .appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("app")
                .appendPath("updatestats");


        // Register the query and send it to the server.
        String url = requestUrl.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("saveUserProducts","saved");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these as the POST body; hashtype is sent as "1" next to the
                // hash.
                Map<String, String> params = new HashMap<>();
                params.put("id", userId);
                params.put("exp", userExp);
                params.put("token", userToken);
                params.put("hashtype", "1");
                params.put("hash", hash);
                params.put("stats",postBody);
                return params;
            }
        };

        // Send the query
        queue.add(stringRequest);
    }

    // ----------------------------------------
    // * Setter
    // ----------------------------------------

    public void setLoggedIn(Boolean status) {
        this.loggedIn = status;
    }
}
