/*
 * Stores and reads the app's downloaded data through one SQLite database whose tables are all
 * built from the name and column arrays below, each column TEXT after an autoincrement _id.
 * Writers pass values by position to insert or insertOnce, which pair them with the matching
 * column array, so each create or add method's parameter order must match its array. Readers turn
 * cursor rows into model objects through text and flag, which map NULL to "" and only "true" to
 * true. open() must run before any query or write, because those use the database field as is. The
 * three weather readers share weatherZips, so their lists line up by index.
 */
package com.dallalor.android.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: setup buttons and banners, downloaded stories, recipes, weather, events,
 * saved locations and inbox alerts. One database stays open; every method is synchronized on the
 * instance because AsyncTask threads and the UI thread share it. Lists come back in insertion
 * order unless a method says otherwise.
 */
public class SetupDataSource {

    /**
     * File name handed to SQLiteOpenHelper, which keeps it in the app's private database
     * directory.
     */
    private static final String DATABASE_NAME = "setup.db";
    /**
     * Raising this makes onUpgrade drop every table and rebuild it empty, so all stored setup,
     * stories and weather are lost on that first open.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Home tiles; insert pairs createHomeButton's arguments with HOME_BUTTON_COLUMNS by position,
     * so the parameter order and this array must change together.
     */
    private static final String HOME_BUTTONS = "home_buttons";
    private static final String[] HOME_BUTTON_COLUMNS = {"title", "data", "extra", "image", "action", "adzone"};

    /**
     * Buttons grouped by container; getAllContainers and the title and container lookups read this
     * table.
     */
    private static final String BUTTONS = "buttons";
    /**
     * createButton passes container fifth, matching its place here; moving a column means moving
     * the matching argument too.
     */
    private static final String[] BUTTON_COLUMNS = {"title", "data", "extra", "action", "container", "adzone"};

    /**
     * Banners carry their own schedule fields (dates, times, days) as plain text; nothing here
     * filters by them.
     */
    private static final String BANNERS = "banners";
    /**
     * The order here is the order of createBanner's parameters after cid.
     */
    private static final String[] BANNER_COLUMNS = {"cid", "image", "image2x", "image_land", "image_land2x", "link",
            "module", "type", "start_date", "end_date", "start_time", "end_time", "days"};

    /**
     * One row per stored story; the same storyid can appear in more than one row when a list and a
     * story screen both store it.
     */
    private static final String NEWS = "news";
    /**
     * The has_, is_ and show_ columns hold text flags that news() turns into booleans with flag,
     * so only the exact string "true" reads as set.
     */
    private static final String[] NEWS_COLUMNS = {"storyid", "title", "article", "link", "summary", "date",
            "placement", "author", "thumbnail", "image", "gaddress", "path", "has_slideshow", "has_videos",
            "is_breaking", "image_short_caption", "has_docs", "has_related", "has_links", "show_comments",
            "has_feature_images", "sidebar", "embedded_html", "is_native_ad"};

    // Slides and videos are keyed by a story id or a recipe id.
    private static final String SLIDES = "slides";
    /**
     * insertOnce matches on all three columns, so the same url with a different caption is kept as
     * a separate slide.
     */
    private static final String[] SLIDE_COLUMNS = {"item_id", "url", "caption"};

    private static final String VIDEOS = "videos";
    /**
     * vast_tag is read back by getVideo into the video's category field.
     */
    private static final String[] VIDEO_COLUMNS = {"item_id", "video_id", "title", "duration", "hd_url", "sd_url",
            "caption_url", "vast_tag", "publish_date"};

    private static final String DOCUMENTS = "documents";
    /**
     * Documents, related stories, links and feature images are keyed by story id and cleared by
     * deleteStoryByID once that id has no story or recipe row left.
     */
    private static final String[] DOCUMENT_COLUMNS = {"storyid", "title", "url"};

    private static final String RELATED_STORIES = "related_stories";
    /**
     * Column order here is storyid, url, title, unlike DOCUMENT_COLUMNS and LINK_COLUMNS, so
     * addRelatedStory takes url before title.
     */
    private static final String[] RELATED_STORY_COLUMNS = {"storyid", "url", "title"};

    private static final String LINKS = "links";
    private static final String[] LINK_COLUMNS = {"storyid", "title", "url"};

    private static final String FEATURE_IMAGES = "feature_images";
    /**
     * All six columns take part in insertOnce's duplicate check.
     */
    private static final String[] FEATURE_IMAGE_COLUMNS = {"storyid", "src", "title", "caption", "short_caption",
            "credit"};

    private static final String RECIPES = "recipes";
    /**
     * Alphabetical, and createRecipe's parameters follow exactly this order; recipeid is the key
     * deleteStoryByID and getRecipeById match on.
     */
    private static final String[] RECIPE_COLUMNS = {"author", "date", "directions", "has_slideshow", "has_videos",
            "image", "ingredients", "link", "path", "placement", "recipeid", "summary", "thumbnail", "title"};

    private static final String LOCATIONS = "locations";
    /**
     * is_gps holds the text "true" for the current location; getAllLocations and
     * deleteCurrentLocation both compare with that exact string.
     */
    private static final String[] LOCATION_COLUMNS = {"place_id", "name", "zip", "is_gps"};

    // The weather columns are the feed's keys, after the zip of the location they belong to.
    private static final String WX_CURRENTS = "wx_currents";
    /**
     * zip comes first and is what weatherZips groups on; a zip with no row here drops out of all
     * three weather lists.
     */
    private static final String[] WX_CURRENTS_COLUMNS = {"zip", "updated", "location", "temperature",
            "temperature_c", "dewpoint", "dewpoint_c", "rh", "wind_dir", "wind_speed", "wind_deg", "wind_gusts",
            "pressure", "weather", "sky", "icon_code", "ceiling", "visibility", "heat_index", "heat_index_c",
            "wind_chill", "wind_chill_c", "feels_like", "feels_like_c", "snow_depth", "six_hour_max",
            "twenty_four_hour_max", "six_hour_min", "twenty_four_hour_min", "six_hour_precip",
            "twenty_four_hour_precip", "temp_trend"};

