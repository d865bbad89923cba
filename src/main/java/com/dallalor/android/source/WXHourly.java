/*
 * Holds one forecast hour as plain strings with a getter and a setter each; nothing here parses,
 * checks or converts a value. Fields start as "", so unset readings come back as "" rather than
 * null. Celsius variants are separate fields that the caller fills alongside the Fahrenheit ones.
 */
package com.dallalor.android.source;

/**
 * One hour of a location's forecast. A C suffix is the Celsius value.
 */
public class WXHourly {

    /**
     * Kept as text, with no date parsing or time-zone handling, so ordering hours by it needs the
     * caller to parse it.
     */
    private String valid_date_local = "";
    private String precip_chance = "";
    /**
     * temp and tempC are independent; setting one never updates the other.
     */
    private String temp = "";
    private String tempC = "";
    private String icon_code = "";
    private String sky_long = "";
    private String rh = "";
    /**
     * The mph in the name is not enforced; any string is stored, and there is no variant in
     * another unit.
     */
    private String wind_speed_mph = "";
    private String wind_dir = "";
    /**
     * Heat index, wind chill and dewpoint each keep a separate C value, and the two members of
     * each pair are never linked.
     */
    private String heat_index = "";
    private String heat_indexC = "";
    private String wind_chill = "";
    private String wind_chillC = "";
    private String cloud_coverage = "";
    private String dewpoint = "";
    private String dewpointC = "";
    private String uv_index = "";

    /**
     * Leaves every field at its "" default.
     */
    public WXHourly() {
    }

    public String get_valid_date_local() {
        return valid_date_local;
    }

    /**
     * Each setter stores its argument as is, null included, with no validation.
     */
    public void set_valid_date_local(String valid_date_local) {
        this.valid_date_local = valid_date_local;
    }

    public String get_precip_chance() {
        return precip_chance;
    }

    public void set_precip_chance(String precip_chance) {
        this.precip_chance = precip_chance;
    }

    public String get_temp() {
        return temp;
    }

    public void set_temp(String temp) {
        this.temp = temp;
    }

    public String get_tempC() {
        return tempC;
    }

    public void set_tempC(String tempC) {
        this.tempC = tempC;
    }

    public String get_icon_code() {
        return icon_code;
    }

    public void set_icon_code(String icon_code) {
        this.icon_code = icon_code;
    }

    public String get_sky_long() {
        return sky_long;
    }

    public void set_sky_long(String sky_long) {
        this.sky_long = sky_long;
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

    public String get_cloud_coverage() {
        return cloud_coverage;
    }

    public void set_cloud_coverage(String cloud_coverage) {
        this.cloud_coverage = cloud_coverage;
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

    public String get_uv_index() {
        return uv_index;
    }

    public void set_uv_index(String uv_index) {
        this.uv_index = uv_index;
    }
}
