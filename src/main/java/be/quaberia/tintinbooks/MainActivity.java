/*
 * Hosts the app's screens in one container: it opens on the accounts screen, swaps screens through
 * a four-item options menu, and while visible turns the system's connectivity broadcast into a
 * local "CONNECTIVITY" broadcast that the screens listen for. Every screen change goes through
 * showFragment, so R.id.container holds one screen at a time. The network receiver lives only
 * between onStart and onStop, so screens hear of network changes only while the activity is
 * visible.
 */
package be.quaberia.tintinbooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainActivity extends AppCompatActivity {

    // ----------------------------------------
    // * Menu items
    // ----------------------------------------
    private static final int MENU_ACCOUNTS = 1;
    private static final int MENU_EXTRAS = 2;
    private static final int MENU_HELP = 3;
    private static final int MENU_CONTACT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its shown fragment back from the fragment manager's saved
        // state, so the accounts screen is added only on a first start.
        if (savedInstanceState == null) {
            showFragment(AccountsFragment.newInstance());
        }
    }

    /**
     * replace removes whatever fragment the container holds, so two screens never stack. commit is
     * asynchronous, which is why the tests run the main looper until idle before looking for the
     * new fragment.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added in id order, so menu positions 0 to 3 hold ids 1 to 4, the order
        // AppTest.open relies on.
        menu.add(Menu.NONE, MENU_ACCOUNTS, Menu.NONE, R.string.title_accounts);
        menu.add(Menu.NONE, MENU_EXTRAS, Menu.NONE, R.string.title_extras);
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.title_help);
        menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, R.string.title_contact);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known id shows a fresh instance of its screen and consumes the event; any other id
        // goes to the default handling.
        switch (item.getItemId()) {
            case MENU_ACCOUNTS: showFragment(AccountsFragment.newInstance()); return true;
            case MENU_EXTRAS: showFragment(WallGridFragment.newInstance()); return true;
            case MENU_HELP: showFragment(HelpFragment.newInstance()); return true;
            case MENU_CONTACT: showFragment(ContactsFragment.newInstance()); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    // ----------------------------------------
    // * Network changes, passed on to the screens as the local broadcast CONNECTIVITY
    // ----------------------------------------
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo returns null, and the extra then reads
            // false, as it does for a network that exists but is not connected.
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            Intent connectivity = new Intent("CONNECTIVITY");
            connectivity.putExtra("connected", network != null && network.isConnected());
            // Sent through LocalBroadcastManager, so only receivers inside this app get the
            // CONNECTIVITY intent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(connectivity);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The same receiver instance is unregistered in onStop, so every register is paired with
        // exactly one unregister.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        super.onStop();
    }
}
