/*
 * Sends the current call to a web address as a UTF-8 form POST on a background thread.
 * onPreExecute copies the call fields from the static global state on the main thread.
 * doInBackground posts them, reads one line of reply and returns it, or null on an I/O failure. A
 * GUNCELLE reply is recorded in shared preferences. The url field must be set before execute().
 */
package com.zalrivan.aramayon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// posts an incoming call to the web server (url); its answer GUNCELLE asks for an update
public class inter extends AsyncTask<Void, Void, String> {

    public String url;
    private final Context context;
    private String form;

    public inter(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // the call's values now, before the next call changes them
        form = "ekod=" + kodla(global.ekod) + "&tanim=" + kodla(global.tanim) + "&arayan=" + kodla(global.arayan)
                + "&sim=" + kodla(global.sim) + "&ver=" + global.versiyonu;
    }

    @Override
    protected String doInBackground(Void... params) {
        String hedef = url;
        String web = System.getProperty("aramayon.web");
        if (web != null) {
            hedef = url.replaceFirst("^[a-z]+://[^/]+", web);
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(hedef).openConnection();
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            String cevap;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                // Only the first line of the reply is read and compared.
                cevap = in.readLine();
            }
            if ("GUNCELLE".equals(cevap)) {
                // commit() writes before returning; this runs on the background thread, not the
                // main one.
                context.getSharedPreferences(MainActivity.MYPREFS, Context.MODE_PRIVATE).edit()
                        .putString("guncelivar", "EVET").commit();
            }
            return cevap;
        } catch (IOException e) {
            Log.e("inter", "gonderilemedi: " + hedef, e);
            return null;
        }
    }

    private static String kodla(String s) {
        try {
            // null becomes an empty value, so a missing field is still sent, as key=.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
