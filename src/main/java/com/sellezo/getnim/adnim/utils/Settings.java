/*
 * Fetches the /settings JSON through a shared Volley queue, stores its signatures list in static
 * state, then runs a background task that loads the app's store listing page and reads the text
 * found by the server-supplied CSS selector. The listener receives that text on the main thread.
 * The signatures list is replaced on each successful fetch, and getSignatures hands out that same
 * list. compareVersions orders dotted numeric version strings.
 */
package com.sellezo.getnim.adnim.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Settings {

    private static final ArrayList<String> signatures = new ArrayList<>();

    private static RequestQueue requestQueue;

    public interface Listener {
        void onVersionRetrieved(String version);
    }

    public static void getPackageSettings(Context context, Listener listener) {
        String url = String.format("%s/settings", Constants.BASE_URL);
        // One queue serves every call.
        if (requestQueue == null) {
            // The application context keeps the long-lived queue from holding on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, response -> {
                    try {
                        Settings.ConnectionTask connectionTask = new Settings.ConnectionTask(version -> {
                            listener.onVersionRetrieved(version);
                        });

                        // Both keys are read before the clear, so a reply missing either one
                        // throws here and the previous signatures stay in place.
                        String versionSelector = response.getString("versionSelector");
                        JSONArray jsonArray = response.getJSONArray("signatures");

                        signatures.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            signatures.add(jsonArray.getString(i));
                        }

                        connectionTask.execute(context.getPackageName(), versionSelector);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, error -> {

                });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns -1, 0 or 1 comparing part by part as integers, with missing parts taken as zero.
     * Example: "1.2.10" vs "1.2.9" gives 1=1, 2=2, then 10>9, so 1; "1.2" vs "1.2.0" gives 0.
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null)
            throw new IllegalArgumentException("Version can not be null");
        // Rejects empty strings, letters, and leading, trailing or doubled dots; a part too large
        // for an int still fails later in parseInt.
        if (!v1.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid versionA format");
        if (v2 == null)
            throw new IllegalArgumentException("Version can not be null");
        if (!v2.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid versionB format");

        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int i = 0;

        while (i < vals1.length || i < vals2.length) {

            int v1part = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
            int v2part = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;

            if (v1part < v2part)
                return -1;
            if (v1part > v2part)
                return 1;
            i++;
        }

        return 0;
    }

    /**
     * Returns the static list itself, which the next successful fetch clears and refills.
     */
    public static ArrayList<String> getSignatures() {
        return signatures;
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute delivers its result on the main
     * thread.
     */
    private static class ConnectionTask extends AsyncTask<String, Void, String> {
        Settings.Listener listener;

        public ConnectionTask(Settings.Listener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            String packageName = params[0];
            String selector = params[1];
            String version = null;

            // The URL pattern, default or overridden, must contain one %s, which receives the
            // package name.
            String urlOfApp = String.format(System.getProperty("getnim.store.url", "https://play.google.com/store/apps/details?id=%s&hl=en_US"), packageName);
            try {
                Document doc = Jsoup.connect(urlOfApp).timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                // If the selector matches nothing, first() is null and the exception is caught, so
                // version stays null.
                version = doc.select(selector).first().ownText();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return version;
        }

        @Override
        protected void onPostExecute(String result) {
            // result is null when the page fetch or the selection failed.
            listener.onVersionRetrieved(result);
        }
    }
}
