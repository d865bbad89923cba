/*
 * Exercises the map SDK's geo-data code under Robolectric, drawing into real bitmaps and reading
 * back views and the canvas shadow's history. Storm-cell and buoy callouts are built by the shared
 * callout helper through GeoDataType's provider, and imperial settings mean every reading is
 * checked in imperial units. The front test runs a two-point polyline through a tokenized drawer
 * with a projection that maps longitude and latitude straight to pixels, then draws again with
 * cancellation set. The last test builds a WSIMapView with two different keys and checks, for
 * each, the chosen config, what is drawn and what a tap produces.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.WSIMapView;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map SDK's geo data: storm-cell and buoy callouts, a weather front's tokens, and the map
 * stand-in's licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSdkTest {

    /**
     * The Robolectric application, used to inflate callouts and read resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * IMPERIAL units are why the expected strings use °F, mph, mi, ft and inHg.
     */
    private final WSIMapSettingsHolder settings = new WSIMapSettingsHolder(WSIMapMeasurementUnitsSettings.IMPERIAL);
    /**
     * A fixed time; the test formats it with "h:mm a" itself, so the assertion does not depend on
     * the zone the tests run in.
     */
    private final Date validTime = new Date(1591024500000L);

    /**
     * Builds a cell at a fixed position from an icon code and a speed in m/s; every other argument
     * is fixed, so the tests differ only in those two values.
     */
    private EWSDStormCellImpl stormCell(int icon, float speedMps) {
        return new EWSDStormCellImpl(new LatLng(35.2, -97.4), GeoDataType.EWSD_STORM_CELLS, "cell", validTime,
                speedMps, 90, 0, 20, icon, 0);
    }

    /**
     * Builds the content view through the type's provider for a one-item list, the given details,
     * an empty Bundle and a null last argument, and returns the root view.
     */
    private View callout(GeoDataType type, GeoOverlayItem item, Object details) {
        return type.createCalloutContentViewProvider()
                .createContentView(context, settings, Collections.singletonList(item), details, new Bundle(), null).getView();
    }

    /**
     * The cast means an id that is not a TextView fails the test with ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void stormCellCalloutShowsNameTimeMovementAndFourDetailPages() {
        // Values 1..29, so details[i] = i + 1 and each shown number names its index: 7.0 is
        // details[6].
        float[] details = new float[29];
        for (int i = 0; i < details.length; i++) {
            details[i] = i + 1;
        }
        View callout = callout(GeoDataType.EWSD_STORM_CELLS, stormCell(3, 10).getOverlayItem(), new EWSDStormCellDetails(details));

        assertEquals("Mesocyclone", text(callout, R.id.geo_callout_ewsd_storm_cell_content_legend_title));
        assertEquals(new SimpleDateFormat("h:mm a").format(validTime),
                text(callout, R.id.geo_callout_ewsd_storm_cell_content_legend_time_value));
        // 10 m/s × 2.237 ≈ 22.4 mph, shown as 22.
        assertEquals("E 22 mph", text(callout, R.id.geo_callout_ewsd_storm_cell_content_legend_movement_value));

        ViewPager pager = callout.findViewById(R.id.geo_callout_content_pager);
        // With details present there are four pages; the calm case below, without details, has
        // one.
        assertEquals(4, pager.getAdapter().getCount());
        ViewGroup sliders = (ViewGroup) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals(6, sliders.getChildCount());
        // The first slider's progress is 1, which is details[0].
        assertEquals(1, ((SeekBar) sliders.getChildAt(0).findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_seek_bar)).getProgress());
        ViewGroup values = (ViewGroup) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(8, values.getChildCount());
        View cape = values.getChildAt(0);
        // The first value row shows details[6] = 7, the value that follows the six slider values,
        // with one decimal.
        assertEquals("7.0 J/kg", text(cape, R.id.geo_callout_ewsd_storm_cell_content_view_list_item_description));

        View help = cape.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_container);
        // The help button toggles the help container: the first click shows it and the second
        // hides it again.
        cape.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_button).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        cape.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_button).performClick();
        assertEquals(View.GONE, help.getVisibility());

        // Zero speed and null details give an empty movement text and a single page.
        View calm = callout(GeoDataType.EWSD_STORM_CELLS, stormCell(0, 0).getOverlayItem(), null);
        assertEquals("", text(calm, R.id.geo_callout_ewsd_storm_cell_content_legend_movement_value));
        assertEquals(1, ((ViewPager) calm.findViewById(R.id.geo_callout_content_pager)).getAdapter().getCount());

        // Icon 9 gives no drawable on the legend icon.
        View unknown = callout(GeoDataType.EWSD_STORM_CELLS, stormCell(9, 0).getOverlayItem(), null);
        assertNull(((ImageView) unknown.findViewById(R.id.geo_callout_ewsd_storm_cell_content_legend_icon)).getDrawable());
    }

    @Test
    public void buoyCalloutRowShowsReadingsAndNAForMissingOnes() {
        // Readings are keyed by Buoy method name, so the proxy can answer each getter by lookup.
        final Map<String, Object> readings = new HashMap<>();
        // "*" marks a missing reading, which the row shows as N/A.
        String[] pairs = {"getName", "Buoy 42001", "getDate", "06/01/2020", "getTime", "15:15", "getTemp", "25",
                "getFeelsLike", "*", "getDewpt", "21", "getHumidity", "67.6", "getWaterTemp", "*", "getVisibility", "16.1",
                "getWindSpeed", "5", "getGustSpeed", "*", "getWaveHt", "1.5", "getWavePd", "7", "getPressure", "1013"};
        for (int i = 0; i < pairs.length; i += 2) {
            readings.put(pairs[i], pairs[i + 1]);
        }
        // The position is a LatLng rather than a string, so it is added after the string pairs.
        readings.put("getPosition", new LatLng(25.9, -89.7));
        // The proxy answers asBuoy with itself and every other call from the map; a method with no
        // entry gets null.
        final Buoy buoy = (Buoy) Proxy.newProxyInstance(Buoy.class.getClassLoader(), new Class<?>[]{Buoy.class},
                (proxy, method, args) -> method.getName().equals("asBuoy") ? proxy : readings.get(method.getName()));
        GeoOverlayItem item = new GeoOverlayItem() {
            @Override
            public GeoObject getGeoObject() {
                return buoy;
            }

            @Override
            protected GeoOverlayItemDrawer getDrawer() {
                return null;
            }
        };

        // The BUOYS callout root is a ListView; row 0 is built by its adapter.
        ListView list = (ListView) callout(GeoDataType.BUOYS, item, null);
        View row = list.getAdapter().getView(0, null, list);

        assertEquals("Buoy 42001", text(row, R.id.buoy_geo_callout_name));
        // "15:15" is shown as 3:15 PM.
        assertEquals("Time: 06/01/2020 3:15 PM", text(row, R.id.buoy_geo_callout_date));
        // 25 °C gives 77 °F and 21 gives 69.8, shown as 70; 67.6 rounds to 68%, and 16.1 / 1.609 ≈
        // 10.0 mi.
        assertEquals("Air Temp: 77°F\nFeels Like: N/A\nDew Point: 70°F\nHumidity: 68%\nWater Temp: N/A\nVisibility: 10.0 mi\n",
                text(row, R.id.buoy_geo_callout_first_column));
        // 5 m/s gives 11 mph, 1.5 m gives 4.9 ft and 1013 gives 29.91 inHg; -89.7 is printed as
        // 89.70W.
        assertEquals("Wind: 11 mph\nGusts: N/A\nWave Height: 4.9 ft\nDominant Wave Period: 7s\nPressure: 29.91 inHg\n"
                + "Lat/Long: 25.90N 89.70W", text(row, R.id.buoy_geo_callout_second_column));
        // The separator is hidden for this single row.
        assertEquals(View.GONE, row.findViewById(R.id.geo_callout_list_separator).getVisibility());
    }

    @Test
    public void frontDrawerDrawsEachTokenWithItsShapeUntilCanceled() {
        // A token length of 25 and an additional geometry segment of 10, both in unscaled pixels.
        final WeatherFrontType type = new WeatherFrontType() {
            @Override
            public double getLineTokenEtalonLength() {
                return 25;
            }

            @Override
            public double getLineTokenAdditionalGeometrySegmentLength() {
                return 10;
            }
        };
        // The proxy returns the type for getType and itself for any other method.
        final WeatherFront front = (WeatherFront) Proxy.newProxyInstance(WeatherFront.class.getClassLoader(),
                new Class<?>[]{WeatherFront.class}, (proxy, method, args) -> method.getName().equals("getType") ? type : proxy);
        // A drawer whose token processor adds a triangle to each token through
        // addTriangleAdditionalGeometry.
        final AbstractTokenizedWeatherFrontGeoOverlayItemDrawer drawer = new AbstractTokenizedWeatherFrontGeoOverlayItemDrawer() {
            @Override
            protected AbstractTokenProcessor getPolylineTokenProcessorInstance() {
                return new AbstractTokenProcessor() {
                    @Override
                    protected void addAdditionalGeometry(int tokenIndex, List<PointF> tokenLinePoints, PointF tokenLineLastPoint,
                                                         PointF tokenLinePreLastPoint, PointF tokenPreLastPoint,
                                                         float etalonTokenLength, Path linePath) {
                        addTriangleAdditionalGeometry(linePath, tokenLinePoints, tokenPreLastPoint);
                    }
                };
            }
        };
        // Two points 100 apart along latitude 50, drawn blue with no path effect and a width of 2.
        PolylineGeoOverlayItem line = new PolylineGeoOverlayItem() {
            @Override
            public List<LatLng> getPoints() {
                return Arrays.asList(new LatLng(50, 0), new LatLng(50, 100));
            }

            @Override
            public int getLineColor(Context context) {
                return Color.BLUE;
            }

            @Override
            public PathEffect getLineEffect() {
                return null;
            }

            @Override
            public float getLineWidth(Resources resources) {
                return 2;
            }

            @Override
            public GeoObject getGeoObject() {
                return front;
            }

            @Override
            protected GeoOverlayItemDrawer getDrawer() {
                return drawer;
            }
        };
        // An array, so the lambda can read a flag that the test changes later.
        final boolean[] canceled = {false};
        // A 200×200 bitmap holds the scaled line, whose x reaches 150 at y 75.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);

        // bitmap pixel (x, y) = (longitude, latitude), drawn 1.5 times as large
        line.draw(0, p -> new PointF((float) p.longitude, (float) p.latitude), () -> canceled[0], canvas, 1.5, settings, context);

        assertEquals(8, drawn.getPathPaintHistoryCount());   // four 25 px tokens, each a line and a triangle
        Paint linePaint = drawn.getDrawnPathPaint(0);
        assertEquals(Paint.Style.STROKE, linePaint.getStyle());
        // Width 2 × scale 1.5 = 3.
        assertEquals(3, linePaint.getStrokeWidth(), 0);
        assertEquals(Color.BLUE, linePaint.getColor());
        // The second recorded path, the triangle, is filled rather than stroked.
        assertEquals(Paint.Style.FILL, drawn.getDrawnPathPaint(1).getStyle());
        // the first triangle stands on x 15..25 of the line, its tip 5 px above x 20
        assertEquals(Arrays.asList(new ShadowPath.Point(22.5f, 75, ShadowPath.Point.Type.MOVE_TO),
                        new ShadowPath.Point(37.5f, 75, ShadowPath.Point.Type.LINE_TO),
                        new ShadowPath.Point(30, 67.5f, ShadowPath.Point.Type.LINE_TO),
                        new ShadowPath.Point(22.5f, 75, ShadowPath.Point.Type.LINE_TO)),
                shadowOf(drawn.getDrawnPath(1)).getPoints());

        canceled[0] = true;
        // History is reset so the eight earlier paths do not count.
        drawn.resetCanvasHistory();
        line.draw(0, p -> new PointF((float) p.longitude, (float) p.latitude), () -> canceled[0], canvas, 1.5, settings, context);
        // With cancellation reporting true, the same draw records no paths at all.
        assertEquals(0, drawn.getPathPaintHistoryCount());
    }

    @Test
    public void unknownKeyGivesUndefinedConfigAndNoLayer() {
        // Runs identical checks for the app's licence key resource and for an arbitrary key.
        for (String key : new String[]{context.getString(com.dallalor.android.source.R.string.map_sdk_license_key), "unknown-key"}) {
            WSIMapView map = new WSIMapView(context, key, "member", "map");
            EWSDStormCellImpl cell = stormCell(4, 10);
            // Centred on the cell, so the tap at 200,200 lands on its position.
            map.setMapCenter(cell.getPosition());
            map.setGeoOverlayItems(Collections.singletonList(cell.getOverlayItem()));
            // Gives the view its 400×400 size before it is drawn.
            map.layout(0, 0, 400, 400);
            Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
            map.draw(canvas);
            // A down and an up at the same point, 10 ms apart, make a tap at the centre.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 200, 0));

            assertEquals("undefined_sdk_map_config.xml", map.getMapConfigFileName());
            assertEquals(1, ((ShadowLegacyCanvas) shadowOf(canvas)).getCirclePaintHistoryCount());   // the map's centre, no storm cell
            assertEquals(0, map.getChildCount());   // no callout
        }
    }
}
