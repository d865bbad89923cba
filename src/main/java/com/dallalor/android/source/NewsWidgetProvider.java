/*
 * Drives a home-screen widget that shows one news article at a time, with up, down and reload
 * buttons and a tap area that opens the app on that article. Button taps come back as broadcasts
 * to onReceive, which stores a direction or zeroes the last-download time in the "GDM" preferences
 * and then reruns onUpdate for every widget of this provider. onUpdate starts a DownloadNewsTask
 * when the stored download time is zero or more than ten minutes off, and otherwise draws at once;
 * both paths end in updateUI. The keys widget_size, widget_position, widget_direction and
 * widget_update_date are shared by all instances, so every widget shows the same layout and
 * article. Articles come from the app-wide data source, which each successful download replaces.
 */
package com.dallalor.android.source;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News App widget provider.
 */
public class NewsWidgetProvider extends AppWidgetProvider {
    /**
     * If the last news download succeeded.
     */
    private static boolean isReady = false;
    /**
     * Intent Action Override for navigating up.
     */
    private static String ACTION_WIDGET_UP = "ActionNewsUp";
    /**
     * Intent Action Override for navigating down.
     */
    private static String ACTION_WIDGET_DOWN = "ActionNewsDown";
    /**
     * Intent Action Override for reloading the widget.
     */
    private static String ACTION_WIDGET_RELOAD = "ActionNewsReload";
    /**
     * The thumbnail load of each widget's last redraw. The next redraw clears it, so a bitmap that
     * arrives late cannot put back the older views it was started with.
     */
    private static final SparseArray<AppWidgetTarget> thumbnailTargets = new SparseArray<>();

    /**
     * Called when removed from the home screen
     * @param context the app context
     * @param appWidgetIds the IDs of the removed widgets
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when disabled
     * @param context the app context
     */
    @Override
    public void onDisabled(Context context) {
        // Puts the stored layout back to the normal size once the last widget of this provider is
        // gone, so a widget added later starts at normal size until it is resized.
        int currentLayout = R.layout.news_widget;
        SharedPreferences sharedPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("widget_size", currentLayout);
        editor.apply();
        super.onDisabled(context);
    }

