package com.garvovel.nopassconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garvovel.helpers.Alert;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * This device's registration with the OIDC server: the user ID and the key the server returned,
 * kept in the default SharedPreferences.
 */
public class ScIdentification {
    private final Context context;
    private final SharedPreferences pref;

    ScIdentification(Context context) {
        this.context = context;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isLocallyRegistered() {
        return pref.contains("ScKey");
    }

    public void reset() {
        pref.edit().remove("ScUserId").remove("ScKey").apply();
    }

    /**
     * Sends the pairing code to the server and keeps the key it returns.
     *
     * @throws Exception with the server's reply as its message when the code is refused.
     */
    public boolean register(String pairingCode, String externalUserId, String url) throws Exception {
        String key = post(url, "userid", externalUserId, "pairingcode", pairingCode);
        pref.edit().putString("ScUserId", externalUserId).putString("ScKey", key).apply();
        Alert.ok(context, "Registered", "This device is now registered for " + externalUserId + ".");
        return true;
    }

    /** Sends a session message; a failure is only logged. */
    public void send_message(String url, String externalUserId, String code, String message) {
        try {
            post(url, "userid", externalUserId, "code", code, "message", message);
        } catch (Exception E) {
            Log.e("NoPassConnect:Session", "Session message " + code + " not sent: " + E.getMessage());
        }
    }

    /**
     * POSTs the name/value pairs as a UTF-8 form on a worker thread, since Android refuses
     * network on the main thread, and waits for the reply's body.
     */
    private static String post(final String url, final String... fields) throws Exception {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            public String call() throws Exception {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < fields.length; i += 2) {
                    if (i > 0) form.append('&');
                    form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream()
                            : connection.getErrorStream();
                    Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    String reply = body.hasNext() ? body.next() : "";
                    body.close();
                    if (status != HttpURLConnection.HTTP_OK) throw new Exception(reply);
                    return reply;
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException E) {
            throw new Exception(E.getCause().getMessage(), E.getCause());
        }
    }
}
