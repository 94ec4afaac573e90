/*
 * Sends one HTTPS request built from a host, an operation path segment and query parameters, and
 * reports the parsed JSON reply to an ApiResponseHandler. The caller constructs the request, adds
 * parameters, then calls start, which runs runRequest on a background thread through AsyncTask.
 * onPostExecute then hands its Boolean to deliver on the main thread. runRequest stores
 * responseCode, response and message in fields, and deliver reads them afterwards to choose
 * between onSuccess and onError.
 */
package ca.caltedor.meescan;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** This class performs requests to the API, asynchronously notifying a given result listener. */
class ApiRequest extends AsyncTask<Void,Void,Boolean> {
    protected Boolean runRequest(Void... params) {
        try {
            URL targetUrl;
            // The URL is built only here, at run time, so every parameter added before start is
            // included.
            targetUrl = new URL(urlBuilder.build().toString());
            Log.d("ApiRequest", method + " " + targetUrl);

            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) targetUrl.openConnection();
                // Connecting and reading each give up after 60 seconds; the resulting exception is
                // caught below and ends in a false result.
                connection.setReadTimeout(60 * 1000);
                connection.setConnectTimeout(60 * 1000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod(method);

                connection.connect();
                try {
                    responseCode = connection.getResponseCode();
                    // The error stream is non-null only for an error status, so error bodies are
                    // read too; otherwise the normal input stream is used.
                    InputStream rsp = connection.getErrorStream();
                    if (rsp == null)
                        rsp = connection.getInputStream();
                    if (rsp == null)
                        return false;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(rsp));
                    StringBuilder buf = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, which JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                    }
                    String content = buf.toString();

                    try {
                        // An empty body becomes an empty object, so any body that parses leaves
                        // response non-null.
                        response = content.isEmpty() ? new JSONObject() : new JSONObject(content);
                    } catch (JSONException e) {
                        // -2 marks a body that is not valid JSON; response keeps its earlier value
                        // and message stays null.
                        responseCode = -2;
                        return false;
                    }

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // Uses the server's "message" field when present and null otherwise. The
                        // parsed body is still passed to onError.
                        message = response.optString("message", null);
                        return false;
                    }

                    return true;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the main thread. A connection failure reaches onError with responseCode still 0
     * and response null.
     */
    protected void deliver(Boolean result) {
        if (result) {
            listener.onSuccess(response);
        } else {
            listener.onError(responseCode, message, response);
        }
    }

    /** add a query parameter to the request URL */
    void addQueryParam(String name, String value) {
        urlBuilder.appendQueryParameter(name, value);
    }

    /** run the request asynchronously, reporting to the given listener */
    void start(ApiResponseHandler listener) {
        // The listener is stored before execute so deliver can reach it. An AsyncTask instance can
        // be executed only once, so each request object serves a single call.
        this.listener = listener;
        execute();
    }

    private String message = null;
    private int responseCode;
    private JSONObject response;
    private final String method;
    private final Uri.Builder urlBuilder;
    private ApiResponseHandler listener;

    ApiRequest(String method, String host, String operation) {
        this.method = method;
        this.urlBuilder = Uri.parse(host).buildUpon();
        urlBuilder.appendPath(operation);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliver(result);
    }
}
