package com.dallalor.android.source;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a feed with an HTTP GET and parses the body as a JSON object. Both methods return null
 * when the request fails, the status is not 2xx or the body is not a JSON object, so callers only
 * check for null. Run it off the UI thread.
 */
public class JSONParser {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public JSONParser() {
    }

    public JSONObject parseJSON(String url) throws JSONException {
        return parseJSONGet(url);
    }

    public JSONObject parseJSONGet(String url) throws JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