    private static final String WX_DAILY = "wx_daily";
    /**
     * Same zip key as the currents; getWxDaily reads the rows for one zip in insertion order.
     */
    private static final String[] WX_DAILY_COLUMNS = {"zip", "day_name", "temp_high", "temp_high_c", "temp_low",
            "temp_low_c", "short_phrase", "phrase_day", "phrase_night", "icon_code", "sky_code", "sky_text",
            "precip_chance", "snow_chance", "rh", "wind_speed_mph", "wind_speed_km", "wind_speed_kn", "wind_deg",
            "wind_dir", "cloud_coverage", "uv_index", "uv_description", "uv_warn", "sunrise", "sunset", "moonrise",
            "moonset", "moon_phase", "moon_phase_text", "sky_code_day", "sky_code_night", "precip_chance_day",
            "precip_chance_night", "icon_code_day", "icon_code_night", "sky_text_day", "sky_text_night", "rh_night",
            "wind_speed_mph_night", "wind_speed_km_night", "wind_speed_kn_night", "wind_deg_night",
            "wind_dir_night", "phrase_day_c", "phrase_night_c", "snow_amount_in", "snow_amount_cm"};

    private static final String WX_HOURLY = "wx_hourly";
    /**
     * Hourly rows share the zip key and are read per zip in insertion order.
     */
    private static final String[] WX_HOURLY_COLUMNS = {"zip", "valid_date_utc", "valid_date_local", "temp",
            "temp_c", "sky_code", "sky_code_ext", "icon_code", "sky_long", "sky_medium", "sky_short",
            "precip_chance", "snow_chance", "rh", "wind_speed_mph", "wind_speed_km", "wind_speed_kn", "wind_deg",
            "wind_dir", "heat_index", "heat_index_c", "wind_chill", "wind_chill_c", "visibility_mi",
            "visibility_km", "cloud_coverage", "dewpoint", "dewpoint_c", "uv_index", "uv_description", "uv_warn"};

    private static final String EVENTS = "events";
    /**
     * Events have no key; the list is replaced whole with deleteAllEvents and createEvent.
     */
    private static final String[] EVENT_COLUMNS = {"title", "url", "location", "summary", "info", "time", "date"};

    private static final String NOTIFICATIONS = "notifications";
    /**
     * viewed is text; the two update methods set it to "true", and readers get "" back when it was
     * stored as null.
     */
    private static final String[] NOTIFICATION_COLUMNS = {"category", "date", "message", "title", "sid", "st", "mn",
            "viewed"};

    /**
     * Each entry pairs a table name with its column array; DatabaseHelper builds and drops tables
     * from this list alone. onCreate only runs on a fresh database, so a table added here reaches
     * existing installs only if DATABASE_VERSION is raised too.
     */
    private static final Object[][] TABLES = {
            {HOME_BUTTONS, HOME_BUTTON_COLUMNS}, {BUTTONS, BUTTON_COLUMNS}, {BANNERS, BANNER_COLUMNS},
            {NEWS, NEWS_COLUMNS}, {SLIDES, SLIDE_COLUMNS}, {VIDEOS, VIDEO_COLUMNS}, {DOCUMENTS, DOCUMENT_COLUMNS},
            {RELATED_STORIES, RELATED_STORY_COLUMNS}, {LINKS, LINK_COLUMNS}, {FEATURE_IMAGES, FEATURE_IMAGE_COLUMNS},
            {RECIPES, RECIPE_COLUMNS}, {LOCATIONS, LOCATION_COLUMNS}, {WX_CURRENTS, WX_CURRENTS_COLUMNS},
            {WX_DAILY, WX_DAILY_COLUMNS}, {WX_HOURLY, WX_HOURLY_COLUMNS}, {EVENTS, EVENT_COLUMNS},
            {NOTIFICATIONS, NOTIFICATION_COLUMNS}};

    /**
     * _id only grows under AUTOINCREMENT, so ordering by it returns rows in the order they were
     * inserted.
     */
    private static final String ORDER = "_id";

    /**
     * Opens lazily; nothing touches the file until open() calls getWritableDatabase.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Null until open(); every query and write below goes through it without checking, so calling
     * them first throws a NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * Cheap to call: SQLiteOpenHelper only records the context and name here.
     */
    public SetupDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public synchronized void open() {
        // Repeated calls reuse the open handle; a handle closed elsewhere is replaced rather than
        // used.
        if (database == null || !database.isOpen()) {
            // On the first open of a new file this runs DatabaseHelper.onCreate, and after a
            // version change onUpgrade, before returning.
            database = dbHelper.getWritableDatabase();
        }
    }

    // <editor-fold desc="Setup: home buttons, drawer buttons, banners">
    public synchronized void deleteAllHomeButtons() {
        // A null where clause removes every row; the _id counter keeps counting upward, so order
        // by _id still follows insertion.
        database.delete(HOME_BUTTONS, null, null);
    }

    public synchronized void deleteAllButtons() {
        database.delete(BUTTONS, null, null);
    }

    public synchronized void deleteAllBanners() {
        database.delete(BANNERS, null, null);
    }

    /**
     * Adds one tile; callers clear the table first to replace the whole set, since nothing here
     * checks for duplicates.
     */
    public synchronized void createHomeButton(String title, String data, String extra, String image, String action,
                                              String adzone) {
        insert(HOME_BUTTONS, HOME_BUTTON_COLUMNS, title, data, extra, image, action, adzone);
    }

    /**
     * Buttons for one container are later read back by getButtonsFromContainer in the order they
     * are added here.
     */
    public synchronized void createButton(String title, String data, String extra, String action, String container,
                                          String adzone) {
        insert(BUTTONS, BUTTON_COLUMNS, title, data, extra, action, container, adzone);
    }

    /**
     * Thirteen values go to thirteen columns in BANNER_COLUMNS order.
     */
    public synchronized void createBanner(String cid, String image, String image2x, String imageLand,
                                          String imageLand2x, String link, String module, String type,
                                          String startDate, String endDate, String startTime, String endTime,
                                          String days) {
        insert(BANNERS, BANNER_COLUMNS, cid, image, image2x, imageLand, imageLand2x, link, module, type, startDate,
                endDate, startTime, endTime, days);
    }

