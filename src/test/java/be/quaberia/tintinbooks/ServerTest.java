/*
 * Robolectric tests of the app talking to a stub HTTP server. They cover sign-in through the
 * accounts page's JavaScript bridge, syncing bought albums, restoring purchases, downloading and
 * unzipping an album, and stats reports. setUp starts the stub on a free port, with a temporary
 * folder as its files, and points every address at it through the server property; tearDown clears
 * the property and stops the stub. Requests finish off the main thread, so stubReceived waits for
 * a recorded line that starts with a given path and answer.
 */
package be.quaberia.tintinbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import be.quaberia.tintinbooks.ProductModel.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.StubServer;
import web.UrlConfig;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Rule
    public TemporaryFolder serverFiles = new TemporaryFolder();
    private StubServer stub;
    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Port 0 lets the stub take any free port; stub.port() then gives the one the addresses
        // must use.
        stub = new StubServer(0, serverFiles.getRoot());
        System.setProperty(UrlConfig.SERVER_PROPERTY, "http://127.0.0.1:" + stub.port());
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void tearDown() {
        System.clearProperty(UrlConfig.SERVER_PROPERTY);
        stub.stop();
    }

    /** The accounts screen's bridge, as the accounts page calls it. */
    private AccountsFragment.WebAppBridge bridge() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // An activity started from the launcher shows the accounts screen first, so the
        // container's fragment is the AccountsFragment.
        AccountsFragment accounts = (AccountsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView webView = accounts.getView().findViewById(R.id.webview);
        return (AccountsFragment.WebAppBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    private boolean stubReceived(String start) throws InterruptedException {
        return TestSupport.idleUntil(() -> stub.received.stream().anyMatch(line -> line.startsWith(start)));
    }

    private void saveCredentials() {
        // user_id, user_exp and user_token together make a saved sign-in. They must be written
        // before bridge() starts the activity, because the sign-in happens at start.
        preferences.edit().putString("user_id", "u7").putString("user_exp", "99").putString("user_token", "t7").commit();
    }

    // The stub confirms the user: credentials saved, bought albums synced and accepted.
    @Test
    public void signInSavesCredentialsAndSyncs() throws Exception {
        ProductModel.getInstance(context).getProduct("03fr").setStatus(DownloadStatus.BOUGHT);
        AccountsFragment.WebAppBridge bridge = bridge();
        // With no token, no request is sent; with an empty token, the stub answers user-not-found
        // and nothing is saved. Only two logincookies requests reach the stub in this test, so the
        // first call sent none.
        bridge.connect("{\"id\":\"u1\",\"exp\":\"123\"}");
        bridge.connect("{\"id\":\"u1\",\"exp\":\"123\",\"token\":\"\"}");
        assertTrue(stubReceived("/api/v1/user/logincookies {\"result\":\"user-not-found\"}"));
        assertNull(preferences.getString("user_id", null));

        // With token t1 the stub confirms the user: the id and token are saved, and the bought
        // 03fr is sent in an updatestats request.
        bridge.connect("{\"id\":\"u1\",\"exp\":\"123\",\"token\":\"t1\"}");
        assertTrue(stubReceived("/api/v1/user/app/updatestats {\"result\":\"ok\"}"));
        assertEquals("u1", preferences.getString("user_id", null));
        assertEquals("t1", preferences.getString("user_token", null));
        assertTrue(stub.received.stream().anyMatch(line -> line.startsWith("/api/v1/user/app/updatestats") && line.contains("03fr")));
        assertEquals(2, stub.received.stream().filter(line -> line.startsWith("/api/v1/user/logincookies")).count());
    }

    // Saved credentials sign the user in at start; disconnect removes them.
    @Test
    public void savedSignInSyncsAndDisconnectForgetsIt() throws Exception {
        saveCredentials();
        ProductModel.getInstance(context).getProduct("05fr").setStatus(DownloadStatus.BOUGHT);
        AccountsFragment.WebAppBridge bridge = bridge();
        // Starting the activity alone signs in with the saved credentials and syncs, before any
        // bridge call.
        assertTrue(stubReceived("/api/v1/user/app/updatestats {\"result\":\"ok\"}"));

        bridge.disconnect("");
        assertNull(preferences.getString("user_id", null));
        assertNull(preferences.getString("user_exp", null));
        assertNull(preferences.getString("user_token", null));
    }

    // The restore answer must carry its checksum or magickey; a paid one marks its products bought.
    @Test
    public void restoreChecksItsAnswer() throws Exception {
        saveCredentials();
        AccountsFragment.WebAppBridge bridge = bridge();
        ProductModel model = ProductModel.getInstance(context);
        String notRestored = context.getString(R.string.alert_productsnotrestore);

        // A token that is not the expected checksum is refused: nothing is bought, and the
        // not-restored alert shows.
        bridge.code("{\"result\":\"ok\",\"token\":\"0123\",\"products\":[\"01fr\",\"02fr\"]}");
        assertEquals(notRestored, TestSupport.alertMessage());
        // A magickey answer whose token was hashed from another user's text is refused as well,
        // and the bought count stays 0.
        bridge.coderestore("{\"result\":\"magickey\",\"token\":\"" + UrlConfig.hash("someone elsemagickey") + "\"}");
        assertEquals(notRestored, TestSupport.alertMessage());
        assertEquals(0, model.countBoughtAlbums());

        // The accepted checksum is the MD5 of the fixed prefix text, the saved user id u7 and the
        // product ids in their listed order.
        String checksum = UrlConfig.hash("HASH_SALT_PLACEHOLDER" + "u7" + "01fr" + "02fr");
        bridge.code("{\"result\":\"ok\",\"token\":\"" + checksum + "\",\"products\":[\"01fr\",\"02fr\"]}");
        assertEquals(DownloadStatus.BOUGHT, model.getProduct("01fr").getStatus());
        assertEquals(DownloadStatus.BOUGHT, model.getProduct("02fr").getStatus());
        assertEquals(2, model.countBoughtAlbums());
        // The restored alert uses the plural form for two products, and both the status and
        // bookshelf files get saved.
        assertEquals(context.getResources().getQuantityString(R.plurals.alert_productstorestored, 2, 2), TestSupport.alertMessage());
        assertTrue(TestSupport.idleUntil(() -> new File(context.getFilesDir(), "status.plist").isFile()));
        assertTrue(new File(context.getFilesDir(), "bookshelves.plist").isFile());
    }

    // The stub's file is downloaded and unzipped; a file it lacks leaves the album BOUGHT.
    @Test
    public void downloadUnzipsTheAlbum() throws Exception {
        // The stub serves this zip for 01fr; its entry path 01fr/page001.txt is where the page
        // lands under getFilesDir().
        File zip = new File(serverFiles.newFolder("01fr"), "768x1024.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("01fr/page001.txt"));
            out.write("page one".getBytes(StandardCharsets.UTF_8));
        }
        ProductModel model = ProductModel.getInstance(context);
        ProductModel.Product album = model.getProduct("01fr");
        album.setStatus(DownloadStatus.BOUGHT);

        album.download();
        // The download runs in the background. Once the album is DOWLOADED, the page is unzipped,
        // progress reads 100 and the downloaded 01fr.zip has been removed.
        assertTrue(TestSupport.idleUntil(() -> album.getStatus() == DownloadStatus.DOWLOADED));
        File page = new File(context.getFilesDir(), "01fr/page001.txt");
        assertEquals("page one", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertEquals(100, album.progress.progress);
        assertFalse(new File(context.getFilesDir(), "01fr.zip").exists());
        assertTrue(TestSupport.idleUntil(() -> new File(context.getFilesDir(), "status.plist").isFile()));

        // removeFiles deletes the pages and puts the album back to BOUGHT.
        album.removeFiles();
        assertFalse(page.exists());
        assertEquals(DownloadStatus.BOUGHT, album.getStatus());

        // Cancelled before its file comes, a download lets go of its wake lock.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the AsyncTask executor replaced by one that drops every task, the download takes
        // its wake lock but never gets its file, so the test can cancel it while the lock is held.
        album.download();
        assertTrue(TestSupport.idleUntil(() -> ShadowPowerManager.getLatestWakeLock().isHeld()));
        album.cancelDownload();
        assertTrue(TestSupport.idleUntil(() -> album.getStatus() == DownloadStatus.BOUGHT));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        ProductModel.Product missing = model.getProduct("02fr");
        missing.setStatus(DownloadStatus.BOUGHT);
        missing.download();
        // For 02fr the stub has no file and answers file-not-found to the download-address
        // request; the app shows the download error, and the album stays BOUGHT.
        assertTrue(stubReceived("/api/v1/app/downloadurl {\"result\":\"file-not-found\"}"));
        assertTrue(TestSupport.idleUntil(() -> context.getString(R.string.error_download).equals(TestSupport.alertMessage())));
        assertEquals(DownloadStatus.BOUGHT, missing.getStatus());
    }

    // A web screen's stats reach the stub.
    @Test
    public void webScreenReportsItsStats() throws Exception {
        // Opening the accounts screen is enough: its stats POST reaches the stub with the form
        // field os=android.
        bridge();
        assertTrue(stubReceived("/api/v1/app/stats {\"result\":\"ok\"}"));
        assertTrue(stub.received.stream().anyMatch(line -> line.startsWith("/api/v1/app/stats") && line.contains("os=android")));
    }
}
