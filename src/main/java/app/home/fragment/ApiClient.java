/*
 * Sends JSON POST requests off the main thread and hands the body back on it. post reads the base
 * address, runs request on a shared pool and posts the result to the main looper, so callbacks may
 * touch views. An I/O failure becomes a JSON body whose code is "0".
 */
package app.home.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belretro.tikitlite.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON to the API server. The base address is the "api_base" preference, or the api_base
 * string when none is set; each endpoint goes as given, as one URL-encoded path segment.
 */
public class ApiClient {
    /**
     * A cached pool gives each request a thread when none is idle, so a slow request does not hold
     * up the others.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void post(Context context, String endpoint, JSONObject params, ApiCallback callback) {
        // Read at call time, so a changed api_base preference applies to the next request.
        String base = AppPrefs.prefs.getString("api_base", context.getString(R.string.api_base));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String body = request(base, endpoint, params);
            mainHandler.post(() -> callback.onResponse(body));
        });
    }

    private static String request(String base, String endpoint, JSONObject params) {
        try {
            // The encoded endpoint is appended straight after the base, with no separator added.
            // For example, "postComment" stays as it is, while "a/b" would become "a%2Fb".
            URL url = new URL(base + URLEncoder.encode(endpoint, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or more puts the body in the error stream, so the server's error
            // answer is still returned as text.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The bytes are collected first and decoded once at the end, so a UTF-8 character
            // split across two 4096-byte reads stays whole.
            while ((read = in.read(buffer)) > 0) {
                result.write(buffer, 0, read);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            Log.e("ApiClient", "post failed: " + e);
            try {
                // Callers that check for code "200" treat this body as a failure. String.valueOf
                // turns a null message into "null".
                return new JSONObject().put("code", "0").put("msg", String.valueOf(e.getMessage())).toString();
            } catch (JSONException jsonException) {
                return "";
            }
        }
    }

    public static boolean isConnected() {
        // Needs AppContextHolder.setContext to have run, since getContext is null before that.
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
