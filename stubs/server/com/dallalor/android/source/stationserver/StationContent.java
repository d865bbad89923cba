package com.dallalor.android.source.stationserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station servers' answers (see {@link StationServer}), computed from the files in stubs/data at each request.
 * In those files "{base}" stands for the server's "http://127.0.0.1:<port>", "{host}" for "127.0.0.1:<port>", and
 * "{now[+-N(d|h|m)]:pattern}" for the time now (moved by N days, hours or minutes) in a SimpleDateFormat pattern.
 */
final class StationContent {
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final Pattern NOW = Pattern.compile("\\{now(?:([+-]\\d+)([dhm]))?:([^}]*)\\}");
    private static final Pattern RADAR_STATUS = Pattern.compile("/201303/[^/]+/[^/]+/radarinfo/status");
    /** Story and recipe flags, each "true" when its array is there and not empty. */
    private static final String[][] FLAGS = {{"hasSlideShow", "slideshow"}, {"hasVideos", "video"},
            {"hasDocs", "documents"}, {"hasRelated", "related"}, {"hasLinks", "links"}, {"hasFeatureImages", "featureImages"}};

    private final Path data;
    private final String base;

    StationContent(Path data, String base) {
        this.data = data;
        this.base = base;
    }

    Reply answer(String method, String target, Map<String, String> headers, byte[] body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        try {
            switch (path) {
                case "/templates/appLaunchInfo": return launchInfo();
                case "/templates/json_headlines_list": return feed("stories.json", section("stories.json", query.get("placement")));
                case "/templates/json_headlines_search": return feed("stories.json", search("stories.json", query.get("searchKeywords")));
                case "/templates/json_headline_story": return feed("stories.json", one("stories.json", query.get("sid")));
                case "/templates/json_recipes_list": return feed("recipes.json", section("recipes.json", query.get("placement")));
                case "/templates/json_recipe_search": return feed("recipes.json", search("recipes.json", query.get("searchKeywords")));
                case "/templates/json_recipe_story": return feed("recipes.json", one("recipes.json", query.get("sid")));
                case "/templates/json_calendar_list": return events(query.get("path"), null);
                case "/templates/json_daily_event_list": return events(query.get("path"), query.get("ed"));
                case "/templates/appWeatherForecastSetup": return forecast();
                case "/templates/appSevereWeatherAlert": return new Reply(200, "text/plain", text("alert.txt").trim());
                case "/wsi_data_feed_json.php": return weather(query.get("zip"));
                case "/getlatlng.php": return latLng(query.get("zip"));
                case "/getzip.php": return zip(query.get("lat"), query.get("lng"));
                case "/recommendations": return recommendations(query.get("url"));
                case "/now": return new Reply(200, "text/plain", String.valueOf(System.currentTimeMillis() / 1000));
                case "/v3/channels": case "/v3/streams": case "/v3/adctx": return live(method, path, target, query, headers, body);
                case "/v3/schedule": return schedule(query.get("stationId"));
                default: break;
            }
            if (path.startsWith("/Apps/setup_") && path.endsWith(".txt") && isStation(path, "/Apps/setup_")) {
                return new Reply(200, "application/json", json("setup.json").toString());
            }
            if (path.startsWith("/Push/push_") && path.endsWith(".txt") && isStation(path, "/Push/push_")) {
                return new Reply(200, "application/json", json("push.json").toString());
            }
            if (path.startsWith("/playlists/")) return playlist(path.substring("/playlists/".length()));
            if (RADAR_STATUS.matcher(path).matches()) return new Reply(200, "application/json", json("radar_status.json").toString());
            if (path.matches("/images/[a-z0-9_]+\\.png")) return image(path.substring("/images/".length()));
            if (path.matches("/designimages/android_app_default_ad_\\d+x\\d+\\.jpg")) return image("ad.png");
            return notFound();
        } catch (IOException | JSONException | GeneralSecurityException | RuntimeException e) {
            return new Reply(500, "text/plain", e.toString());
        }
    }

