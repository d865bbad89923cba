/*
 * Answers Geocoder name lookups in tests with the places the test server serves. On each call it
 * reads the "zips" object of stubs/data/weather.json from the working directory. It returns one US
 * Address for each zip key found anywhere in the queried name, with that zip and the entry's lat
 * and lon.
 */
package com.dallalor.android.source;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Tests only: Robolectric's Geocoder answers no name lookup (it waits 15 s and fails). This one
 * finds the places the server stand-in serves (stubs/data/weather.json) by a zip in the name.
 */
@Implements(Geocoder.class)
public class ServedPlacesGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
        List<Address> found = new ArrayList<>();
        try {
            // The file is read again on every lookup, relative to the working directory, so a
            // missing file fails with the IOException from Files.readAllBytes.
            JSONObject zips = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", "weather.json")))).getJSONObject("zips");
            // The loop stops once maxResults addresses are collected, and with maxResults 0 it
            // returns an empty list. Keys come in JSONObject's iteration order, so under a small
            // limit which zips are returned depends on that order.
            for (Iterator<String> keys = zips.keys(); keys.hasNext() && found.size() < maxResults; ) {
                String zip = keys.next();
                // This is a substring test: "Macon, GA 31201" matches key "31201", and a name
                // holding two keys yields two addresses.
                if (name.contains(zip)) {
                    Address address = new Address(Locale.US);
                    address.setPostalCode(zip);
                    // In the JSON, lat and lon are strings parsed here; a non-numeric value throws
                    // NumberFormatException, which is not wrapped below.
                    address.setLatitude(Double.parseDouble(zips.getJSONObject(zip).getString("lat")));
                    address.setLongitude(Double.parseDouble(zips.getJSONObject(zip).getString("lon")));
                    found.add(address);
                }
            }
        } catch (JSONException e) {
            // JSON errors, such as a missing zips, lat or lon, reach the caller as the checked
            // IOException that Geocoder lookups already declare.
            throw new IOException(e);
        }
        return found;
    }
}
