// Stand-in for the Outbrain SDK (com.outbrain.OBSDK.Outbrain): keeps the registered key and fetches recommendations over HTTP from the recommendation service.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * fetchRecommendations GETs ENDPOINT?url=&lt;url&gt;&amp;widgetId=&lt;widget id&gt;&amp;key=&lt;key&gt;
 * and reads {"recommendations":[{"content", "source_name", "url", "paid", "thumbnail_url",
 * "disclosure_icon_url", "disclosure_click_url"}, ...]}. It works on a thread of its own and tells
 * the listener on the main thread: a status other than 200, an answer that is not such JSON, a
 * network error or a missing registration is a failure.
 */
public class Outbrain {

    private static final String ENDPOINT = "https://recs.outbrain.example/recommendations";

    private static String partnerKey;

    public static synchronized void register(Context context, String partnerKey) throws OutbrainException {
        if (partnerKey == null)
            throw new OutbrainException("no partner key");
        Outbrain.partnerKey = partnerKey;
    }

    public static void fetchRecommendations(final OBRequest request, final RecommendationsListener listener) {
        final String key;
        synchronized (Outbrain.class) {
            key = partnerKey;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (key == null)
                        throw new OutbrainException("Outbrain.register was not called");
                    final OBRecommendationsResponse response = fetch(request, key);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOutbrainRecommendationsSuccess(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOutbrainRecommendationsFailure(e);
                        }
                    });
                }
            }
        }, "Outbrain fetch").start();
    }

    /**
     * Hands back the recommendation's url field as it is. The Outbrain SDK's getUrl instead gives
     * an address that passes through Outbrain, so the click is counted.
     */
    public static String getUrl(OBRecommendation recommendation) {
        return recommendation.getUrl();
    }

    private static OBRecommendationsResponse fetch(OBRequest request, String key) throws Exception {
        URL url = new URL(ENDPOINT
                + "?url=" + URLEncoder.encode(request.getUrl(), "UTF-8")
                + "&widgetId=" + URLEncoder.encode(request.getWidgetId(), "UTF-8")
                + "&key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status + " from " + url);
            JSONArray items = new JSONObject(readBody(connection.getInputStream())).getJSONArray("recommendations");
            ArrayList<OBRecommendation> recommendations = new ArrayList<>();
            for (int i = 0; i < items.length(); i++)
                recommendations.add(new OBRecommendation(items.getJSONObject(i)));
            return new OBRecommendationsResponse(recommendations);
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
