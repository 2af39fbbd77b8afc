package jp.co.lorrinia.michi_radi.util;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * フォーム形式でPOSTし、応答本文（失敗時null）をメインスレッドでListenerに渡す
 */
@SuppressWarnings("deprecation")
public class PostTask extends AsyncTask<String, Void, String> {
    private static final int TIMEOUT_MS = 10000;

    public interface Listener {
        void onResponse(String response);
    }

    private final String url;
    private Listener listener;

    public PostTask(String url) {
        this.url = url;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[0].getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return Utils.readBody(connection.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
