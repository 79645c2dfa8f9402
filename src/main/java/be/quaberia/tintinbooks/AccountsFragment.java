/*
 * Shows the accounts web page in a WebView and lets page scripts drive the app's login state and
 * purchase restores through a bridge object named "Android". onCreateView builds the page URL,
 * keeps links on the same scheme and host inside the WebView and hands every other link to the
 * system, registers the connectivity receiver, reports one stat and sets the title. The bridge's
 * connect and disconnect calls change the shared UserAccount singleton loaded in onCreate. The
 * code and coderestore calls both go to handleAuthResponse, which marks matching products as
 * bought in ProductModel, saves them and reports the outcome with an Alerter.
 */
package be.quaberia.tintinbooks;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import web.StatsReporter;
import web.UrlConfig;

public class AccountsFragment extends Fragment {

    // ----------------------------------------
    // * Factory methods
    // //----------------------------------------

    public static AccountsFragment newInstance() {
        return new AccountsFragment();
    }

    // ----------------------------------------
    // * Attributes
    // ----------------------------------------
    UserAccount userSession;

    // ----------------------------------------
    // * Creation
    // ----------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = UserAccount.getInstance(this.getContext());
    }

    // ----------------------------------------
    // * Create the view
    // ----------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View appView = inflater.inflate(R.layout.fragment_webview, container, false);

        // Starts from the accounts URL and adds the device language and a fixed domain flag; on a
        // French device the query gains lang=fr&domain=app.
        Uri.Builder urlToLoadBuilder = UrlConfig.accountsUrl();
        urlToLoadBuilder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        urlToLoadBuilder.appendQueryParameter("domain", "app");
        // Final so the WebViewClient below can compare every navigation against this URI's scheme
        // and host.
        final Uri accountsUri = urlToLoadBuilder.build();
        String urlToLoad = accountsUri.toString();

        WebView webview = appView.findViewById(R.id.webview);
        final WebSettings settings = webview.getSettings();

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url){
                Uri target = Uri.parse(url);
                // Returning true in every case means the WebView never loads a link on its own.
                // Same-site links are loaded here explicitly, and any other link goes to an
                // external app through ACTION_VIEW. If no app can handle it, the exception is
                // logged and the link is dropped.
                if (isAccountsSite(target, accountsUri)) {
                    webview.loadUrl(url);
                } else {
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

        });

        // Exposes WebAppBridge's @JavascriptInterface methods to page scripts as window.Android;
        // it is added before loadUrl so the first page loaded can already call it.
        webview.addJavascriptInterface(new WebAppBridge(this.getContext()), "Android");
        settings.setJavaScriptEnabled(true);
        webview.loadUrl(urlToLoad);

        // Add a connectivity receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver, new IntentFilter("CONNECTIVITY"));

        // register a stat
        StatsReporter statsReporter = new StatsReporter(this.getContext());
        // One stat is reported each time the view is created, so recreating the view, for example
        // on returning from the back stack, reports again.
        statsReporter.report();

        // The host activity must be an AppCompatActivity for this cast; if it has no support
        // action bar, the title is left unchanged.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_accounts);
        }

        return appView;
    }

    // Pages of the accounts site share its scheme and host.
    private static boolean isAccountsSite(Uri target, Uri base) {
        return base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost());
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
            // A missing "connected" extra defaults to false, so a broadcast without it also shows
            // the offline alert.
            boolean noConnectivity = !intent.getBooleanExtra("connected", false);
            if (noConnectivity) {
                Alerter alert = new Alerter(AccountsFragment.this.getContext());
                alert.showResources(R.string.warning, R.string.error_webpage_offline, 0, Alerter.AlertStyle.ERROR);
            }
        }
    };

    // ----------------------------------------
    // * Class WebAppBridge
    // ----------------------------------------
    class WebAppBridge {
        Context context;

        WebAppBridge(Context c) {
            context = c;
        }

        /**
         * Called by page scripts on a WebView background thread rather than the main thread. It
         * parses the login JSON and lets UserAccount check it with the server; malformed JSON is
         * logged and ignored, leaving the login state unchanged.
         */
        @JavascriptInterface
        public void connect(String response) {
            Log.i("accounts","connect ----");
            try {
                JSONObject jsonResponse = new JSONObject(response);
                userSession.applyLoginJson(jsonResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void disconnect(String response) {
            // Clears the session whatever the page sends; the argument is only logged.
            Log.i("accounts","disconnect ----" + response);
            userSession.logout();
        }

        @JavascriptInterface
        public void code(String response) {
            Log.i("accounts","code ----" + response);
            AccountsFragment.this.handleAuthResponse(response);

        }

        @JavascriptInterface
        public void coderestore(String response) {
            Log.i("accounts","coderestore ----" + response);
            AccountsFragment.this.handleAuthResponse(response);

        }
    }

    /**
     * Handles three cases. "ok" restores only the product ids that pass collectVerifiedProducts'
     * checksum. "magickey" marks every album as bought when the token equals the hash of the user
     * id plus "magickey". Any other result, or any missing key, shows the not-restored alert. For
     * example, {"result":"ok","token":T,"products":["a","b"]} restores a and b only when T matches
     * the hash built from the user id and "ab".
     */
    private void handleAuthResponse (String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // getString and getJSONArray throw JSONException when a key is absent; that lands in
            // the catch below and shows the not-restored alert.
            if (jsonResponse.getString("result").equals("ok") && jsonResponse.getString("token") != null) {
                JSONArray productsIdArray = jsonResponse.getJSONArray("products");
                ArrayList<String> productsIdStr = collectVerifiedProducts(productsIdArray, jsonResponse.getString("token"));
                // An empty list means either that no products were sent or that the checksum
                // failed; both cases show the same alert.
                if (productsIdStr.size() >0) {
                    Log.d("accounts", "restore: " + productsIdArray.toString());
                    ProductModel productModel = ProductModel.getInstance(getContext());
                    int countRestored = 0;
                    ProductModel.Product product;
                    for (String productIdStr : productsIdStr) {
                        product = productModel.findProduct(productIdStr);
                        // Ids unknown to the local ProductModel are skipped. Known products count
                        // as restored even if they were already bought, so the count can include
                        // items that did not change.
                        if (product != null) {
                            if (product.getStatus() == ProductModel.DownloadStatus.NOT_BOUGHT) {
                                product.setStatusAndNotify(ProductModel.DownloadStatus.BOUGHT, false);
                            }
                            countRestored++;
                        }
                    }

                    if (countRestored > 0) {
                        // The count is passed twice: once to pick the plural form and once as the
                        // format argument, so 3 picks the plural form and shows 3.
                        String restoredPlural = getResources().getQuantityString(R.plurals.alert_productstorestored,countRestored,countRestored);
                        Alerter alert = new Alerter(this.getContext());
                        alert.showMessage("",restoredPlural, 0, Alerter.AlertStyle.NORMAL);

                        // Save all bookshelves
                        productModel.saveStatus();
                        // Both saves run only when something was counted, so a restore that
                        // matched nothing writes nothing.
                        productModel.saveBookshelves();
                    } else {
                        Alerter alert = new Alerter(this.getContext());
                        alert.showResources(0, R.string.alert_productsnotrestore, 0, Alerter.AlertStyle.NORMAL);
                    }
                } else {
                    Alerter alert = new Alerter(this.getContext());
                    alert.showResources(0, R.string.alert_productsnotrestore, 0, Alerter.AlertStyle.NORMAL);
                }

            } else if (jsonResponse.getString("result").equals("magickey") && jsonResponse.getString("token") != null) {
                String recievedToken = jsonResponse.getString("token");
                // With no user id stored, getUserId returns an empty string, so the hashed input
                // is just "magickey".
                if (UrlConfig.hash(userSession.getUserId() + "magickey").equals(recievedToken)) {
                    ProductModel productModel = ProductModel.getInstance(getContext());
                    // Considers every album id the model holds, not a list supplied by the page.
                    List<String> productIds = productModel.getProductIds(ProductModel.ProductType.ALBUM);
                    int countAlbums = 0;
                    ProductModel.Product product;
                    for (String productId : productIds) {
                        product = productModel.findProduct(productId);
                        if (product != null) {
                            if (product.getStatus() == ProductModel.DownloadStatus.NOT_BOUGHT) {
                                product.setStatusAndNotify(ProductModel.DownloadStatus.BOUGHT, false);
                            }
                            countAlbums++;
                        }
                    }

                    if (countAlbums > 0) {
                        String restoredPlural = getResources().getQuantityString(R.plurals.alert_productstorestored,countAlbums,countAlbums);
                        Alerter alert = new Alerter(this.getContext());
                        alert.showMessage("",restoredPlural, 0, Alerter.AlertStyle.NORMAL);

                        // Save all bookshelves
                        productModel.saveStatus();
                        productModel.saveBookshelves();
                    } else {
                        Alerter alert = new Alerter(this.getContext());
                        alert.showResources(0, R.string.alert_productsnotrestore, 0, Alerter.AlertStyle.NORMAL);
                    }

                } else {
                    Alerter alert = new Alerter(this.getContext());
                    alert.showResources(0,R.string.alert_productsnotrestore,0, Alerter.AlertStyle.NORMAL);
                }
            } else {
                Alerter alert = new Alerter(this.getContext());
                alert.showResources(0, R.string.alert_productsnotrestore, 0, Alerter.AlertStyle.NORMAL);
            }

        } catch (JSONException e) {
            // Any missing or mistyped key in the response ends here and shows the same alert as a
            // failed check.
            e.printStackTrace();
            Alerter alert = new Alerter(this.getContext());
            alert.showResources(0, R.string.alert_productsnotrestore, 0, Alerter.AlertStyle.NORMAL);
        }
    }

    // Returns the product ids only when the salted hash matches the checksum, else an empty list.
    private ArrayList collectVerifiedProducts(JSONArray productsIdArray, String checksum) {
        ArrayList<String> productsArray = new ArrayList<>();

        // A null array gives the same empty list as a failed check.
        if (productsIdArray == null)
            return new ArrayList<>();

        int len = productsIdArray.length();
        for (int i=0; i<len; i++) {
            try {
                // Elements are converted with toString, so a numeric id such as 12 becomes "12".
                productsArray.add(productsIdArray.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // One unreadable element rejects the whole list rather than keeping the rest.
                return new ArrayList<>();
            }
        }

        // Ids are joined in array order with no separator, so ["1","23"] and ["12","3"] both give
        // "123" and hence the same checksum, while reordering the ids changes it.
        StringBuilder builder = new StringBuilder();
        for (String productIdStr : productsArray) {
            builder.append(productIdStr);
        }
        // The hashed input is a constant prefix, then the user id (empty when logged out), then
        // the joined ids.
        String theString = "HASH_SALT_PLACEHOLDER" + userSession.getUserId() + builder.toString();
        Log.d("accounts", "restore str: " + builder.toString());
        String myChecksum = UrlConfig.hash(theString);
        // An empty hash from UrlConfig.hash counts as failure, so an empty token from the page can
        // never match.
        if (myChecksum.equals(""))
            return new ArrayList<>();

        // Exact, case-sensitive comparison with the token supplied by the page.
        if (myChecksum.toString().equals(checksum)) {
            return productsArray;
        } else {
            return new ArrayList<>();
        }
    }

}
