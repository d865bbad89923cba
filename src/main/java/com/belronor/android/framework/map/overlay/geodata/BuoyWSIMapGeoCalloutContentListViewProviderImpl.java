/*
 * Supplies the list adapter and content layout for buoy geo callouts, plugging into the abstract
 * callout provider through createListAdapter and getGeoCalloutContentViewLayout. The nested
 * adapter turns each GeoOverlayItem into a buoy and fills a row with its name, an observation time
 * line and two text columns of readings. Temperatures, distances, speeds, heights and pressures
 * are formatted through StringsHelper, using the measurement unit settings taken from the settings
 * holder. A reading equal to "*" is shown as N/A. getView reuses recycled rows and hides the
 * separator under the last row.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.Buoy;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.ParserUtils;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class BuoyWSIMapGeoCalloutContentListViewProviderImpl extends AbstractWSIMapGeoCalloutContentListViewProviderImpl {

  @Override
  protected ListAdapter createListAdapter(Context context, WSIMapSettingsHolder settings,
                                          List<GeoOverlayItem> geoObjects) {
    // The row layout passed here is the same one getView inflates itself, so both paths produce
    // the same item view.
    return new BuoyGeoCalloutListAdapterImpl(context, R.layout.geo_callout_buoy_list_item,
                                             R.id.buoy_geocallout_content, geoObjects, settings);
  }

  @Override
  protected int getGeoCalloutContentViewLayout() {
    return R.layout.geo_callout_buoy_content_layout;
  }

  private static class BuoyGeoCalloutListAdapterImpl extends UnselectableArrayAdapter<GeoOverlayItem> {
    private static final String NA = "N/A";
    private static final String PERCENTS = "%";
    private static final String ASTERIX = "*";
    private static final String WHITESPACE = " ";
    private static final String WAVE_DOM_PERIOD_UNIT = "s";
    private static final String NEW_LINE = "\n";

    private final WSIMapMeasurementUnitsSettings mSettings;

    /**
     * Reads the measurement unit settings once at construction, so every row of this adapter uses
     * the units in effect when the adapter was created.
     */
    public BuoyGeoCalloutListAdapterImpl(Context context, int itemLayout, int textViewResourceId,
                                         List<GeoOverlayItem> items, WSIMapSettingsHolder settings) {
      super(context, itemLayout, textViewResourceId, items);
      mSettings = settings.getSettings(WSIMapMeasurementUnitsSettings.class);
    }

    /**
     * Reads the buoy through asBuoy and writes the header, the time line and both reading columns
     * of the given row.
     */
    void fillRow(View row, GeoOverlayItem object, Resources resources) {
      Buoy buoy = object.getGeoObject().asBuoy();
      TextView header = (TextView) row.findViewById(R.id.buoy_geo_callout_name);
      header.setText(buoy.getName());

      TextView time = (TextView) row.findViewById(R.id.buoy_geo_callout_date);
      // The time line shows the raw date string first. It then shows the date and time joined by a
      // space, parsed by the Date(String) constructor and reformatted with the pattern from
      // resources.
      final SimpleDateFormat dateFormat = new SimpleDateFormat();

      dateFormat.applyPattern(resources.getString(R.string.geo_callout_time_pattern));
      time.setText(getContext().getString(R.string.geo_callout_time)
          + WHITESPACE + buoy.getDate()
          + WHITESPACE + dateFormat.format(new Date(buoy.getDate() + WHITESPACE + buoy.getTime())));

      //first column
      final StringBuilder firstColBuilder = new StringBuilder();
      // Each line is label, space, value, newline. A value of "*" becomes N/A; any other value is
      // parsed with ParserUtils.floatValue, with 0f as the fallback argument, and formatted in the
      // user's units. Humidity is instead rounded and given a percent sign, so "64.6" gives 65%.
      firstColBuilder.append(resources.getString(R.string.geo_callout_buoy_air_temp)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getTemp()) ? NA : StringsHelper.applyTemperatureUnits(resources, ParserUtils.floatValue(buoy.getTemp(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_feels_like)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getFeelsLike()) ? NA : StringsHelper.applyTemperatureUnits(resources, ParserUtils.floatValue(buoy.getFeelsLike(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_dew_point)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getDewpt()) ? NA : StringsHelper.applyTemperatureUnits(resources, ParserUtils.floatValue(buoy.getDewpt(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_humidity)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getHumidity()) ? NA : Math.round(ParserUtils.floatValue(buoy.getHumidity(), 0f)) + PERCENTS).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_water_temp)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getWaterTemp()) ? NA : StringsHelper.applyTemperatureUnits(resources, ParserUtils.floatValue(buoy.getWaterTemp(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_visibility)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getVisibility()) ? NA : StringsHelper.applyDistanceUnitsForValue(resources, ParserUtils.floatValue(buoy
              .getVisibility(), 0f), false, mSettings)).append(NEW_LINE);

      final TextView firstCol = (TextView) row.findViewById(R.id.buoy_geo_callout_first_column);
      firstCol.setText(firstColBuilder.toString());

      //second column
      firstColBuilder.delete(0, firstColBuilder.length());
      final StringBuilder secondColBuilder = firstColBuilder;

      // Wave period is appended as the raw string plus "s" with no parsing, so "8" gives 8s. The
      // last line holds latitude and longitude, each cast to float and labelled with the N/S or
      // E/W direction strings. Unlike the first column, it ends with no trailing newline.
      secondColBuilder.append(resources.getString(R.string.geo_callout_buoy_wind)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getWindSpeed()) ? NA
              : StringsHelper.applySpeedUnitsForMpsValue(resources, ParserUtils.floatValue(buoy.getWindSpeed(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_gusts)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getGustSpeed()) ? NA
              : StringsHelper.applySpeedUnitsForMpsValue(resources, ParserUtils.floatValue(buoy.getGustSpeed(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_wave_height)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getWaveHt()) ? NA : StringsHelper.applyHeightUnitsForValue(resources, ParserUtils.floatValue(buoy.getWaveHt(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_dom_wave_period)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getWavePd()) ? NA : buoy.getWavePd() + WAVE_DOM_PERIOD_UNIT).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_pressure)).append(WHITESPACE)
          .append(ASTERIX.equals(buoy.getPressure()) ? NA
              : StringsHelper.applyPressureUnitsForValue(resources, ParserUtils.floatValue(buoy.getPressure(), 0f), mSettings)).append(NEW_LINE)
          .append(resources.getString(R.string.geo_callout_buoy_lat_long)).append(WHITESPACE)
          .append(StringsHelper.formatMapCoordinates(resources.getString(R.string.wind_direction_n),
              resources.getString(R.string.wind_direction_s),
              (float) buoy.getPosition().latitude)).append(WHITESPACE)
          .append(StringsHelper.formatMapCoordinates(resources.getString(R.string.wind_direction_e),
              resources.getString(R.string.wind_direction_w),
              (float) buoy.getPosition().longitude));

      final TextView secondCol = (TextView) row.findViewById(R.id.buoy_geo_callout_second_column);
      secondCol.setText(secondColBuilder.toString());
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      // A recycled view is reused as it is. Only when none is given is the item layout inflated,
      // and then without a parent.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.geo_callout_buoy_list_item, null);
      }

      // Every call refills all fields, so a recycled row never keeps text from the item it showed
      // before.
      fillRow(convertView, getItem(pos), getContext().getResources());

      // The separator is hidden only on the last row: with 3 buoys, rows 0 and 1 show it and row 2
      // does not.
      convertView.findViewById(R.id.geo_callout_list_separator).setVisibility(
          (pos == getCount() - 1) ? View.GONE : View.VISIBLE);
      return convertView;
    }

  }

}
