/*
 * Sends one POST through Volley to UrlConfig's stats address, with form fields for bundle, device
 * and os, and only logs whether it went through. All instances share one static request queue, so
 * a report costs one request and no new worker threads.
 */
package web;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a usage stat: one POST to the web service's stats address; the answer is not read.
 */
public class StatsReporter {

    /** One queue for every screen's reports, so that each report starts no threads of its own. */
    private static RequestQueue queue;

    private final Context context;

    public StatsReporter(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new request. Volley sends the map from getParams as the form-encoded POST
     * body, so the stub in ServerTest records the field os=android.
     */
    public void report() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConfig.statsUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success and failure are only logged under the tag "stats"; the response
                        // body is never used.
                        Log.d("stats", "reported");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("stats", "not reported: " + error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("bundle", "1.6.1");
                params.put("device", Build.MANUFACTURER + ":" + Build.MODEL);
                params.put("os", "android");
                return params;
            }
        };
        // The queue is made on the first report from the application context, so it never keeps a
        // screen's context alive, and every later report reuses it.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(stringRequest);
    }
}
