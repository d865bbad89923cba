/*
 * Turns an action string plus title, data, extra, container, ad zone and tracker values into an
 * Intent for the matching screen. Three entry points feed one private switch: a ButtonSetup, a
 * HomeButton (its tracker gains the button title as a path step) or loose values. Each case picks
 * the target activity and sets its own extras, and then shared extras are added to every built
 * intent. An action with no case yields null. The PWA headlines case also writes the static
 * WEBAPP_URL, which all instances share.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dallalor.android.source.PWA.PwaWebviewActivity;

import java.util.ArrayList;

/**
 * Intent creation class. Will create all of the needed extras and will handle
 * manual extras from calls. If you create/change or new intents make sure to
 * add the methods here.
 */
public class ActionHandler {
    /**
     * Shared by every ActionHandler. It holds the last URL built for action_pwa_headlines and is
     * overwritten each time that action is handled.
     */
    public static String WEBAPP_URL = "";

    /**
     * Used to build intents, read string resources and the "GDM" shared preferences, and query the
     * package manager for radar routing.
     */
    private Context context;

    public ActionHandler(Context context) {
        this.context = context;
    }

    /**
     * Passes the button's fields straight through. The container comes from the button's own
     * container value.
     */
    public Intent getAction(ButtonSetup button, String trackerString) {
        return getIntent(button.getAction(), button.getTitle(), button.getData(), button.getExtra(), button.getContainer(), button.getAdZone(), trackerString);
    }

    /**
     * The caller supplies the title, and the button's title fills the container slot. The tracker
     * is extended with a path step, so parent "Home" and button title "News" give "Home/News".
     */
    Intent getHomeAction(HomeButton buttonData, String title, String parentString) {
        return getIntent(buttonData.getAction(), title, buttonData.getData(), buttonData.getExtra(), buttonData.getTitle(), buttonData.getAdzone(), parentString + "/" + buttonData.getTitle());
    }

    /**
     * Public pass-through for callers that have raw values and no button object, such as the
     * fallback ad click in AdViewHelper.
     */
    public Intent getSingleIntent(String action, String title, String data, String extra, String container, String adZone, String trackerString) {
        return getIntent(action, title, data, extra, container, adZone, trackerString);
    }

