/*
 * Robolectric tests of the visible app. They launch MainActivity through the package's launcher
 * intent and switch screens through a menu built in the test. They check the web screens' loaded
 * addresses, the accounts page's link handling, the wallpaper grid, the offline alert and the
 * Alerter's layout. Before each test the singletons are reset and the server property points every
 * address at ROOT, so addresses become predictable strings such as ROOT plus a path. tearDown
 * clears the property again.
 */
package be.quaberia.tintinbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import web.UrlConfig;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    // No server listens there: the screens' stats requests fail without leaving this machine.
    private static final String ROOT = "http://127.0.0.1:9";
    /**
     * Read once per test instance from the default locale; the screens put this same language into
     * their addresses' lang parameter.
     */
    private final String lang = Locale.getDefault().getLanguage();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps products bought by an earlier test out of this one.
        TestSupport.resetSingletons();
        System.setProperty(UrlConfig.SERVER_PROPERTY, ROOT);
    }

    @After
    public void tearDown() {
        System.clearProperty(UrlConfig.SERVER_PROPERTY);
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the activity through create, start and resume, so the accounts fragment is
        // attached and the network receiver registered when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Opens the screen of the options menu's item at that position. */
    private Fragment open(int position) {
        // A fresh RoboMenu filled by onCreateOptionsMenu has the real menu's positions: 0
        // accounts, 1 extras, 2 help, 3 contact.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(position));
        // The fragment transaction commits asynchronously, so the main looper runs until idle
        // before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ShadowWebView webView() {
        // Meant for the web screens only, whose layouts hold R.id.webview.
        return shadowOf((WebView) shown().getView().findViewById(R.id.webview));
    }

    // The launcher opens the accounts screen; the menu opens each screen with its title.
    @Test
    public void menuOpensEachScreen() {
        start();
        assertTrue(shown() instanceof AccountsFragment);
        assertEquals(activity.getString(R.string.title_accounts), activity.getSupportActionBar().getTitle());
        Class<?>[] screens = {AccountsFragment.class, WallGridFragment.class, HelpFragment.class, ContactsFragment.class};
        int[] titles = {R.string.title_accounts, R.string.title_extras, R.string.title_help, R.string.title_contact};
        // Counting down opens contact, help, extras and then accounts, so each step replaces a
        // different screen; the last step replaces the grid with a new accounts screen.
        for (int i = 3; i >= 0; i--) {
            assertEquals(screens[i], open(i).getClass());
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
        }
    }

    // The accounts site, its links kept inside, others sent out, and the bridge.
    @Test
    public void accountsPageKeepsItsOwnLinks() {
        start();
        ShadowWebView web = webView();
        // The accounts address is the bare root plus lang and domain=app; under a French locale it
        // reads ROOT?lang=fr&domain=app.
        assertEquals(ROOT + "?lang=" + lang + "&domain=app", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Android"));

        WebView view = (WebView) shown().getView().findViewById(R.id.webview);
        // A link under ROOT returns true and is loaded in the same web view, becoming the last
        // loaded address.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, ROOT + "/login"));
        assertEquals(ROOT + "/login", web.getLastLoadedUrl());
        // An outside link also returns true but is not loaded: the address stays ROOT/login, and
        // the link leaves as an ACTION_VIEW intent for another app.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/page"));
        assertEquals(ROOT + "/login", web.getLastLoadedUrl());
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/page", out.getDataString());
    }

    // The contact and help pages.
    @Test
    public void contactAndHelpPagesLoadTheirAddresses() {
        start();
        open(3);
        // Position 3 is contact and 2 is help. Both addresses sit on the same root and carry lang
        // and platform=android.
        assertEquals(ROOT + "/contacts?lang=" + lang + "&platform=android", webView().getLastLoadedUrl());
        open(2);
        assertEquals(ROOT + "/help_android.php?lang=" + lang + "&platform=android", webView().getLastLoadedUrl());
    }

    // Tiles up to the bought-album count open their wallpaper, the next one is locked.
    @Test
    public void wallOpensUnlockedWallpapers() {
        ProductModel model = ProductModel.getInstance(RuntimeEnvironment.getApplication());
        // The purchases are made before start, so the grid built by open already sees two bought
        // albums.
        model.getProduct("01fr").setStatus(ProductModel.DownloadStatus.BOUGHT);
        model.getProduct("02fr").setStatus(ProductModel.DownloadStatus.BOUGHT);
        start();
        GridView grid = (GridView) open(1).getView().findViewById(R.id.gridview);
        // The grid lists all 24 tiles, the locked ones included.
        assertEquals(24, grid.getAdapter().getCount());

        // With two bought albums, tile index 2 is the last open one; its click starts
        // XtrasWallShowActivity with that tile's drawable id.
        grid.getAdapter().getView(2, null, grid).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(XtrasWallShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(R.drawable.xtra_wall_35, show.getIntExtra("wallResId", 0));

        // Tile index 3 starts nothing and shows the not-unlocked alert instead.
        grid.getAdapter().getView(3, null, grid).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.popup_wall_not_unlocked), TestSupport.alertMessage());

        // The captured intent is replayed into a real XtrasWallShowActivity, whose only content
        // child is the ImageView it built.
        XtrasWallShowActivity wall = Robolectric.buildActivity(XtrasWallShowActivity.class, show).setup().get();
        View content = ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.xtra_wall_35, shadowOf(((ImageView) content).getDrawable()).getCreatedFromResId());
    }

    // The system's "no network" reaches the web screen as its offline alert.
    @Test
    public void lostNetworkShowsTheOfflineAlert() {
        start();
        open(2);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes MainActivity's receiver send connected=false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers both the system broadcast and the local one it triggers before the alert
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_webpage_offline), TestSupport.alertMessage());
        assertEquals(activity.getString(R.string.warning), TestSupport.alertText(R.id.alert_title));
    }

    // Empty texts are hidden; ERROR shows the error icon, NONE no icon.
    @Test
    public void alerterShowsOnlyWhatItIsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty title hides the title view while the message still shows; ERROR style sets the
        // error icon.
        new Alerter(context).showMessage("", "Message", 0, Alerter.AlertStyle.ERROR);
        View alert = ShadowToast.getLatestToast().getView();
        assertEquals(View.GONE, alert.findViewById(R.id.alert_title).getVisibility());
        assertEquals("Message", TestSupport.alertMessage());
        ImageView icon = alert.findViewById(R.id.alert_icon);
        assertEquals(R.drawable.ic_error_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Resource id 0 for the message hides the message view, and NONE hides the icon, leaving
        // only the title.
        new Alerter(context).showResources(R.string.warning, 0, 0, Alerter.AlertStyle.NONE);
        alert = ShadowToast.getLatestToast().getView();
        assertEquals(View.GONE, alert.findViewById(R.id.alert_icon).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.alert_message).getVisibility());
        assertEquals(context.getString(R.string.warning), TestSupport.alertText(R.id.alert_title));
    }
}