    /**
     * Each container title once, in the order its first button was stored.
     */
    public synchronized List<String> getAllContainers() {
        // Groups buttons by container and sorts groups by their smallest _id, so containers stored
        // as A, B, A, C come back as A, B, C.
        List<String> containers = new ArrayList<>();
        // Only the container column is fetched, so text may read nothing but "container" from this
        // cursor.
        Cursor cursor = database.query(BUTTONS, new String[]{"container"}, null, null, "container", null,
                "MIN(_id)");
        while (cursor.moveToNext()) {
            containers.add(text(cursor, "container"));
        }
        cursor.close();
        return containers;
    }

    public synchronized List<HomeButton> getAllHomeButtons() {
        List<HomeButton> buttons = new ArrayList<>();
        // Null columns means every column, which text needs to find each name it reads.
        Cursor cursor = database.query(HOME_BUTTONS, null, null, null, null, null, ORDER);
        while (cursor.moveToNext()) {
            HomeButton button = new HomeButton();
            button.setTitle(text(cursor, "title"));
            button.setData(text(cursor, "data"));
            button.setExtra(text(cursor, "extra"));
            button.setImage(text(cursor, "image"));
            button.setAction(text(cursor, "action"));
            button.setAdzone(text(cursor, "adzone"));
            buttons.add(button);
        }
        cursor.close();
        return buttons;
    }

    public synchronized List<Banner> getAllBanners() {
        List<Banner> banners = new ArrayList<>();
        // The image, image_land and image_land2x columns are stored but this reader fills only the
        // fields set below.
        Cursor cursor = database.query(BANNERS, null, null, null, null, null, ORDER);
        while (cursor.moveToNext()) {
            Banner banner = new Banner();
            banner.setCid(text(cursor, "cid"));
            banner.setImage2x(text(cursor, "image2x"));
            banner.setLink(text(cursor, "link"));
            banner.setModule(text(cursor, "module"));
            banner.setType(text(cursor, "type"));
            banner.setStartDate(text(cursor, "start_date"));
            banner.setEndDate(text(cursor, "end_date"));
            banner.setStartTime(text(cursor, "start_time"));
            banner.setEndTime(text(cursor, "end_time"));
            banner.setDays(text(cursor, "days"));
            banners.add(banner);
        }
        cursor.close();
        return banners;
    }

    /**
     * Every button with that exact title, across all containers, oldest first.
     */
    public synchronized List<ButtonSetup> getButtonsFromTitle(String title) {
        return buttons("title = ?", title);
    }

    /**
     * Exact match on the container text; an unknown container yields an empty list.
     */
    public synchronized List<ButtonSetup> getButtonsFromContainer(String container) {
        return buttons("container = ?", container);
    }

