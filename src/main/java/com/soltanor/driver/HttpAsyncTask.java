/*
 * Makes one blocking HTTP call to the service on a background thread and reports the outcome on
 * the main thread. doInBackground builds the URL from its first argument and sends the params as a
 * form body when they are present. It folds the outcome into a Result that holds either the body
 * or an error text. onPostExecute turns that Result into one of onResult or onError, followed by
 * onFinish. A listener set only after the task finishes gets no callback.
 */
package com.soltanor.driver;

import android.os.AsyncTask;

import com.soltanor.driver.api.RidoService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls RidoService.HOST + "/api/0.1/" + method with the driver hash as the "hash" query
 * parameter: a GET, or a form POST of the params when they are given. The listener is called on
 * the main thread: onResult with the body of a 2xx reply, onError with the "error" text of any
 * other reply (or the failure's message), then onFinish.
 */
public class HttpAsyncTask extends AsyncTask<String, Void, HttpAsyncTask.Result> {

    public interface Listener {
        void onResult(String body);

        void onError(String message);

        void onFinish();
    }

    /**
     * The error field is null only after a 2xx reply. In that case body holds the reply, and
     * otherwise body stays null.
     */
    static class Result {
        String body;
        String error;
    }

    /**
     * Null gives a GET. Otherwise every entry becomes a form field, and a null key or value makes
     * URLEncoder throw, so the call ends in onError.
     */
    private final HashMap<String, String> params;
    private final String hash;
    private Listener listener;

    public HttpAsyncTask(String hash) {
        this(null, hash);
    }

    public HttpAsyncTask(HashMap<String, String> params, String hash) {
        this.params = params;
        this.hash = hash;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(String... methods) {
        Result result = new Result();
        HttpURLConnection connection = null;
        try {
            // methods[0] is appended as is, after the version prefix. A null hash is sent as an
            // empty hash parameter.
            URL url = new URL(RidoService.HOST + RidoService.V_0_1 + methods[0]
                    + "?hash=" + URLEncoder.encode(hash == null ? "" : hash, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            // With both timeouts at 20 s, a stalled connection ends in an exception and so in
            // onError.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (params != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // The '&' goes only between fields, so {a=1, b=2} becomes a=1&b=2. Field order
                    // follows HashMap iteration and is not fixed.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream, and otherwise from the error stream,
            // which can be null; a missing stream reads as "". A 3xx reply is read this way and is
            // still reported as an error.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            if (code >= 200 && code < 300) {
                result.body = body;
            } else {
                result.error = errorText(body, "HTTP " + code);
            }
        } catch (Exception e) {
            result.error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Runs on every path, including a failure after the connection was opened.
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // With no listener the result is dropped. With a listener, onFinish follows either
        // outcome.
        if (listener == null) return;
        if (result.error == null) listener.onResult(result.body);
        else listener.onError(result.error);
        listener.onFinish();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * For a 404 with body {"error":"not found"} this yields "not found". A body that is not JSON
     * or has no "error" key yields the fallback "HTTP 404".
     */
    private static String errorText(String body, String fallback) {
        try {
            return new JSONObject(body).getString("error");
        } catch (Exception e) {
            return fallback;
        }
    }
}