    // <editor-fold desc="Setup, launch info, push">
    /** The part of the path between prefix and ".txt" names this station (the setup's station_callletters). */
    private boolean isStation(String path, String prefix) throws IOException, JSONException {
        String callLetters = path.substring(prefix.length(), path.length() - ".txt".length());
        return settings().getString("station_callletters").equalsIgnoreCase(callLetters);
    }

    private JSONObject settings() throws IOException, JSONException {
        return json("setup.json").getJSONObject("setup").getJSONArray("settings").getJSONObject(0);
    }

    /** "isBreaking|thumbnail" of the home section's first story, and closings_true while a closings banner is set up. */
    private Reply launchInfo() throws IOException, JSONException {
        List<JSONObject> home = section("stories.json", settings().getString("home_news_path"));
        String story = home.isEmpty() ? "false|" : home.get(0).getString("isBreaking") + "|" + home.get(0).getString("thumbnail");
        boolean closings = false;
        JSONArray banners = json("setup.json").getJSONObject("setup").getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            closings |= banners.getJSONObject(i).getString("id").equals("101010");
        }
        return new Reply(200, "text/plain", story + "|closings_" + closings);
    }
    // </editor-fold>

    // <editor-fold desc="Stories and recipes">
    /** Every story (or recipe) of the file as the feeds show it, in file order. */
    private List<JSONObject> items(String file) throws IOException, JSONException {
        JSONObject content = json(file);
        JSONObject defaults = content.getJSONObject("defaults");
        boolean recipes = file.startsWith("recipe");
        JSONObject videos = json("videos.json").getJSONObject("videos");
        JSONObject all = content.getJSONObject("items");
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject item = merged(defaults, all.getJSONObject(id));
            item.put(recipes ? "recipeid" : "storyid", id);
            String slug = item.getString("title").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            item.put("link", base + (recipes ? "/recipe/" : "/story/") + slug + "-" + id + ".html");
            for (String[] flag : FLAGS) {
                if (defaults.has(flag[0])) {
                    JSONArray array = item.optJSONArray(flag[1]);
                    item.put(flag[0], String.valueOf(array != null && array.length() > 0));
                }
            }
            JSONArray videoIds = item.optJSONArray("video");
            if (videoIds != null) {
                JSONArray built = new JSONArray();
                for (int i = 0; i < videoIds.length(); i++) built.put(video(videos, videoIds.getString(i)));
                item.put("video", built);
            }
            for (String key : new String[] {"article", "sideBar", "embeddedHTML"}) {
                if (item.has(key)) item.put(key, item.getString(key).replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
            }
            list.add(item);
        }
        return list;
    }

    private List<JSONObject> section(String file, String placement) throws IOException, JSONException {
        JSONArray ids = json(file).getJSONObject("sections").optJSONArray(placement == null ? "" : placement);
        List<JSONObject> all = items(file);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject item : all) {
                if (id(item).equals(ids.getString(i))) list.add(item);
            }
        }
        return list;
    }

    /** The items whose title, summary and text hold every keyword ("+" or space between them), any case. */
    private List<JSONObject> search(String file, String keywords) throws IOException, JSONException {
        List<JSONObject> list = new ArrayList<>();
        String[] words = (keywords == null ? "" : keywords).toLowerCase(Locale.US).trim().split("[+\\s]+");
        for (JSONObject item : items(file)) {
            String text = (item.getString("title") + " " + item.getString("summary") + " "
                    + item.optString("article") + item.optString("ingredients") + item.optString("directions")).toLowerCase(Locale.US);
            boolean all = !words[0].isEmpty();
            for (String word : words) all &= text.contains(word);
            if (all) list.add(item);
        }
        return list;
    }

    private List<JSONObject> one(String file, String id) throws IOException, JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items(file)) {
            if (id(item).equals(id)) list.add(item);
        }
        return list;
    }

    private static String id(JSONObject item) {
        return item.optString("storyid", item.optString("recipeid"));
    }

    /** {"news":{"article":[…]}} or {"recipes":{"recipe":[…]}}, placement = 1-based place in the list. */
    private static Reply feed(String file, List<JSONObject> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) array.put(items.get(i).put("placement", String.valueOf(i + 1)));
        boolean recipes = file.startsWith("recipe");
        JSONObject feed = new JSONObject().put(recipes ? "recipe" : "article", array);
        return new Reply(200, "application/json", new JSONObject().put(recipes ? "recipes" : "news", feed).toString());
    }

    /** The organic recommendations are the station's stories other than the page's own, then the sponsored ones. */
    private Reply recommendations(String url) throws IOException, JSONException {
        JSONObject outbrain = json("outbrain.json");
        JSONArray recs = new JSONArray();
        for (JSONObject story : items("stories.json")) {
            if (story.getString("link").equals(url)) continue;
            recs.put(new JSONObject().put("content", story.getString("title")).put("source_name", outbrain.getString("source_name"))
                    .put("url", story.getString("link")).put("paid", false).put("thumbnail_url", story.getString("thumbnail"))
                    .put("disclosure_icon_url", "").put("disclosure_click_url", ""));
        }
        JSONArray sponsored = outbrain.getJSONArray("sponsored");
        for (int i = 0; i < sponsored.length(); i++) recs.put(sponsored.getJSONObject(i).put("paid", true));
        return new Reply(200, "application/json", new JSONObject().put("recommendations", recs).toString());
    }
    // </editor-fold>

    // <editor-fold desc="Videos">
    /** A video as stories and recipes carry it; its media files are named after its id. */
    private JSONObject video(JSONObject videos, String id) throws JSONException {
        JSONObject v = videos.getJSONObject(id);
        return new JSONObject().put("category", v.getString("program")).put("vast_url", v.getString("vast_url")).put("id", id)
                .put("title", v.getString("title")).put("duration", v.getString("duration"))
                .put("hd_url", base + "/media/" + id + "-hd.mp4").put("sd_url", base + "/media/" + id + "-sd.mp4")
                .put("caption_url", base + "/media/" + id + ".vtt").put("publish_date", v.getString("published"));
    }

    private Reply playlist(String name) throws IOException, JSONException {
        JSONObject content = json("videos.json");
        JSONArray ids = content.getJSONObject("playlists").optJSONArray(name);
        if (ids == null) return notFound();
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject v = video(content.getJSONObject("videos"), ids.getString(i));
            list.put(new JSONObject().put("video_state", content.getJSONObject("videos").getJSONObject(ids.getString(i)).getString("state"))
                    .put("captions", new JSONArray().put(new JSONObject().put("format", "VTT").put("url", v.getString("caption_url"))))
                    .put("title", v.getString("title")).put("duration", v.getString("duration")).put("publish_date", v.getString("publish_date"))
                    .put("transcode_jobs", new JSONArray()
                            .put(new JSONObject().put("format", "mp4").put("kbps", "800").put("embed_url", v.getString("sd_url")))
                            .put(new JSONObject().put("format", "mp4").put("kbps", "2000").put("embed_url", v.getString("hd_url"))))
                    .put("thumbnail_url", base + "/images/photo.png").put("upload_id", v.getString("id"))
                    .put("program", v.getString("category")).put("vast_url", v.getString("vast_url")));
        }
        return new Reply(200, "application/json", new JSONObject().put("videos", list).toString());
    }
    // </editor-fold>

    // <editor-fold desc="Events">
    /** The path's events from today on, or those of the day ed (MM/dd/yyyy). */
    private Reply events(String path, String ed) throws IOException, JSONException {
        JSONArray all = json("events.json").optJSONArray(path == null ? "" : path);
        JSONArray list = new JSONArray();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject event = all.getJSONObject(i);
            String date = event.getString("date");
            try {
                if (ed != null ? date.equals(ed) : !new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(date).before(today.getTime())) {
                    list.put(event);
                }
            } catch (ParseException e) {
                // an event without a readable date is left out
            }
        }
        return new Reply(200, "application/json", new JSONObject().put("events", new JSONObject().put("event", list)).toString());
    }
    // </editor-fold>

    // <editor-fold desc="Weather">
    /**
     * Each zip's currents, days and hours over the file's templates; "_c" values are computed from the Fahrenheit
     * ones, days are named from today on and hours counted from the next full hour.
     */
    private Reply weather(String zip) throws IOException, JSONException {
        JSONObject content = json("weather.json");
        JSONObject place = content.getJSONObject("zips").optJSONObject(zip == null ? "" : zip);
        if (place == null) return notFound();
        JSONObject currents = merged(content.getJSONObject("currents"), place.getJSONObject("currents"));
        JSONArray days = new JSONArray();
        JSONArray placeDays = place.getJSONArray("daily");
        for (int i = 0; i < placeDays.length(); i++) {
            JSONObject day = merged(content.getJSONObject("daily"), placeDays.getJSONObject(i));
            days.put(day.put("day_name", format("EEEE", System.currentTimeMillis() + i * 86400000L)));
        }
        JSONArray hours = new JSONArray();
        JSONArray placeHours = place.getJSONArray("hourly");
        long nextHour = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
        for (int i = 0; i < placeHours.length(); i++) {
            JSONObject hour = merged(content.getJSONObject("hourly"), placeHours.getJSONObject(i));
            SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            hours.put(hour.put("valid_date_local", format("MM/dd/yyyy hh:mm:ss a", nextHour + i * 3600000L))
                    .put("valid_date_utc", utc.format(new Date(nextHour + i * 3600000L))));
        }
        JSONObject weather = new JSONObject().put("currents", new JSONArray().put(currents))
                .put("forecast_daily", new JSONArray().put(new JSONObject().put("forecast", days)))
                .put("forecast_hourly", new JSONArray().put(new JSONObject().put("forecast", hours)));
        return new Reply(200, "application/json", new JSONObject().put("weather", weather).toString());
    }

    /** template with over's values put in; a "_c" key whose Fahrenheit twin is a number gets it in Celsius. */
    private static JSONObject merged(JSONObject template, JSONObject over) throws JSONException {
        JSONObject out = new JSONObject(template.toString());
        for (Iterator<String> keys = over.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, over.get(key));
        }
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.endsWith("_c")) continue;
            try {
                double f = Double.parseDouble(out.getString(key.substring(0, key.length() - 2)));
                out.put(key, String.valueOf(Math.round((f - 32) * 5 / 9)));
            } catch (NumberFormatException | JSONException e) {
                // not a temperature: the value stays
            }
        }
        return out;
    }

    /** "<zip>,<lat>,<lon>". */
    private Reply latLng(String zip) throws IOException, JSONException {
        JSONObject place = json("weather.json").getJSONObject("zips").optJSONObject(zip == null ? "" : zip);
        if (place == null) return notFound();
        return new Reply(200, "text/plain", zip + "," + place.getString("lat") + "," + place.getString("lon"));
    }

    /** The zip nearest to the position. */
    private Reply zip(String lat, String lng) throws IOException, JSONException {
        JSONObject zips = json("weather.json").getJSONObject("zips");
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (Iterator<String> keys = zips.keys(); keys.hasNext(); ) {
            String zip = keys.next();
            double dLat = Double.parseDouble(zips.getJSONObject(zip).getString("lat")) - Double.parseDouble(lat);
            double dLon = Double.parseDouble(zips.getJSONObject(zip).getString("lon")) - Double.parseDouble(lng);
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = zip;
            }
        }
        return nearest == null ? notFound() : new Reply(200, "text/plain", nearest);
    }

    /** The forecast page's setup, its video named by id. */
    private Reply forecast() throws IOException, JSONException {
        JSONObject forecast = json("forecast.json");
        JSONObject videos = json("videos.json").getJSONObject("videos");
        JSONArray ids = forecast.getJSONArray("video");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) list.put(video(videos, ids.getString(i)).put("thumb_url", base + "/images/photo.png"));
        return new Reply(200, "application/json", forecast.put("video", list).toString());
    }
    // </editor-fold>

    // <editor-fold desc="Live video API">
    /** Channels, streams and the ad context: signed requests only. */
    private Reply live(String method, String path, String target, Map<String, String> query, Map<String, String> headers, byte[] body)
            throws IOException, JSONException, GeneralSecurityException {
        JSONObject live = json("live.json");
        if (!signed(live, target, headers, body)) return new Reply(401, "text/plain", "bad signature");
        JSONArray channels = live.getJSONArray("channels");
        switch (path) {
            case "/v3/channels":
                JSONArray list = new JSONArray();
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    list.put(new JSONObject().put("networkAffiliation", c.getString("networkAffiliation"))
                            .put("stationId", c.getString("stationId")).put("mediaId", c.getString("mediaId"))
                            .put("scheduleUrls", new JSONObject().put("v3", base + "/v3/schedule?stationId=" + c.getString("stationId"))));
                }
                return new Reply(200, "application/json", new JSONObject().put("channels", list).toString());
            case "/v3/streams":
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    if (c.getString("stationId").equals(query.get("stationId")) && c.getString("mediaId").equals(query.get("mediaId"))) {
                        JSONObject stream = new JSONObject().put("url", c.getString("stream"));
                        return new Reply(200, "application/json", new JSONObject().put("streams", new JSONArray().put(stream)).toString());
                    }
                }
                return notFound();
            default:
                if (!method.equals("POST")) return new Reply(405, "text/plain", "POST only");
                return new Reply(200, "application/json", "{}");
        }
    }

    /**
     * The request carries the station's api-key, a req-expires in the future and, as signature, the lowercase hex
     * HMAC-SHA1 (key: the secret's bytes) of req-expires + device-data + path with query + body.
     */
    private static boolean signed(JSONObject live, String target, Map<String, String> headers, byte[] body)
            throws JSONException, GeneralSecurityException {
        String expires = headers.getOrDefault("req-expires", "");
        String deviceData = headers.getOrDefault("device-data", "");
        if (!live.getString("apiKey").equals(headers.get("api-key")) || deviceData.isEmpty()
                || !expires.matches("\\d+") || Long.parseLong(expires) <= System.currentTimeMillis() / 1000) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(live.getString("secret").getBytes(UTF_8), "HmacSHA1"));
        byte[] digest = mac.doFinal((expires + deviceData + target + new String(body, UTF_8)).getBytes(UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString().equals(headers.get("signature"));
    }

    /** The channel's programmes, their start times counted from now. */
    private Reply schedule(String stationId) throws IOException, JSONException {
        JSONArray channels = json("live.json").getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("stationId").equals(stationId)) {
                JSONArray shows = channels.getJSONObject(i).getJSONArray("schedule");
                JSONArray list = new JSONArray();
                for (int s = 0; s < shows.length(); s++) {
                    JSONObject show = shows.getJSONObject(s);
                    list.put(new JSONObject().put("blackout", show.getBoolean("blackout"))
                            .put("startTime", String.valueOf(System.currentTimeMillis() / 1000 + show.getLong("startMinutes") * 60))
                            .put("name", show.getString("name")));
                }
                return new Reply(200, "application/json", new JSONObject().put("schedule", list).toString());
            }
        }
        return notFound();
    }
    // </editor-fold>

    // <editor-fold desc="Files">
    private Reply image(String name) throws IOException {
        Path file = data.resolve("images").resolve(name);
        return Files.exists(file) ? new Reply(200, "image/png", Files.readAllBytes(file)) : notFound();
    }

    private JSONObject json(String file) throws IOException, JSONException {
        return new JSONObject(text(file));
    }

    /** The file's text with {base}, {host} and {now…} filled in. */
    private String text(String file) throws IOException {
        String text = new String(Files.readAllBytes(data.resolve(file)), UTF_8)
                .replace("{base}", base).replace("{host}", base.substring("http://".length()));
        Matcher m = NOW.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long shift = m.group(1) == null ? 0 : Long.parseLong(m.group(1))
                    * (m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L);
            m.appendReplacement(out, Matcher.quoteReplacement(format(m.group(3), System.currentTimeMillis() + shift)));
        }
        return m.appendTail(out).toString();
    }

    private static String format(String pattern, long when) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(when));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found");
    }
    // </editor-fold>
}