    /**
     * The first button with that title, or null.
     */
    public synchronized ButtonSetup getSingleButtonFromTitle(String title) {
        // Oldest match by _id when several buttons share a title.
        List<ButtonSetup> buttons = buttons("title = ?", title);
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    /**
     * The first button with that title in that container, or null.
     */
    public synchronized ButtonSetup getSingleButtonFromTitleAndContainer(String title, String container) {
        // Both conditions must match exactly; the arguments bind to the two placeholders in this
        // order.
        List<ButtonSetup> buttons = buttons("title = ? AND container = ?", title, container);
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    /**
     * The screen opened by a home tile is titled after the tile.
     */
    public synchronized String getHomeButtonTitle(String homeButtonTitle) {
        // Returns its argument unchanged without touching the database.
        return homeButtonTitle;
    }

    /**
     * Shared by all button lookups; each ? in selection is bound from selectionArgs in order.
     */
    private List<ButtonSetup> buttons(String selection, String... selectionArgs) {
        List<ButtonSetup> buttons = new ArrayList<>();
        // Sorted by _id, so index 0 of the result is the earliest stored match.
        Cursor cursor = database.query(BUTTONS, null, selection, selectionArgs, null, null, ORDER);
        while (cursor.moveToNext()) {
            ButtonSetup button = new ButtonSetup();
            button.setTitle(text(cursor, "title"));
            button.setData(text(cursor, "data"));
            button.setExtra(text(cursor, "extra"));
            button.setAction(text(cursor, "action"));
            button.setContainer(text(cursor, "container"));
            button.setAdZone(text(cursor, "adzone"));
            buttons.add(button);
        }
        cursor.close();
        return buttons;
    }
    // </editor-fold>

    // <editor-fold desc="News stories and what hangs off them">
    public synchronized void deleteAllNewsArticles() {
        // Clears every story row but leaves slides, videos and the other per-story tables, which
        // have their own delete methods.
        database.delete(NEWS, null, null);
    }

    /**
     * Removes slides for all stories and recipes at once, unlike deleteStoryByID which removes one
     * id's.
     */
    public synchronized void deleteSlideShows() {
        database.delete(SLIDES, null, null);
    }

    public synchronized void deleteVideos() {
        database.delete(VIDEOS, null, null);
    }

    public synchronized void deleteDocuments() {
        database.delete(DOCUMENTS, null, null);
    }

    public synchronized void deleteRelatedStories() {
        database.delete(RELATED_STORIES, null, null);
    }

    public synchronized void deleteLinks() {
        database.delete(LINKS, null, null);
    }

    public synchronized void deleteFeatureImages() {
        database.delete(FEATURE_IMAGES, null, null);
    }

    /**
     * Twenty-four values go to the columns of NEWS_COLUMNS by position, and no duplicate check is
     * made, so a story stored twice gets two rows.
     */
    public synchronized void createNewsArticle(String storyid, String title, String article, String link,
                                               String summary, String date, String placement, String author,
                                               String thumbnail, String image, String gaddress, String path,
                                               String hasSlideShow, String hasVideos, String isBreaking,
                                               String imageshortcaption, String hasDocs, String hasRelated,
                                               String hasLinks, String showComments, String hasFeatureImages,
                                               String sideBar, String embeddedHTML, String isNativeAd) {
        insert(NEWS, NEWS_COLUMNS, storyid, title, article, link, summary, date, placement, author, thumbnail, image,
                gaddress, path, hasSlideShow, hasVideos, isBreaking, imageshortcaption, hasDocs, hasRelated, hasLinks,
                showComments, hasFeatureImages, sideBar, embeddedHTML, isNativeAd);
    }

    /**
     * Goes through insertOnce, so storing the same story again does not duplicate its slides.
     */
    public synchronized void addSlideImage(String id, String url, String caption) {
        insertOnce(SLIDES, SLIDE_COLUMNS, id, url, caption);
    }

    public synchronized void addVideo(String id, String videoId, String title, String duration, String hdUrl,
                                      String sdUrl, String captionUrl, String vastTag, String publishDate) {
        // Nine values in VIDEO_COLUMNS order; an identical video row for the same id is skipped.
        insertOnce(VIDEOS, VIDEO_COLUMNS, id, videoId, title, duration, hdUrl, sdUrl, captionUrl, vastTag, publishDate);
    }

    public synchronized void addDocument(String storyId, String title, String url) {
        insertOnce(DOCUMENTS, DOCUMENT_COLUMNS, storyId, title, url);
    }

    public synchronized void addRelatedStory(String storyId, String url, String title) {
        insertOnce(RELATED_STORIES, RELATED_STORY_COLUMNS, storyId, url, title);
    }

    /**
     * Despite the plural name this adds one link row, skipped when an identical row is stored
     * already.
     */
    public synchronized void addLinks(String storyId, String title, String url) {
        insertOnce(LINKS, LINK_COLUMNS, storyId, title, url);
    }

    public synchronized void addFeatureImage(String storyId, String src, String title, String caption,
                                             String shortCaption, String credit) {
        insertOnce(FEATURE_IMAGES, FEATURE_IMAGE_COLUMNS, storyId, src, title, caption, shortCaption, credit);
    }

    /**
     * A null selection with no arguments returns every story row in insertion order.
     */
    public synchronized List<NewsArticle> getAllNews() {
        return news(null);
    }

    /**
     * Can return several rows for one id, oldest first, when the story was stored more than once.
     */
    public synchronized List<NewsArticle> getNewsById(String storyId) {
        return news("storyid = ?", storyId);
    }

    /**
     * Removes the story or recipe a screen downloaded for itself: the newest row with that id (the
     * same story may also be stored for a list). Its slides, videos, documents, related stories,
     * links and feature images go too once no story or recipe row with that id is left.
     */
    public synchronized void deleteStoryByID(String id) {
        // The same id is tried against both tables, since slides and videos may belong to either a
        // story or a recipe.
        String[] args = {id};
        // The subquery picks the newest row with that storyid; with no match it yields NULL and
        // nothing is deleted. Stored at _id 5 and 9, the first call removes 9 only.
        database.delete(NEWS, "_id = (SELECT MAX(_id) FROM " + NEWS + " WHERE storyid = ?)", args);
        // Same newest-row rule for recipes; a story id that matches no recipe deletes nothing
        // here.
        database.delete(RECIPES, "_id = (SELECT MAX(_id) FROM " + RECIPES + " WHERE recipeid = ?)", args);
        // Counts what remains in both tables; continuing the example, row 5 still holds the id, so
        // the attached rows stay until a second call removes row 5 and the count reaches 0.
        if (DatabaseUtils.queryNumEntries(database, NEWS, "storyid = ?", args)
                + DatabaseUtils.queryNumEntries(database, RECIPES, "recipeid = ?", args) == 0) {
            // With the id gone from both tables, every child row keyed by it is removed so a later
            // store starts clean.
            database.delete(SLIDES, "item_id = ?", args);
            database.delete(VIDEOS, "item_id = ?", args);
            database.delete(DOCUMENTS, "storyid = ?", args);
            database.delete(RELATED_STORIES, "storyid = ?", args);
            database.delete(LINKS, "storyid = ?", args);
            database.delete(FEATURE_IMAGES, "storyid = ?", args);
        }
    }

    public synchronized List<Video> getVideo(String id) {
        List<Video> videos = new ArrayList<>();
        // Rows for a story or recipe id in the order they were added.
        Cursor cursor = database.query(VIDEOS, null, "item_id = ?", new String[]{id}, null, null, ORDER);
        while (cursor.moveToNext()) {
            Video video = new Video();
            video.setVideoID(text(cursor, "video_id"));
            video.setTitle(text(cursor, "title"));
            video.setDuration(text(cursor, "duration"));
            video.setHdURL(text(cursor, "hd_url"));
            video.setSdURL(text(cursor, "sd_url"));
            video.setCaptionURL(text(cursor, "caption_url"));
            video.setCategory(text(cursor, "vast_tag"));
            video.setPublishDate(text(cursor, "publish_date"));
            videos.add(video);
        }
        cursor.close();
        return videos;
    }

    public synchronized List<Document> getDocuments(String storyId) {
        List<Document> documents = new ArrayList<>();
        // Documents for one story in the order stored; an unknown id gives an empty list.
        Cursor cursor = database.query(DOCUMENTS, null, "storyid = ?", new String[]{storyId}, null, null, ORDER);
        while (cursor.moveToNext()) {
            Document document = new Document();
            document.setTitle(text(cursor, "title"));
            document.setURL(text(cursor, "url"));
            documents.add(document);
        }
        cursor.close();
        return documents;
    }

    public synchronized List<Link> getLinks(String storyId) {
        List<Link> links = new ArrayList<>();
        Cursor cursor = database.query(LINKS, null, "storyid = ?", new String[]{storyId}, null, null, ORDER);
        while (cursor.moveToNext()) {
            Link link = new Link();
            link.setTitle(text(cursor, "title"));
            link.setURL(text(cursor, "url"));
            links.add(link);
        }
        cursor.close();
        return links;
    }

    public synchronized List<RelatedStory> getRelatedStories(String storyId) {
        List<RelatedStory> stories = new ArrayList<>();
        // Related stories for one story, oldest first.
        Cursor cursor = database.query(RELATED_STORIES, null, "storyid = ?", new String[]{storyId}, null, null,
                ORDER);
        while (cursor.moveToNext()) {
            RelatedStory story = new RelatedStory();
            story.setTitle(text(cursor, "title"));
            story.setURL(text(cursor, "url"));
            stories.add(story);
        }
        cursor.close();
        return stories;
    }

    private List<NewsArticle> news(String selection, String... selectionArgs) {
        List<NewsArticle> articles = new ArrayList<>();
        // Shared by getAllNews and getNewsById; a null selection ignores the empty argument array.
        Cursor cursor = database.query(NEWS, null, selection, selectionArgs, null, null, ORDER);
        while (cursor.moveToNext()) {
            NewsArticle article = new NewsArticle();
            article.setStoryID(text(cursor, "storyid"));
            article.setTitle(text(cursor, "title"));
            article.setText(text(cursor, "article"));
            article.setLink(text(cursor, "link"));
            article.setSummary(text(cursor, "summary"));
            article.setDate(text(cursor, "date"));
            // SQLite reads a text number such as "3" as 3, and anything else as 0.
            article.setPlacement(cursor.getInt(cursor.getColumnIndexOrThrow("placement")));
            article.setAuthor(text(cursor, "author"));
            article.setThumbnail(text(cursor, "thumbnail"));
            article.setImage(text(cursor, "image"));
            article.setGAddress(text(cursor, "gaddress"));
            article.setPath(text(cursor, "path"));
            article.setShortCaption(text(cursor, "image_short_caption"));
            article.setSidebar(text(cursor, "sidebar"));
            article.setEmbeddedHTML(text(cursor, "embedded_html"));
            // flag turns each stored text into a boolean, so a missing or differently cased value
            // reads as false.
            article.setSlideShow(flag(cursor, "has_slideshow"));
            article.setVideo(flag(cursor, "has_videos"));
            article.setBreaking(flag(cursor, "is_breaking"));
            article.setDocs(flag(cursor, "has_docs"));
            article.setRelated(flag(cursor, "has_related"));
            article.setLinks(flag(cursor, "has_links"));
            article.setShowComments(flag(cursor, "show_comments"));
            article.setFeatureImages(flag(cursor, "has_feature_images"));
            article.setNativeAd(flag(cursor, "is_native_ad"));
            articles.add(article);
        }
        cursor.close();
        return articles;
    }
    // </editor-fold>

    // <editor-fold desc="Recipes">
    public synchronized void deleteAllRecipes() {
        // Removes every recipe row but leaves their slides and videos.
        database.delete(RECIPES, null, null);
    }

    public synchronized void createRecipe(String author, String date, String directions, String hasSlideShow,
                                          String hasVideos, String image, String ingredients, String link,
                                          String path, String placement, String recipeid, String summary,
                                          String thumbnail, String title) {
        // Arguments follow RECIPE_COLUMNS, whose alphabetical order puts author first and title
        // last.
        insert(RECIPES, RECIPE_COLUMNS, author, date, directions, hasSlideShow, hasVideos, image, ingredients, link,
                path, placement, recipeid, summary, thumbnail, title);
    }

    public synchronized List<Recipe> getAllRecipes() {
        return recipes(null);
    }

    public synchronized List<Recipe> getRecipeById(String recipeId) {
        return recipes("recipeid = ?", recipeId);
    }

    /**
     * Reads the same way as news(); the placement, path and recipeid-based children are not loaded
     * here except recipeid itself.
     */
    private List<Recipe> recipes(String selection, String... selectionArgs) {
        List<Recipe> recipes = new ArrayList<>();
        Cursor cursor = database.query(RECIPES, null, selection, selectionArgs, null, null, ORDER);
        while (cursor.moveToNext()) {
            Recipe recipe = new Recipe();
            recipe.setTitle(text(cursor, "title"));
            recipe.setRID(text(cursor, "recipeid"));
            recipe.setLink(text(cursor, "link"));
            recipe.setDate(text(cursor, "date"));
            recipe.setThumbnail(text(cursor, "thumbnail"));
            recipe.setAuthor(text(cursor, "author"));
            recipe.setImage(text(cursor, "image"));
            recipe.setSummary(text(cursor, "summary"));
            recipe.setIngredients(text(cursor, "ingredients"));
            recipe.setDirections(text(cursor, "directions"));
            recipe.setVideo(flag(cursor, "has_videos"));
            recipe.setSlideShow(flag(cursor, "has_slideshow"));
            recipes.add(recipe);
        }
        cursor.close();
        return recipes;
    }
    // </editor-fold>

    // <editor-fold desc="Locations">
    /**
     * The current (GPS) location first, then the others in the order they were added.
     */
    public synchronized List<Locations> getAllLocations() {
        // Locations are split into two lists while reading so the current one can be placed first
        // without a second query.
        List<Locations> gps = new ArrayList<>();
        List<Locations> others = new ArrayList<>();
        // Each list keeps _id order. Stored as home, GPS, work, the result is GPS, home, work.
        Cursor cursor = database.query(LOCATIONS, null, null, null, null, null, ORDER);
        while (cursor.moveToNext()) {
            Locations location = new Locations();
            location.setPlaceID(text(cursor, "place_id"));
            location.setName(text(cursor, "name"));
            location.setZip(text(cursor, "zip"));
            location.setIsGPS(text(cursor, "is_gps"));
            // Only the exact string "true" counts as the current location.
            if (location.getIsGPS().equals("true")) {
                gps.add(location);
            } else {
                others.add(location);
            }
        }
        cursor.close();
        // The GPS entries lead; if several rows are marked "true" they all come first in stored
        // order.
        gps.addAll(others);
        return gps;
    }

    public synchronized void deleteCurrentLocation() {
        // Removes every row marked as the current location, so adding a new current one after this
        // leaves only one.
        database.delete(LOCATIONS, "is_gps = ?", new String[]{"true"});
    }

    public synchronized void deleteLocation(String name) {
        // Matches the name exactly and removes every location with that name, not only the first.
        database.delete(LOCATIONS, "name = ?", new String[]{name});
    }

    public synchronized void addLocation(String placeId, String name, String zip, String isGPS) {
        // Nothing checks for an existing name or zip; callers decide whether to delete first.
        insert(LOCATIONS, LOCATION_COLUMNS, placeId, name, zip, isGPS);
    }
    // </editor-fold>

    // <editor-fold desc="Weather">
    public synchronized void deleteAllWeather() {
        // Clears only the currents table. Because weatherZips is driven by currents, the daily and
        // hourly lists come back empty until currents are stored again.
        database.delete(WX_CURRENTS, null, null);
    }

    public synchronized void deleteAllWeatherDaily() {
        // Clears forecast days for every zip at once.
        database.delete(WX_DAILY, null, null);
    }

    public synchronized void deleteAllWeatherHourly() {
        database.delete(WX_HOURLY, null, null);
    }

    public synchronized void createWeatherCurrents(String zip, String updated, String location, String temperature,
                                                   String temperature_c, String dewpoint, String dewpoint_c,
                                                   String rh, String wind_dir, String wind_speed, String wind_deg,
                                                   String wind_gusts, String pressure, String weather, String sky,
                                                   String icon_code, String ceiling, String visibility,
                                                   String heat_index, String heat_index_c, String wind_chill,
                                                   String wind_chill_c, String feels_like, String feels_like_c,
                                                   String snow_depth, String six_hour_max,
                                                   String twenty_four_hour_max, String six_hour_min,
                                                   String twenty_four_hour_min, String six_hour_precip,
                                                   String twenty_four_hour_precip, String temp_trend) {
        // Thirty-two values, zip first, in WX_CURRENTS_COLUMNS order.
        insert(WX_CURRENTS, WX_CURRENTS_COLUMNS, zip, updated, location, temperature, temperature_c, dewpoint,
                dewpoint_c, rh, wind_dir, wind_speed, wind_deg, wind_gusts, pressure, weather, sky, icon_code, ceiling,
                visibility, heat_index, heat_index_c, wind_chill, wind_chill_c, feels_like, feels_like_c, snow_depth,
                six_hour_max, twenty_four_hour_max, six_hour_min, twenty_four_hour_min, six_hour_precip,
                twenty_four_hour_precip, temp_trend);
    }

    public synchronized void createWeatherDaily(String zip, String day_name, String temp_high, String temp_high_c,
                                                String temp_low, String temp_low_c, String short_phrase,
                                                String phrase_day, String phrase_night, String icon_code,
                                                String sky_code, String sky_text, String precip_chance,
                                                String snow_chance, String rh, String wind_speed_mph,
                                                String wind_speed_km, String wind_speed_kn, String wind_deg,
                                                String wind_dir, String cloud_coverage, String uv_index,
                                                String uv_description, String uv_warn, String sunrise, String sunset,
                                                String moonrise, String moonset, String moon_phase,
                                                String moon_phase_text, String sky_code_day, String sky_code_night,
                                                String precip_chance_day, String precip_chance_night,
                                                String icon_code_day, String icon_code_night, String sky_text_day,
                                                String sky_text_night, String rh_night, String wind_speed_mph_night,
                                                String wind_speed_km_night, String wind_speed_kn_night,
                                                String wind_deg_night, String wind_dir_night, String phrase_day_c,
                                                String phrase_night_c, String snow_amount_in, String snow_amount_cm) {
        // Forty-eight values in WX_DAILY_COLUMNS order; each call adds one day for the zip passed
        // first.
        insert(WX_DAILY, WX_DAILY_COLUMNS, zip, day_name, temp_high, temp_high_c, temp_low, temp_low_c, short_phrase,
                phrase_day, phrase_night, icon_code, sky_code, sky_text, precip_chance, snow_chance, rh,
                wind_speed_mph, wind_speed_km, wind_speed_kn, wind_deg, wind_dir, cloud_coverage, uv_index,
                uv_description, uv_warn, sunrise, sunset, moonrise, moonset, moon_phase, moon_phase_text, sky_code_day,
                sky_code_night, precip_chance_day, precip_chance_night, icon_code_day, icon_code_night, sky_text_day,
                sky_text_night, rh_night, wind_speed_mph_night, wind_speed_km_night, wind_speed_kn_night,
                wind_deg_night, wind_dir_night, phrase_day_c, phrase_night_c, snow_amount_in, snow_amount_cm);
    }

    public synchronized void createWeatherHourly(String zip, String valid_date_utc, String valid_date_local,
                                                 String temp, String temp_c, String sky_code, String sky_code_ext,
                                                 String icon_code, String sky_long, String sky_medium,
                                                 String sky_short, String precip_chance, String snow_chance,
                                                 String rh, String wind_speed_mph, String wind_speed_km,
                                                 String wind_speed_kn, String wind_deg, String wind_dir,
                                                 String heat_index, String heat_index_c, String wind_chill,
                                                 String wind_chill_c, String visibility_mi, String visibility_km,
                                                 String cloud_coverage, String dewpoint, String dewpoint_c,
                                                 String uv_index, String uv_description, String uv_warn) {
        // One hour per call; hours for a zip come back in the order they were inserted.
        insert(WX_HOURLY, WX_HOURLY_COLUMNS, zip, valid_date_utc, valid_date_local, temp, temp_c, sky_code,
                sky_code_ext, icon_code, sky_long, sky_medium, sky_short, precip_chance, snow_chance, rh,
                wind_speed_mph, wind_speed_km, wind_speed_kn, wind_deg, wind_dir, heat_index, heat_index_c,
                wind_chill, wind_chill_c, visibility_mi, visibility_km, cloud_coverage, dewpoint, dewpoint_c,
                uv_index, uv_description, uv_warn);
    }

    /**
     * One entry per location in getAllLocations() order (the screens page through both with one
     * index). A location without a currents row is left out here and in getWxDaily/getWxHourly.
     */
    public synchronized List<WXCurrents> getWXCurrents() {
        List<WXCurrents> currentsList = new ArrayList<>();
        // One pass per zip from weatherZips, which only yields zips with at least one currents
        // row.
        for (String zip : weatherZips()) {
            // The limit of "1" with _id ordering takes the oldest currents row for that zip when
            // several were stored.
            Cursor cursor = database.query(WX_CURRENTS, null, "zip = ?", new String[]{zip}, null, null, ORDER, "1");
            // Always lands on a row, since the zip came from the stored currents.
            cursor.moveToFirst();
            WXCurrents currents = new WXCurrents();
            currents.set_location(text(cursor, "location"));
            currents.set_icon_code(text(cursor, "icon_code"));
            currents.set_temperature(text(cursor, "temperature"));
            currents.set_temperatureC(text(cursor, "temperature_c"));
            currents.set_feels_like(text(cursor, "feels_like"));
            currents.set_feels_likeC(text(cursor, "feels_like_c"));
            currents.set_wind_dir(text(cursor, "wind_dir"));
            currents.set_wind_speed(text(cursor, "wind_speed"));
            currents.set_sky(text(cursor, "sky"));
            currents.set_dewpoint(text(cursor, "dewpoint"));
            currents.set_dewpointC(text(cursor, "dewpoint_c"));
            currents.set_heat_index(text(cursor, "heat_index"));
            currents.set_heat_indexC(text(cursor, "heat_index_c"));
            currents.set_wind_chill(text(cursor, "wind_chill"));
            currents.set_wind_chillC(text(cursor, "wind_chill_c"));
            currents.set_rh(text(cursor, "rh"));
            currents.set_pressure(text(cursor, "pressure"));
            currents.set_visibility(text(cursor, "visibility"));
            currents.set_twenty_four_hour_max(text(cursor, "twenty_four_hour_max"));
            currents.set_twenty_four_hour_min(text(cursor, "twenty_four_hour_min"));
            // Each cursor is closed inside the loop, so only one is open at a time.
            cursor.close();
            currentsList.add(currents);
        }
        return currentsList;
    }

    /**
     * Each location's days in feed order (index 0 = today), aligned with getWXCurrents().
     */
    public synchronized List<List<WXDaily>> getWxDaily() {
        List<List<WXDaily>> dailyLists = new ArrayList<>();
        // Uses the same zip list as getWXCurrents, so index i here belongs to the same location as
        // currents index i.
        for (String zip : weatherZips()) {
            List<WXDaily> dailyList = new ArrayList<>();
            // A zip with currents but no daily rows gives an empty inner list, which keeps the
            // indexes aligned.
            Cursor cursor = database.query(WX_DAILY, null, "zip = ?", new String[]{zip}, null, null, ORDER);
            while (cursor.moveToNext()) {
                WXDaily daily = new WXDaily();
                daily.set_day_name(text(cursor, "day_name"));
                daily.set_precip_chance(text(cursor, "precip_chance"));
                daily.set_temp_high(text(cursor, "temp_high"));
                daily.set_temp_highC(text(cursor, "temp_high_c"));
                daily.set_temp_low(text(cursor, "temp_low"));
                daily.set_temp_lowC(text(cursor, "temp_low_c"));
                daily.set_icon_code(text(cursor, "icon_code"));
                daily.set_phrase_day(text(cursor, "phrase_day"));
                daily.set_phrase_dayC(text(cursor, "phrase_day_c"));
                daily.set_phrase_night(text(cursor, "phrase_night"));
                daily.set_phrase_nightC(text(cursor, "phrase_night_c"));
                daily.set_short_phrase(text(cursor, "short_phrase"));
                daily.set_sunrise(text(cursor, "sunrise"));
                daily.set_sunset(text(cursor, "sunset"));
                daily.set_moonrise(text(cursor, "moonrise"));
                daily.set_moonset(text(cursor, "moonset"));
                daily.set_moon_phase(text(cursor, "moon_phase"));
                daily.set_moon_phase_text(text(cursor, "moon_phase_text"));
                daily.set_uv_index(text(cursor, "uv_index"));
                daily.set_uv_description(text(cursor, "uv_description"));
                daily.set_rh(text(cursor, "rh"));
                daily.set_wind_speed_mph(text(cursor, "wind_speed_mph"));
                daily.set_wind_dir(text(cursor, "wind_dir"));
                daily.set_cloud_coverage(text(cursor, "cloud_coverage"));
                dailyList.add(daily);
            }
            cursor.close();
            dailyLists.add(dailyList);
        }
        return dailyLists;
    }

    /**
     * Each location's hours in feed order, aligned with getWXCurrents().
     */
    public synchronized List<List<WXHourly>> getWxHourly() {
        List<List<WXHourly>> hourlyLists = new ArrayList<>();
        // Same zip list and alignment rule as getWxDaily.
        for (String zip : weatherZips()) {
            List<WXHourly> hourlyList = new ArrayList<>();
            // Hours for one zip in insertion order; none stored gives an empty inner list.
            Cursor cursor = database.query(WX_HOURLY, null, "zip = ?", new String[]{zip}, null, null, ORDER);
            while (cursor.moveToNext()) {
                WXHourly hourly = new WXHourly();
                hourly.set_valid_date_local(text(cursor, "valid_date_local"));
                hourly.set_precip_chance(text(cursor, "precip_chance"));
                hourly.set_temp(text(cursor, "temp"));
                hourly.set_tempC(text(cursor, "temp_c"));
                hourly.set_icon_code(text(cursor, "icon_code"));
                hourly.set_sky_long(text(cursor, "sky_long"));
                hourly.set_rh(text(cursor, "rh"));
                hourly.set_wind_speed_mph(text(cursor, "wind_speed_mph"));
                hourly.set_wind_dir(text(cursor, "wind_dir"));
                hourly.set_heat_index(text(cursor, "heat_index"));
                hourly.set_heat_indexC(text(cursor, "heat_index_c"));
                hourly.set_wind_chill(text(cursor, "wind_chill"));
                hourly.set_wind_chillC(text(cursor, "wind_chill_c"));
                hourly.set_cloud_coverage(text(cursor, "cloud_coverage"));
                hourly.set_dewpoint(text(cursor, "dewpoint"));
                hourly.set_dewpointC(text(cursor, "dewpoint_c"));
                hourly.set_uv_index(text(cursor, "uv_index"));
                hourlyList.add(hourly);
            }
            cursor.close();
            hourlyLists.add(hourlyList);
        }
        return hourlyLists;
    }

    /**
     * The zips the three weather lists cover, one per page: each saved location's zip that has a
     * currents row, in getAllLocations() order. With no saved location the screens page through a
     * single "Default" location that is never stored, so then every zip with currents counts, in
     * the order it was stored.
     */
    private List<String> weatherZips() {
        List<String> stored = new ArrayList<>();
        // GROUP BY zip with MIN(_id) ordering lists each stored zip once, by when its first
        // currents row arrived.
        Cursor cursor = database.query(WX_CURRENTS, new String[]{"zip"}, null, null, "zip", null, "MIN(_id)");
        while (cursor.moveToNext()) {
            stored.add(text(cursor, "zip"));
        }
        cursor.close();

        // Calls the synchronized getAllLocations from inside a synchronized caller; the lock is
        // reentrant, so this does not block.
        List<Locations> locations = getAllLocations();
        if (locations.isEmpty()) {
            // Without saved locations the stored order decides the pages, as the method comment
            // describes.
            return stored;
        }
        List<String> zips = new ArrayList<>();
        // Locations GPS 10001, 60601, 94105 with currents stored for 60601 then 10001 give 10001,
        // 60601; 94105 has no currents and is dropped.
        for (Locations location : locations) {
            // Two saved locations with the same zip both pass, so that zip's weather appears
            // twice.
            if (stored.contains(location.getZip())) {
                zips.add(location.getZip());
            }
        }
        return zips;
    }
    // </editor-fold>

    // <editor-fold desc="Events">
    public synchronized void deleteAllEvents() {
        // Clears the whole list before a fresh set is stored.
        database.delete(EVENTS, null, null);
    }

    public synchronized void createEvent(String title, String url, String location, String summary, String info,
                                         String time, String date) {
        // Seven values in EVENT_COLUMNS order; no duplicate check.
        insert(EVENTS, EVENT_COLUMNS, title, url, location, summary, info, time, date);
    }

    public synchronized List<Event> getAllEvents() {
        List<Event> events = new ArrayList<>();
        // The url column is stored but this reader does not copy it into the event.
        Cursor cursor = database.query(EVENTS, null, null, null, null, null, ORDER);
        while (cursor.moveToNext()) {
            Event event = new Event();
            event.setTitle(text(cursor, "title"));
            event.setLocation(text(cursor, "location"));
            event.setSummary(text(cursor, "summary"));
            event.setInformation(text(cursor, "info"));
            event.setTime(text(cursor, "time"));
            event.setDate(text(cursor, "date"));
            events.add(event);
        }
        cursor.close();
        return events;
    }
    // </editor-fold>

    // <editor-fold desc="Inbox notifications">
    public synchronized void deleteAllNotifications() {
        database.delete(NOTIFICATIONS, null, null);
    }

    public synchronized void createNotifications(String category, String date, String message, String title,
                                                 String sid, String st, String mn, String viewed) {
        // viewed is stored as passed, so callers choose its starting text.
        insert(NOTIFICATIONS, NOTIFICATION_COLUMNS, category, date, message, title, sid, st, mn, viewed);
    }

    public synchronized List<Notification> getAllNotifications() {
        List<Notification> notifications = new ArrayList<>();
        // Alerts come back in the order they were stored.
        Cursor cursor = database.query(NOTIFICATIONS, null, null, null, null, null, ORDER);
        while (cursor.moveToNext()) {
            Notification notification = new Notification();
            notification.setAlertCategory(text(cursor, "category"));
            notification.setAlertDate(text(cursor, "date"));
            notification.setAlertText(text(cursor, "message"));
            notification.setAlertTitle(text(cursor, "title"));
            notification.setStoryID(text(cursor, "sid"));
            notification.setStoryTitle(text(cursor, "st"));
            notification.setAppModule(text(cursor, "mn"));
            notification.setViewed(text(cursor, "viewed"));
            notifications.add(notification);
        }
        cursor.close();
        return notifications;
    }

    /**
     * Marks every alert with that message as viewed.
     */
    public synchronized void updateNotificationViewedStatus(String alertText) {
        // Matches the message text exactly, so two alerts with identical text are both marked by
        // one call.
        ContentValues values = new ContentValues();
        values.put("viewed", "true");
        database.update(NOTIFICATIONS, values, "message = ?", new String[]{alertText});
    }

    public synchronized void updateAllNotificationViewedStatus() {
        ContentValues values = new ContentValues();
        values.put("viewed", "true");
        // A null where clause updates every row, already viewed or not.
        database.update(NOTIFICATIONS, values, null, null);
    }
    // </editor-fold>

    private void insert(String table, String[] columns, String... values) {
        // Builds the row by index: values must have at least as many entries as columns or the
        // loop throws, and any extra values are ignored.
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            // A null value is stored as SQL NULL, which text later reads back as "".
            row.put(columns[i], values[i]);
        }
        // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing.
        database.insert(table, null, row);
    }

    /**
     * Skips a row stored already, so a story or recipe stored twice (in a list and again by a screen
     * that downloads it for itself) keeps one set of slides, videos, documents and the rest.
     */
    private void insertOnce(String table, String[] columns, String... values) {
        // Builds one equality per column, e.g. "item_id = ? AND url = ? AND caption = ?", binds
        // the values in order and inserts only when no row matches all of them.
        if (DatabaseUtils.queryNumEntries(database, table, TextUtils.join(" = ? AND ", columns) + " = ?", values) == 0) {
            insert(table, columns, values);
        }
    }

    /**
     * A column's text, "" for SQL NULL.
     */
    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws if the column was not in the query's projection, so callers
        // that fetch few columns may only read those.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    /**
     * Case-sensitive: "True" or "1" read as false.
     */
    private static boolean flag(Cursor cursor, String column) {
        return text(cursor, column).equals("true");
    }

    /**
     * Creates and migrates the schema from TABLES; SQLiteOpenHelper calls it from
     * getWritableDatabase in open().
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once per new database file, in TABLES order.
            for (Object[] table : TABLES) {
                // For locations this yields "CREATE TABLE locations (_id INTEGER PRIMARY KEY
                // AUTOINCREMENT, place_id TEXT, name TEXT, zip TEXT, is_gps TEXT)".
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0]
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (String column : (String[]) table[1]) {
                    // Every column is TEXT; numbers and flags are kept as strings and converted by
                    // the readers.
                    sql.append(", ").append(column).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (Object[] table : TABLES) {
                // Drops every listed table so onCreate can rebuild it; IF EXISTS lets this run
                // even when a table is absent.
                db.execSQL("DROP TABLE IF EXISTS " + table[0]);
            }
            // Rebuilds all tables empty, so an upgrade keeps no stored data.
            onCreate(db);
        }
    }
}
