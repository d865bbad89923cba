/*
 * Holds one forecast day as plain strings, each with a getter and a setter; no value is parsed,
 * checked or converted. Fields start as "", so an unfilled field reads as "" and never as null
 * unless null was set. Celsius variants sit beside their Fahrenheit fields and are filled
 * separately by whoever builds the object.
 */
package com.dallalor.android.source;

/**
 * One day of a location's forecast. A C suffix is the Celsius value.
 */
public class WXDaily {

    /**
     * Free text; no date is derived from it or checked against it.
     */
    private String day_name = "";
    /**
     * Stored verbatim; no percent sign is added or stripped here.
     */
    private String precip_chance = "";
    /**
     * temp_high and temp_highC, like temp_low and temp_lowC, are independent: setting one never
     * updates the other, so a caller must set both for either scale to show.
     */
    private String temp_high = "";
    private String temp_highC = "";
    private String temp_low = "";
    private String temp_lowC = "";
    private String icon_code = "";
    /**
     * The day and night phrases also have C variants, held as separate strings and never derived
     * from each other, so each version has to be set on its own.
     */
    private String phrase_day = "";
    private String phrase_dayC = "";
    private String phrase_night = "";
    private String phrase_nightC = "";
    /**
     * short_phrase has no C variant, so only one version is kept.
     */
    private String short_phrase = "";
    /**
     * Sunrise, sunset, moonrise and moonset are strings that nothing here parses, so their format
     * is whatever the setter received.
     */
    private String sunrise = "";
    private String sunset = "";
    private String moonrise = "";
    private String moonset = "";
    /**
     * moon_phase and moon_phase_text are stored independently; setting one does not change the
     * other.
     */
    private String moon_phase = "";
    private String moon_phase_text = "";
    /**
     * uv_index and uv_description are likewise unlinked, so they can disagree if a caller sets
     * only one.
     */
    private String uv_index = "";
    private String uv_description = "";
    private String rh = "";
    /**
     * The mph in the name is not enforced: the setter stores whatever string it receives, and
     * there is no variant in another unit.
     */
    private String wind_speed_mph = "";
    private String wind_dir = "";
    private String cloud_coverage = "";

    /**
     * Leaves every field at its "" default until the setters run.
     */
    public WXDaily() {
    }

    public String get_day_name() {
        return day_name;
    }

    /**
     * Each setter stores its argument unchanged, null included, replacing the "" default.
     */
    public void set_day_name(String day_name) {
        this.day_name = day_name;
    }

    public String get_precip_chance() {
        return precip_chance;
    }

    public void set_precip_chance(String precip_chance) {
        this.precip_chance = precip_chance;
    }

    public String get_temp_high() {
        return temp_high;
    }

    public void set_temp_high(String temp_high) {
        this.temp_high = temp_high;
    }

    public String get_temp_highC() {
        return temp_highC;
    }

    public void set_temp_highC(String temp_highC) {
        this.temp_highC = temp_highC;
    }

    public String get_temp_low() {
        return temp_low;
    }

    public void set_temp_low(String temp_low) {
        this.temp_low = temp_low;
    }

    public String get_temp_lowC() {
        return temp_lowC;
    }

    public void set_temp_lowC(String temp_lowC) {
        this.temp_lowC = temp_lowC;
    }

    public String get_icon_code() {
        return icon_code;
    }

    public void set_icon_code(String icon_code) {
        this.icon_code = icon_code;
    }

    public String get_phrase_day() {
        return phrase_day;
    }

    public void set_phrase_day(String phrase_day) {
        this.phrase_day = phrase_day;
    }

    public String get_phrase_dayC() {
        return phrase_dayC;
    }

    public void set_phrase_dayC(String phrase_dayC) {
        this.phrase_dayC = phrase_dayC;
    }

    public String get_phrase_night() {
        return phrase_night;
    }

    public void set_phrase_night(String phrase_night) {
        this.phrase_night = phrase_night;
    }

    public String get_phrase_nightC() {
        return phrase_nightC;
    }

    public void set_phrase_nightC(String phrase_nightC) {
        this.phrase_nightC = phrase_nightC;
    }

    public String get_short_phrase() {
        return short_phrase;
    }

    public void set_short_phrase(String short_phrase) {
        this.short_phrase = short_phrase;
    }

    public String get_sunrise() {
        return sunrise;
    }

    public void set_sunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    public String get_sunset() {
        return sunset;
    }

    public void set_sunset(String sunset) {
        this.sunset = sunset;
    }

    public String get_moonrise() {
        return moonrise;
    }

    public void set_moonrise(String moonrise) {
        this.moonrise = moonrise;
    }

    public String get_moonset() {
        return moonset;
    }

    public void set_moonset(String moonset) {
        this.moonset = moonset;
    }

    public String get_moon_phase() {
        return moon_phase;
    }

    public void set_moon_phase(String moon_phase) {
        this.moon_phase = moon_phase;
    }

    public String get_moon_phase_text() {
        return moon_phase_text;
    }

    public void set_moon_phase_text(String moon_phase_text) {
        this.moon_phase_text = moon_phase_text;
    }

    public String get_uv_index() {
        return uv_index;
    }

    public void set_uv_index(String uv_index) {
        this.uv_index = uv_index;
    }

    public String get_uv_description() {
        return uv_description;
    }

    public void set_uv_description(String uv_description) {
        this.uv_description = uv_description;
    }

    public String get_rh() {
        return rh;
    }

    public void set_rh(String rh) {
        this.rh = rh;
    }

    public String get_wind_speed_mph() {
        return wind_speed_mph;
    }

    public void set_wind_speed_mph(String wind_speed_mph) {
        this.wind_speed_mph = wind_speed_mph;
    }

    public String get_wind_dir() {
        return wind_dir;
    }

    public void set_wind_dir(String wind_dir) {
        this.wind_dir = wind_dir;
    }

    public String get_cloud_coverage() {
        return cloud_coverage;
    }

    public void set_cloud_coverage(String cloud_coverage) {
        this.cloud_coverage = cloud_coverage;
    }
}