    /**
     * Switches on the action string, so action must be non-null, because a Java switch on a null
     * String throws NullPointerException. Any action with no case returns null, and callers that
     * start the result need to allow for that.
     */
    private Intent getIntent(String action, String title, String data, String extra, String container, String adZone, String trackerString) {
        SharedPreferences prefs;
        Intent intent = null;

        switch (action) {
            case "action_headlines":
                intent = new Intent(context, ViewHeadlines.class);
                intent.putExtra("path", data);
                intent.putExtra("search", extra);
                break;
            case "action_pwa_headlines":
                // The station id comes from a string resource, so each app build carries its own.
                String siteID = context.getString(R.string.call_letters);
                SharedPreferences gdmPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
                String storyPath = "";
                String searchValue = "";

                //Set Device specific params
                String params = "&d=" + Build.DEVICE +
                        "&model=" + Uri.encode(Build.MODEL) +
                        "&p=android" +
                        "&osv=" + Build.VERSION.RELEASE +
                        "&appv=1.0" +
                        "&font=" + gdmPrefs.getString("font_size","normal");

                //Checking extra to see if we are looking up a story or search
                if(extra.contains("true")){
                    // extra is tested for "true" before "GDM sid", so "true" wins when both
                    // appear. extra must not be null. If neither matches, the plain headlines URL
                    // is used. In search mode data is sent both as placement and as the search
                    // term. Callers send its spaces as "+", which is kept.
                    searchValue = "&search=" + Uri.encode(data, "+");
                    // Search mode adds only the search term. It does not add the story path or the
                    // nativeBack flag.
                    params += searchValue;
                }
                else if(extra.contains("GDM sid")){
                    // Here data is encoded with no allowed characters, so a "/" becomes %2F. Data
                    // "news/local" gives "/story/news%2Flocal", while the placement parameter
                    // keeps "news/local" because it allows "/" and "+".
                    storyPath = "/story/" + Uri.encode(data);
                    // Only story mode asks the web page to hand back navigation to the native
                    // screen.
                    params += "&nativeBack=true";
                }

                //Formulate the URL
                WEBAPP_URL = "https://gtvapps.com/v1/headlines"+storyPath+"?station=" + siteID + "&placement=" + Uri.encode(data, "/+") + "&adzone=" + adZone + "&pagetitle=" + Uri.encode(title) + params;

                //Setup intent
                intent = new Intent(context, PwaWebviewActivity.class);
                // For example, extra "true" and data "storm+damage" put "placement=storm+damage"
                // and "&search=storm+damage" into this URL, after the device, OS, app version and
                // font parameters.
                intent.putExtra("path", WEBAPP_URL);
                // The raw extra is passed along as well, so the web view activity can tell search,
                // story and plain lists apart.
                intent.putExtra("search", extra);
                break;
            case "action_recipes":
                intent = new Intent(context, ViewRecipes.class);
                intent.putExtra("path", data);
                intent.putExtra("search", extra);
                break;
            case "action_image_gallery":
                intent = new Intent(context, WebViewActivity.class);
                // data and extra are joined into the relative URL unencoded, so callers must pass
                // values already safe for a query string.
                intent.putExtra("url", "/templates/App_Slide_Show?imgs=" + data + "&titles=" + extra);
                intent.putExtra("openExternal", "false");
                intent.putExtra("isImageGallery", "true");
                intent.putExtra("showFullScreen", "false");
                break;
            // Identical to action_image_gallery except that showFullScreen is "true".
            case "action_image_gallery_full":
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", "/templates/App_Slide_Show?imgs=" + data + "&titles=" + extra);
                intent.putExtra("openExternal", "false");
                intent.putExtra("isImageGallery", "true");
                intent.putExtra("showFullScreen", "true");
                break;
            // Uses data as the whole URL, with no template path, and marks the launch as coming
            // from a story.
            case "action_slide_show":
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", data);
                intent.putExtra("openExternal", "false");
                intent.putExtra("isImageGallery", "true");
                intent.putExtra("showFullScreen", "true");
                intent.putExtra("fromStory", "true");
                break;
            case "action_get_map":
                intent = new Intent(context, ViewMap.class);
                intent.putExtra("gaddress", data);
                intent.putExtra("snippet", extra);
                break;
            // Unlike most cases, data is the story id here and extra is the path.
            case "action_get_comments":
                intent = new Intent(context, ViewComments.class);
                intent.putExtra("sid", data);
                intent.putExtra("path", extra);
                break;
            case "action_video_gallery":
                intent = new Intent(context, ViewVideoPlaylistJW.class);
                intent.putExtra("playlist", data);
                break;
            // No case-specific extras are set. The player works only from the shared extras added
            // after the switch.
            case "action_vod_player":
                intent = new Intent(context, ViewVideoPlayer.class);
                break;
            case "action_external_video":
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", "/templates/App_External_Video?vidid=" + data);
                intent.putExtra("openExternal", "true");
                intent.putExtra("isExternalVideo", "true");
                break;
            // The stream is identified only by upload_id. The HD, SD and caption URLs are
            // deliberately empty strings and not left unset.
            case "action_live_stream":
                intent = new Intent(context, ViewVideoPlayer.class);
                intent.putExtra("video_title", "Livestream");
                intent.putExtra("is_livestream", "true");
                intent.putExtra("upload_id", data);
                intent.putExtra("video_url_hd", "");
                intent.putExtra("video_url_sd", "");
                intent.putExtra("caption_url", "");
                intent.putExtra("channelAffiliation", extra);
                break;
            // extra is passed through as openExternal, so callers choose whether the page opens
            // outside the app.
            case "action_get_url":
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", data);
                intent.putExtra("openExternal", extra);
                break;
            // All four weather actions build the same intent. ViewWeather can tell them apart only
            // by the "action" extra added after the switch.
            case "action_weather_currents_only":
                intent = new Intent(context, ViewWeather.class);
                intent.putExtra("zip", data);
                break;
            case "action_weather_currents":
                intent = new Intent(context, ViewWeather.class);
                intent.putExtra("zip", data);
                break;
            case "action_hourly_forecast":
                intent = new Intent(context, ViewWeather.class);
                intent.putExtra("zip", data);
                break;
            case "action_daily_forecast":
                intent = new Intent(context, ViewWeather.class);
                intent.putExtra("zip", data);
                break;
            case "action_weather_radar":
                // Either check is enough to route to the web radar: the device manufacturer is
                // "amazon", or the app came from the listed installer package.
                boolean isAmazonDev = Build.MANUFACTURER.equalsIgnoreCase("amazon");
                // The installer name may be null, for example for sideloaded installs, so the next
                // line checks for null before comparing.
                String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                boolean isFromAmazonAppShop = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");
                if(isAmazonDev || isFromAmazonAppShop) {
                    prefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
                    // The prefix is prepended to a relative template path. With the empty default,
                    // the URL stays relative.
                    String prefix = prefs.getString("domainPrefix","");
                    String zip = "";

                    // An empty data value falls back to saved locations. This fallback exists only
                    // in this branch, and the other radar path receives data unchanged.
                    if(data.equals("")){
                        ArrayList<String> locationNames = new ArrayList<>();
                        String locations = prefs.getString("locations","");
                        // Splits on a literal pipe, since the regex escapes it, and drops empty
                        // pieces. For "|30301 (GPS)|10001" the list is ["30301 (GPS)", "10001"],
                        // and the first entry is used.
                        String[] items = locations.split("\\|");
                        for(String s : items){
                            if(!s.equals("")){
                                locationNames.add(s);
                            }
                        }
                        // With no saved locations, default_zip_code is used. That can still be ""
                        // if it was never stored.
                        if(locationNames.size() < 1){
                            data = prefs.getString("default_zip_code","");
                        }
                        else{
                            data = locationNames.get(0); //Grabs the current location
                        }
                    }

                    // Removes every " (GPS)" marker, so "30301 (GPS)" becomes "30301" for the
                    // appzip parameter.
                    if(data.contains(" (GPS)")){
                        zip = data.replace(" (GPS)","");
                    }
                    else{
                        zip = data;
                    }

                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", prefix + "/templates/fullscreenInteractiveRadar?appzip=" + zip);
                    intent.putExtra("openExternal", "false");
                }
                else{
                    // The native radar screen gets data exactly as passed in, including an empty
                    // value or a " (GPS)" suffix.
                    intent = new Intent(context, ViewAnimatedRadar.class);
                    intent.putExtra("zip", data);
                }
                break;
            case "action_community_today":
                intent = new Intent(context, ViewCommunityToday.class);
                intent.putExtra("path", data);
                break;
            case "action_community_calendar":
                intent = new Intent(context, ViewCalendar.class);
                intent.putExtra("path", data);
                break;
            case "action_sports_list":
                intent = new Intent(context, ViewSports.class);
                intent.putExtra("scoretype", data);
                break;
            case "action_ugc_form":
                intent = new Intent(context, ViewUGCForm.class);
                intent.putExtra("data", data);
                intent.putExtra("type", extra);
                break;
            case "action_show_settings":
                intent = new Intent(context, SettingsActivity.class);
                break;
            case "action_edit_locations":
                intent = new Intent(context, ViewEditLocations.class);
                break;
        }

        // Shared extras are added after the case-specific ones, so any matching key set in a case
        // would be replaced here. They are skipped when no case matched.
        if (intent != null) {
            intent.putExtra("title", title);
            intent.putExtra("action", action);
            intent.putExtra("container", container);
            intent.putExtra("adzone", adZone);
			intent.putExtra("trackerString", trackerString);
        }

        // Null when the action was not recognised.
        return intent;
    }

}
