/*
 * Holds one set of current-condition readings as plain strings, with a getter and a setter per
 * field, and does no parsing, checking or unit conversion. Each field starts as "", so a getter
 * returns "" until its setter runs, and returns null only if null was set. Fahrenheit and Celsius
 * readings live in separate fields that the caller fills one by one.
 */
package com.dallalor.android.source;

/**
 * Current conditions of one location. A C suffix is the Celsius value.
 */
public class WXCurrents {

    /**
     * Every default is "" rather than null, so a field that was never filled can be shown or
     * concatenated without a null check.
     */
    private String location = "";
    private String icon_code = "";
    /**
     * temperature and temperatureC are independent: setting one leaves the other unchanged, so a
     * source that supplies only one scale leaves the other at "".
     */
    private String temperature = "";
    private String temperatureC = "";
    /**
     * The same independence holds for the feels_like, dewpoint, heat_index and wind_chill pairs;
     * no value is ever derived from its partner.
     */
    private String feels_like = "";
    private String feels_likeC = "";
    /**
     * wind_dir and wind_speed are held exactly as given; no unit is attached or checked here.
     */
    private String wind_dir = "";
    private String wind_speed = "";
    private String sky = "";
    private String dewpoint = "";
    private String dewpointC = "";
    private String heat_index = "";
    private String heat_indexC = "";
    private String wind_chill = "";
    private String wind_chillC = "";
    /**
     * Readings are text, so numeric use needs parsing by the caller, and an unfilled "" makes
     * Integer.parseInt or Double.parseDouble throw NumberFormatException.
     */
    private String rh = "";
    private String pressure = "";
    private String visibility = "";
    /**
     * The max and min have no C counterpart, so only one scale is kept for them, whichever the
     * caller stores.
     */
    private String twenty_four_hour_max = "";
    private String twenty_four_hour_min = "";

    /**
     * Leaves every field at its "" default; the setters fill the fields afterwards.
     */
    public WXCurrents() {
    }

    public String get_location() {
        return location;
    }

    /**
     * Each setter stores its argument as is, null included, with no trimming or validation.
     */
    public void set_location(String location) {
        this.location = location;
    }

    public String get_icon_code() {
        return icon_code;
    }

    public void set_icon_code(String icon_code) {
        this.icon_code = icon_code;
    }

    public String get_temperature() {
        return temperature;
    }

    public void set_temperature(String temperature) {
        this.temperature = temperature;
    }

    public String get_temperatureC() {
        return temperatureC;
    }

    public void set_temperatureC(String temperatureC) {
        this.temperatureC = temperatureC;
    }

    public String get_feels_like() {
        return feels_like;
    }

    public void set_feels_like(String feels_like) {
        this.feels_like = feels_like;
    }

    public String get_feels_likeC() {
        return feels_likeC;
    }

    public void set_feels_likeC(String feels_likeC) {
        this.feels_likeC = feels_likeC;
    }

    public String get_wind_dir() {
        return wind_dir;
    }

    public void set_wind_dir(String wind_dir) {
        this.wind_dir = wind_dir;
    }

    public String get_wind_speed() {
        return wind_speed;
    }

    public void set_wind_speed(String wind_speed) {
        this.wind_speed = wind_speed;
    }

    public String get_sky() {
        return sky;
    }

    public void set_sky(String sky) {
        this.sky = sky;
    }

    public String get_dewpoint() {
        return dewpoint;
    }

    public void set_dewpoint(String dewpoint) {
        this.dewpoint = dewpoint;
    }

    public String get_dewpointC() {
        return dewpointC;
    }

    public void set_dewpointC(String dewpointC) {
        this.dewpointC = dewpointC;
    }

    public String get_heat_index() {
        return heat_index;
    }

    public void set_heat_index(String heat_index) {
        this.heat_index = heat_index;
    }

    public String get_heat_indexC() {
        return heat_indexC;
    }

    public void set_heat_indexC(String heat_indexC) {
        this.heat_indexC = heat_indexC;
    }

    public String get_wind_chill() {
        return wind_chill;
    }

    public void set_wind_chill(String wind_chill) {
        this.wind_chill = wind_chill;
    }

    public String get_wind_chillC() {
        return wind_chillC;
    }

    public void set_wind_chillC(String wind_chillC) {
        this.wind_chillC = wind_chillC;
    }

    public String get_rh() {
        return rh;
    }

    public void set_rh(String rh) {
        this.rh = rh;
    }

    public String get_pressure() {
        return pressure;
    }

    public void set_pressure(String pressure) {
        this.pressure = pressure;
    }

    public String get_visibility() {
        return visibility;
    }

    public void set_visibility(String visibility) {
        this.visibility = visibility;
    }

    public String get_twenty_four_hour_max() {
        return twenty_four_hour_max;
    }

    public void set_twenty_four_hour_max(String twenty_four_hour_max) {
        this.twenty_four_hour_max = twenty_four_hour_max;
    }

    public String get_twenty_four_hour_min() {
        return twenty_four_hour_min;
    }

    public void set_twenty_four_hour_min(String twenty_four_hour_min) {
        this.twenty_four_hour_min = twenty_four_hour_min;
    }
}
