/*
 * Shows the contacts web page in a JavaScript-enabled WebView that keeps every link inside itself.
 * The URL is the base URL plus a contacts path, the device language and an android platform flag.
 * While the fragment exists, a local "CONNECTIVITY" receiver shows an error toast whenever a
 * broadcast reports no connection; it is registered in onCreateView and removed in onDestroy. Each
 * time the view is created, one stat is reported and the action bar title is set.
 */
package be.quaberia.tintinbooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import web.StatsReporter;
import web.UrlConfig;

public class ContactsFragment extends Fragment {

    // ----------------------------------------
    // * Factory methods
    // //----------------------------------------
    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    // ----------------------------------------
    // * Creation
    // ----------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // ----------------------------------------
    // * Create the view
    // ----------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View appView = inflater.inflate(R.layout.fragment_webview, container, false);

        // On an English device this yields the base URL followed by
        // /contacts?lang=en&platform=android.
        Uri.Builder urlToLoadBuilder = UrlConfig.baseUrl();
        urlToLoadBuilder.appendPath("contacts");
        urlToLoadBuilder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        urlToLoadBuilder.appendQueryParameter("platform", "android");
        String urlToLoad = urlToLoadBuilder.build().toString();

        WebView webview = appView.findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url){
                // Every link, external ones included, opens in this WebView; returning true stops
                // the default handling after the explicit load.
                webview.loadUrl(url);
                return true;
            }

        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(urlToLoad);

        // Add a connectivity receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver, new IntentFilter("CONNECTIVITY"));

        // register a stat
        StatsReporter statsReporter = new StatsReporter(this.getContext());
        // Runs on every view creation, so each return to this screen reports another stat.
        statsReporter.report();

        // The host activity must be an AppCompatActivity; if it has no support action bar, the
        // title stays as it is.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_contact);
        }

        return appView;
    }

    // ----------------------------------------
    // * Release the receiver
    // ----------------------------------------
    @Override
    public void onDestroy() {
        // Unregister this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);

        super.onDestroy();
    }

    // ----------------------------------------
    // * Connectivity receiver
    // ----------------------------------------
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "connected" extra reads as false and so also triggers the
            // offline alert.
            boolean noConnectivity = !intent.getBooleanExtra("connected", false);
            if (noConnectivity) {
                Alerter alert = new Alerter(ContactsFragment.this.getContext());
                alert.showResources(R.string.warning,R.string.error_webpage_offline,0, Alerter.AlertStyle.ERROR);
            }
        }
    };
}