    /**
     * Called when enabled
     * @param context the app context
     */
    @Override
    public void onEnabled(Context context) {
        // Seeds the shared layout with the normal size before the first draw.
        int currentLayout = R.layout.news_widget;
        SharedPreferences sharedPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        sharedPrefs.edit().putInt("widget_size", currentLayout).apply();
        RemoteViews views = new RemoteViews(context.getPackageName(), currentLayout);
        createReloadButton(context, views);
        // A zero download time makes the onUpdate call below fetch fresh news instead of waiting
        // out the ten-minute window.
        sharedPrefs.edit().putLong("widget_update_date", 0).apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Draws every placed widget at once instead of waiting for the system's first update
        // broadcast.
        this.onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NewsWidgetProvider.class)));
        super.onEnabled(context);
    }

    /**
     * Broadcast receiver override.
     * Listens for up and down clicking and for reloading the widget.
     * @param context the app context
     * @param intent the broadcasted Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch writes through apply, which updates the in-memory preferences at once, so
        // the onUpdate call that follows already reads the new direction or the zeroed date.
        SharedPreferences sharedPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);

        // requireNonNull throws for a broadcast with no action, so only this first check needs it;
        // the later branches reuse the same non-null action.
        if(Objects.requireNonNull(intent.getAction()).equals(ACTION_WIDGET_UP)){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("widget_direction", "up");
            editor.apply();

            // Update
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // updateUI consumes the stored "up" and steps the shared position back one article,
            // wrapping to the last.
            this.onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NewsWidgetProvider.class)));
        } else if(intent.getAction().equals(ACTION_WIDGET_DOWN)){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("widget_direction", "down");
            editor.apply();

            // Update
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            this.onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NewsWidgetProvider.class)));
        } else if(intent.getAction().equals(ACTION_WIDGET_RELOAD)){
            // Zero forces onUpdate to treat the data as stale and start a download, even inside
            // the ten-minute window.
            sharedPrefs.edit().putLong("widget_update_date", 0).apply();
            // Update
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            this.onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NewsWidgetProvider.class)));
        } else {
            // Any other action, such as the system's own update broadcast, clears a pending step
            // so the redraw that super triggers keeps the current article.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("widget_direction", "");
            editor.apply();
        }
        // The base class acts only on the standard widget actions; the three custom actions above
        // have already been handled.
        super.onReceive(context, intent);
    }

    /**
     * When the user resizes the widget, adjust the layout accordingly and store it in Shared Prefs.
     * @param context the app context
     * @param appWidgetManager the widget manager
     * @param appWidgetId the ID of the widget in the home screen
     * @param newOptions the supplied options
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The minimum height arrives in dp; with no value in the bundle getInt yields 0, which
        // picks the small layout.
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int currentLayout = R.layout.news_widget;

        // Below 100 is small, above 240 is large, and 100 to 240 inclusive keeps the normal
        // layout; for example 80 gives small, 180 normal and 300 large.
        if(minHeight < 100){
            currentLayout = R.layout.news_widget_small;
        } else if(minHeight > 240) {
            currentLayout = R.layout.news_widget_large;
        }

        // Only stores the choice and zeroes the download time; nothing is redrawn here, so the new
        // layout shows on the next onUpdate, which will also download again.
        SharedPreferences sharedPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("widget_size", currentLayout);
        editor.putLong("widget_update_date", 0).apply();
        editor.apply();
    }

    // Implementation of an update
    @Override
    public void onUpdate(final Context context, final AppWidgetManager mAppWidgetManager, int[] appWidgetIds) {
        // Each widget ID gets its own RemoteViews and, when data is stale, its own download task,
        // because the download time is written only when a task succeeds.
        for(final int appWidgetId : appWidgetIds) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
            // Figure out the size of the widget the user selected
            int currentLayout = sharedPrefs.getInt("widget_size", 0);
            // 0 means no layout has been stored yet, so the normal layout is saved as the default.
            if(currentLayout == 0){
                currentLayout = R.layout.news_widget;
                sharedPrefs.edit().putInt("widget_size", currentLayout).apply();
            }
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), currentLayout);
            // The reload button is wired before any push, so even the interim placeholder views
            // can trigger a reload.
            createReloadButton(context, remoteViews);

            long widgetUpdateDate = sharedPrefs.getLong("widget_update_date", 0);
            boolean shouldReload = false;
            if(widgetUpdateDate == 0){
                shouldReload = true;
            } else {
                // Stale means more than 600000 ms (10 minutes) apart in either direction; abs also
                // catches a stored time in the future. Example: a download 11 minutes ago gives
                // 660000 and reloads, one 9 minutes ago gives 540000 and draws from stored data.
                long diff = Math.abs(widgetUpdateDate - System.currentTimeMillis());
                if(diff > 10 * 60000){
                    shouldReload = true;
                }
            }

            // isReady is static and starts false, so after a fresh process start this hint is
            // shown until a download in that process has succeeded.
            if(!isReady){
                remoteViews.setTextViewText(R.id.widget_title, "Please open the app first then reload the widget.");
                mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }

            if(shouldReload){
                // Pushing the placeholder first gives feedback while the task runs; when isReady
                // is false the same views still carry the hint title.
                remoteViews.setTextViewText(R.id.widget_date, "Loading...");
                mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                // The last stored placement path decides which headline list is fetched, with the
                // headlines path as the default.
                String prevPath = sharedPrefs.getString("widget_path", "/home/headlines");

                // Runs on the main thread from onPostExecute whether the download succeeded or
                // not, so a failed download still redraws from whatever articles are stored.
                AsyncResponse delegate = new AsyncResponse() {
                    @Override
                    public void processFinish(Object output) {
                        updateUI(context, mAppWidgetManager, sharedPrefs, remoteViews, appWidgetId);
                    }
                };

                DownloadNewsTask task = new DownloadNewsTask(sharedPrefs, delegate);
                // AsyncTask execute has to be called from the main thread, which is where onUpdate
                // runs.
                task.execute(prevPath);
            } else {
                updateUI(context, mAppWidgetManager, sharedPrefs, remoteViews, appWidgetId);
            }
        }

        super.onUpdate(context, mAppWidgetManager, appWidgetIds);
    }

    /**
     * Updates the UI of the widget with data.
     * @param context {@link Context}
     * @param mAppWidgetManager {@link AppWidgetManager}
     * @param sharedPrefs {@link SharedPreferences}
     * @param remoteViews {@link RemoteViews}
     * @param appWidgetId The ID of the widget.
     */
    static void updateUI(Context context, AppWidgetManager mAppWidgetManager, SharedPreferences sharedPrefs, RemoteViews remoteViews, int appWidgetId){
        // A null context ends the redraw silently, leaving whatever views were last pushed.
        if(context == null) { return; }

        int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, NewsWidgetProvider.class));
        int currentPosition = sharedPrefs.getInt("widget_position", 0);
        // The direction is a pending step of one article: "up", "down", or empty for no step.
        String currentDirection = sharedPrefs.getString("widget_direction", "");

        // Calculate the size at runtime
        int currentLayout = sharedPrefs.getInt("widget_size", 0);
        if(currentLayout == 0){
            currentLayout = R.layout.news_widget;
            sharedPrefs.edit().putInt("widget_size", currentLayout).apply();
        }
        // Fresh views are built from the layout stored now, so a resize saved while a download was
        // running takes effect in this redraw.
        RemoteViews views = new RemoteViews(context.getPackageName(), currentLayout);
        // views replace the whole widget, so they carry the reload button as well.
        createReloadButton(context, views);
        // The arrows are made visible on every redraw, including the empty-list error case.
        views.setViewVisibility(R.id.widget_arrow_up, View.VISIBLE);
        views.setViewVisibility(R.id.widget_arrow_down, View.VISIBLE);

        // Register an onClickListener
        Intent downIntent = new Intent(context, NewsWidgetProvider.class);
        downIntent.setAction(ACTION_WIDGET_DOWN);

        // Up and down share request code 0 but differ in action, so the system keeps them as two
        // separate PendingIntents.
        PendingIntent downPendingIntent = PendingIntent.getBroadcast(context, 0, downIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_arrow_down, downPendingIntent);

        Intent upIntent = new Intent(context, NewsWidgetProvider.class);
        upIntent.setAction(ACTION_WIDGET_UP);

        PendingIntent upPendingIntent = PendingIntent.getBroadcast(context, 0, upIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_arrow_up, upPendingIntent);

        // The stored list order is the order that widget_position indexes.
        List<NewsArticle> articles = MainAppDelegate.getDataSource().getAllNews();
        Glide.with(context).clear(thumbnailTargets.get(appWidgetId));
        // With 5 articles, "up" from position 0 wraps to 4 and "down" from position 4 wraps to 0;
        // an empty direction leaves the stored position as is.
        if(articles.size() > 0){
            if(currentDirection.equals("up")){
                if(currentPosition > 0){
                    currentPosition--;
                } else {
                    currentPosition = articles.size() - 1;
                }
            } else if(currentDirection.equals("down")){
                if(currentPosition < articles.size() - 1){
                    currentPosition++;
                } else {
                    currentPosition = 0;
                }
            }

            // A stored position past the end, as when a shorter list has been stored since, falls
            // back to the first article.
            if(articles.size() <= currentPosition){
                currentPosition = 0;
            }

            // Clearing the direction consumes the step, so a later redraw with no button press
            // shows the same article.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("widget_position", currentPosition);
            editor.putString("widget_direction", "");
            editor.apply();
            NewsArticle article = articles.get(currentPosition);

            // An empty thumbnail string shows the bundled default image instead of starting a
            // load.
            if(!article.getThumbnail().equals("")){
                // The target holds these views and this widget ID and pushes the views to that
                // widget once the bitmap arrives; it is remembered so the next redraw can cancel
                // it.
                AppWidgetTarget awt = new AppWidgetTarget(context, R.id.widget_thumbnail_image, views, appWidgetId);
                thumbnailTargets.put(appWidgetId, awt);
                // The bitmap is requested at 480 by 342 pixels.
                Glide.with(context)
                        .asBitmap()
                        .load(article.getThumbnail())
                        .apply(new RequestOptions().override(480, 342))
                        .into(awt);
            } else {
                views.setImageViewResource(R.id.widget_thumbnail_image, R.drawable.default_thumb);
            }

            String appName = context.getString(R.string.app_name);
            String authorName;
            // An empty author falls back to the app's own name, so the date line always has a name
            // before the dash.
            if(article.getAuthor().equals("")){
                authorName = appName;
            } else {
                authorName = article.getAuthor();
            }

            // Titles can carry HTML, which fromHtml turns into styled text instead of showing raw
            // tags.
            views.setTextViewText(R.id.widget_title, Html.fromHtml(article.getTitle()));
            views.setTextViewText(R.id.widget_date, authorName + " - " + article.getDate());

            // Preloads the following article's thumbnail into the disk cache so a "down" step can
            // show it quickly. The test needs two articles after the current one: with 5 articles,
            // positions 0 to 2 preload while 3 and 4 do not.
            if(currentPosition < articles.size() - 2){
                NewsArticle nextArticle = articles.get(currentPosition + 1);
                Glide.with(context)
                        .load(nextArticle.getThumbnail())
                        .apply(new RequestOptions().override(480, 342).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .preload();
            }

            // The stack view gets a template that opens SplashScreen with no extras.
            PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, new Intent(context, SplashScreen.class), 0);
            views.setPendingIntentTemplate(R.id.stackWidgetView, clickPendingIntentTemplate);

            Intent updateIntent = new Intent(context, NewsWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // These extras tell SplashScreen which story to open: its story ID, its stored path
            // and the widget position.
            Bundle bundle = new Bundle();
            bundle.putString("sid", article.getStoryID());
            bundle.putString("path", article.getPath());
            bundle.putInt("pos", currentPosition);

            Intent articleIntent = new Intent(context, SplashScreen.class);
            articleIntent.putExtras(bundle);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the tap area opens the article now shown rather than one from an earlier redraw.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, articleIntent, PendingIntent.FLAG_UPDATE_CURRENT, bundle);
            views.setOnClickPendingIntent(R.id.widget_click_area, pendingIntent);
        } else {
            // With no stored articles the widget shows an error and zeroes the download time, so
            // the next onUpdate tries a download again.
            views.setTextViewText(R.id.widget_title, "Error: Please open the app and try again.");
            views.setTextViewText(R.id.widget_date, "");
            views.setImageViewResource(R.id.widget_thumbnail_image, R.drawable.default_thumb);
            sharedPrefs.edit().putLong("widget_update_date", 0).apply();
        }
        // The thumbnail, when one is loading, arrives afterwards through its target's own push of
        // these same views.
        mAppWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Updates the reload button Intent on the {@link RemoteViews} object.
     * @param context {@link Context}
     * @param remoteViews {@link RemoteViews}
     */
    private static void createReloadButton(Context context, RemoteViews remoteViews) {
        // Every place that builds widget views calls this, so each views object carries the reload
        // image and its broadcast.
        remoteViews.setImageViewResource(R.id.widget_reload_image, R.drawable.ic_reload);

        // Register an onClickListener
        Intent clickIntent = new Intent(context, NewsWidgetProvider.class);
        clickIntent.setAction(ACTION_WIDGET_RELOAD);
        // The reload broadcast comes back to onReceive, which zeroes the download time and reruns
        // onUpdate.
        PendingIntent reloadButtonPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_reload_image, reloadButtonPendingIntent);
    }

    /**
     * Async response delegate interface.
     */
    public interface AsyncResponse {
        /**
         * Called once with the task's Boolean result; the widget's own implementation redraws
         * without reading the value.
         */
        void processFinish(Object output);
    }

    /**
     * Task that downloads the JSON
     */
    static class DownloadNewsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Read for the server settings and written on success with the new download time and a
         * reset position.
         */
        private SharedPreferences sharedPrefs;
        private AsyncResponse delegate;

        /**
         * Downloads news.
         * @param sharedPrefs {@link SharedPreferences}
         * @param delegate The delegated response of the task.
         */
        DownloadNewsTask(SharedPreferences sharedPrefs, AsyncResponse delegate){
            this.sharedPrefs = sharedPrefs;
            this.delegate = delegate;
        }

        /**
         * Attempts to download the JSON on a separate thread.
         * @param strings the placement path to download
         * @return true if the JSON downloaded
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            // Only the first argument is used, as the placement path.
            String currentPath = strings[0];
            JSONParser jsonParser = new JSONParser();
            // domain is only checked for being non-empty; the request URL is built from
            // domainPrefix.
            String domain = sharedPrefs.getString("domain", "");
            String domainPrefix = sharedPrefs.getString("domainPrefix", "");
            // Without a data source or a configured domain nothing is fetched and the task reports
            // false.
            if(MainAppDelegate.getDataSource() != null && !domain.equals("")){
                JSONObject jObj;
                try {
                    String encodedURL = "";
                    try {
                        // The path is URL-encoded to travel as a query value; on the encoding
                        // exception the placement stays the empty string.
                        encodedURL = URLEncoder.encode(currentPath,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // A null result skips all deletes, so the stored articles stay in place and
                    // the task reports false.
                    jObj = jsonParser.parseJSON(domainPrefix + "/templates/json_headlines_list?placement=" + encodedURL);
                    if(jObj != null){
                        // Every stored table is cleared before parsing, so a JSONException partway
                        // through leaves only the rows inserted before it and the task returns
                        // false.
                        MainAppDelegate.getDataSource().deleteAllNewsArticles();
                        MainAppDelegate.getDataSource().deleteSlideShows();
                        MainAppDelegate.getDataSource().deleteVideos();
                        MainAppDelegate.getDataSource().deleteDocuments();
                        MainAppDelegate.getDataSource().deleteRelatedStories();
                        MainAppDelegate.getDataSource().deleteLinks();
                        MainAppDelegate.getDataSource().deleteFeatureImages();
                        // getJSONObject and getJSONArray throw JSONException when a key is
                        // missing, which ends the task through the catch below.
                        JSONArray jsonNewsArticles = jObj.getJSONObject("news").getJSONArray("article");

                        for(int i = 0; i < jsonNewsArticles.length(); i++) {
                            JSONObject innerObj = jsonNewsArticles.getJSONObject(i);
                            // The encoded path, not the raw one, is stored with each article;
                            // every other value is a string taken straight from the JSON.
                            MainAppDelegate.getDataSource().createNewsArticle(
                                    innerObj.getString("storyid"),
                                    innerObj.getString("title"),
                                    innerObj.getString("article"),
                                    innerObj.getString("link"),
                                    innerObj.getString("summary"),
                                    innerObj.getString("date"),
                                    innerObj.getString("placement"),
                                    innerObj.getString("author"),
                                    innerObj.getString("thumbnail"),
                                    innerObj.getString("image"),
                                    innerObj.getString("gaddress"),
                                    encodedURL,
                                    innerObj.getString("hasSlideShow"),
                                    innerObj.getString("hasVideos"),
                                    innerObj.getString("isBreaking"),
                                    innerObj.getString("imageshortcaption"),
                                    innerObj.getString("hasDocs"),
                                    innerObj.getString("hasRelated"),
                                    innerObj.getString("hasLinks"),
                                    innerObj.getString("showComments"),
                                    innerObj.getString("hasFeatureImages"),
                                    innerObj.getString("sideBar"),
                                    innerObj.getString("embeddedHTML"),
                                    innerObj.getString("isNativeAd")
                            );

                            // Child rows are keyed by the article's story ID and read only when
                            // the flag is exactly the string "true"; any other value skips the
                            // array even when it is present.
                            if(innerObj.getString("hasSlideShow").equals("true")){
                                JSONArray jsonSlideShowImages = innerObj.getJSONArray("slideshow");
                                for(int j = 0; j < jsonSlideShowImages.length(); j++) {
                                    JSONObject go = jsonSlideShowImages.getJSONObject(j);
                                    MainAppDelegate.getDataSource().addSlideImage(innerObj.getString("storyid"), go.getString("url"), go.getString("caption"));
                                }
                            }

                            // Each video takes vast_url when it is non-empty and the category
                            // otherwise, in the same argument slot.
                            if(innerObj.getString("hasVideos").equals("true")){
                                JSONArray jsonVideo = innerObj.getJSONArray("video");
                                for(int j = 0; j < jsonVideo.length(); j++) {
                                    JSONObject go = jsonVideo.getJSONObject(j);
                                    String vastURL = go.getString("category"); //Category

                                    //If a vast URL isn't specified then just use the category
                                    if(!go.getString("vast_url").equals("")){
                                        vastURL = go.getString("vast_url");
                                    }

                                    MainAppDelegate.getDataSource().addVideo(
                                            innerObj.getString("storyid"),
                                            go.getString("id"),
                                            go.getString("title"),
                                            go.getString("duration"),
                                            go.getString("hd_url"),
                                            go.getString("sd_url"),
                                            go.getString("caption_url"),
                                            vastURL, //category
                                            go.getString("publish_date")
                                    );
                                }
                            }

                            // Documents pass title before url.
                            if(innerObj.getString("hasDocs").equals("true")){
                                JSONArray jsonDocs = innerObj.getJSONArray("documents");
                                for(int j = 0; j < jsonDocs.length(); j++) {
                                    JSONObject go = jsonDocs.getJSONObject(j);
                                    MainAppDelegate.getDataSource().addDocument(
                                            innerObj.getString("storyid"),
                                            go.getString("title"),
                                            go.getString("url")
                                    );
                                }
                            }

                            // Related stories pass url before title, the reverse of documents and
                            // links.
                            if(innerObj.getString("hasRelated").equals("true")){
                                JSONArray jsonRelated = innerObj.getJSONArray("related");
                                for(int j = 0; j < jsonRelated.length(); j++) {
                                    JSONObject go = jsonRelated.getJSONObject(j);
                                    MainAppDelegate.getDataSource().addRelatedStory(
                                            innerObj.getString("storyid"),
                                            go.getString("url"),
                                            go.getString("title")
                                    );
                                }
                            }

                            // Links pass title before url, like documents.
                            if(innerObj.getString("hasLinks").equals("true")){
                                JSONArray jsonLinks = innerObj.getJSONArray("links");
                                for(int j = 0; j < jsonLinks.length(); j++) {
                                    JSONObject go = jsonLinks.getJSONObject(j);
                                    MainAppDelegate.getDataSource().addLinks(
                                            innerObj.getString("storyid"),
                                            go.getString("title"),
                                            go.getString("url")
                                    );
                                }
                            }

                            // Feature images read six strings per entry, starting with src.
                            if(innerObj.getString("hasFeatureImages").equals("true")){
                                JSONArray jsonFeatureImages = innerObj.getJSONArray("featureImages");
                                for(int j = 0; j < jsonFeatureImages.length(); j++) {
                                    JSONObject go = jsonFeatureImages.getJSONObject(j);
                                    MainAppDelegate.getDataSource().addFeatureImage(
                                            innerObj.getString("storyid"),
                                            go.getString("src"),
                                            go.getString("title"),
                                            go.getString("caption"),
                                            go.getString("shortCaption"),
                                            go.getString("credit")
                                    );
                                }
                            }
                        }

                        // Preferences Refresher
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // Success records the download time for the ten-minute check and restarts
                        // at the first article with no pending step.
                        editor.putLong("widget_update_date", System.currentTimeMillis());
                        editor.putString("widget_direction", "");
                        editor.putInt("widget_position", 0);
                        editor.apply();
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A JSON failure, a null response or missing setup all end here with false.
            return false;
        }

        /**
         * Posts the status of the task when complete.
         * @param result true if the task completed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the background work; a false result makes later
            // onUpdate calls show the open-the-app hint until a download succeeds.
            NewsWidgetProvider.isReady = result;
            delegate.processFinish(result);
        }
    }
}
