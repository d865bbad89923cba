/*
 * Builds the map callout content for one storm cell: a legend header filled from the first overlay
 * item's storm cell, and a ViewPager adapter picked by the type of the details object. With storm
 * cell details, the adapter shows four pages of rows. The first page has six index sliders on a 0
 * to 10 scale and the other three have numeric readings with units. Each row has a help button
 * that flips its help text and arrow, and without details a single fixed page is shown instead.
 * The detail adapter is also the pager's page change listener, so switching pages collapses any
 * open help. Each row's visibility toggle is taken from a static pool, kept in a map keyed by the
 * row's help button, and handed back when its page is destroyed.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCell;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetails;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.MarkerGeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.DateTimeHelper;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;
import com.belronor.android.framework.utils.widget.ControllableSeekBarWithBadge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specializes the base callout provider through four overrides: the content layout id, the
 * adapter, the page change listener and the content preparation step, which fills the legend
 * before handing over to the superclass.
 */
class EWSDWSIMapGeoCalloutContentPagerViewProviderImpl extends WSIMapGeoCalloutContentPagerViewProviderImpl {

    /**
     * Fetches the inflater from the context's system services. Every inflation in this class goes
     * through it with a null parent, so the inflated root's XML layout parameters are not applied;
     * populatePage sets row sizes explicitly when adding rows.
     */
    private static LayoutInflater getLayoutInflater(final Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds the movement text as a compass direction, a space, then a speed string, using the
     * map's measurement unit settings for both parts. The casts cut direction and speed to int, so
     * a speed of 12.9 is passed as 12 and an azimuth of 359.7 as 359.
     */
    private static String getStormMovementStr(final WSIMapSettingsHolder settingsHolder,
                                              final Resources res,
                                              final EWSDStormCell stormCell) {
        // Only a positive speed produces text; a speed of zero or below falls through to null, and
        // that null is what the legend's movement view receives.
        if (stormCell.getSpeed() > 0.0f) {
            return StringsHelper.getStrDirectionFromAzimuth(res,
                                                            (int) stormCell.getDirection(),
                                                            settingsHolder.getSettings(WSIMapMeasurementUnitsSettings.class))
                + " "
                + StringsHelper.getSpeedString(res,
                                               (int) stormCell.getSpeed(),
                                               true,
                                               settingsHolder.getSettings(WSIMapMeasurementUnitsSettings.class));
        }
        return null;
    }

    /**
     * Maps the cell's icon code to a title string: codes 0 through 5 each pick one string resource
     * (for example, 3 gives the mesocyclone title). Any other code yields an empty string instead
     * of a lookup with an invalid id.
     */
    private static String getStormName(final Resources res,
                                       final EWSDStormCell stormCell) {
        int resId;
        switch (stormCell.getIcon()) {
            case 0:
                resId = R.string.geo_callout_storm_strong;
                break;
            case 1:
                resId = R.string.geo_callout_storm_hail;
                break;
            case 2:
                resId = R.string.geo_callout_storm_severe_hail;
                break;
            case 3:
                resId = R.string.geo_callout_storm_mesocyclone;
                break;
            case 4:
                resId = R.string.geo_callout_storm_tornadic_signature;
                break;
            case 5:
                resId = R.string.geo_callout_storm_tornadic_debris;
                break;
            default:
                // -1 marks an unknown code so the return below can skip the resource lookup.
                resId = -1;
        }
        return (-1 == resId) ? "" : res.getString(resId);
    }

    /**
     * Formats the cell's valid time. The format is created from the date pattern resource, then
     * applyPattern replaces that pattern entirely with whichever of the two time pattern resources
     * DateTimeHelper.chooseFormat returns for this context, so the time pattern is the one
     * format() uses.
     */
    private static String getStormTimeStr(final Context context,
                                          final EWSDStormCell stormCell) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.geo_callout_date_pattern));
        dateFormat.applyPattern(DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern,
                                                            R.string.geo_callout_time_pattern_h24,
                                                            context));
        return dateFormat.format(stormCell.getValidTime());
    }

    /**
     * Fills the legend header from the first overlay item only, so the list must hold at least one
     * item. That item is taken as a marker whose geo object is a storm cell, and any further items
     * are ignored here. Icon, storm name, valid time and movement text go into four views found by
     * id in the content view.
     */
    private void initGeoCalloutLegendView(final View contentView,
                                          final WSIMapSettingsHolder settingsHolder,
                                          final List<GeoOverlayItem> geoOverlayItems) {
        final Context context = contentView.getContext();
        final Resources res = context.getResources();
        final MarkerGeoOverlayItem geoOverlayItem = geoOverlayItems.get(0).asMarkerGeoOverlayItem();
        final EWSDStormCell stormCell = geoOverlayItem.getGeoObject().asEWSDStormCell();
        ((ImageView) contentView.findViewById(R.id.geo_callout_ewsd_storm_cell_content_legend_icon)).setImageDrawable(geoOverlayItem.getDrawable(context));
        ((TextView) contentView.findViewById(R.id.geo_callout_ewsd_storm_cell_content_legend_title)).setText(getStormName(res, stormCell));
        ((TextView) contentView.findViewById(R.id.geo_callout_ewsd_storm_cell_content_legend_time_value)).setText(getStormTimeStr(context, stormCell));
        ((TextView) contentView.findViewById(R.id.geo_callout_ewsd_storm_cell_content_legend_movement_value)).setText(getStormMovementStr(settingsHolder,
                                                                                                                                           res,
                                                                                                                                           stormCell));
    }

    /**
     * Returns the adapter itself when it implements the listener interface, which only the detail
     * adapter does here; for the single-page no-details adapter this returns null.
     */
    @Override
    protected ViewPager.OnPageChangeListener createOnPageChangeListener(final PagerAdapter pageAdapter) {
        ViewPager.OnPageChangeListener pageChangeListener = null;
        if (pageAdapter instanceof ViewPager.OnPageChangeListener) {
            pageChangeListener = (ViewPager.OnPageChangeListener) pageAdapter;
        }
        return pageChangeListener;
    }

    /**
     * The details object decides the adapter: an EWSDStormCellDetails instance gets the four-page
     * detail adapter built from it, while null or any other type gets the one-page no-details
     * adapter. The context, settings and overlay items are not read here.
     */
    @Override
    protected PagerAdapter createPageAdapter(Context context,
                                             WSIMapSettingsHolder settingsHolder,
                                             List<GeoOverlayItem> geoOverlayItems,
                                             final Object details) {
        if (details instanceof EWSDStormCellDetails) {
            return new EWSDGeoCalloutPagerAdapterImpl((EWSDStormCellDetails) details);
        }
        return new EWSDGeoCalloutNoDetailsPagerAdapterImpl();
    }

    @Override
    protected int getGeoCalloutContentViewLayout() {
        return R.layout.geo_callout_ewsd_storm_cell_content_layout;
    }

    @Override
    protected WSIMapGeoCalloutContentView prepareContentView(View contentView,
                                                             WSIMapSettingsHolder settingsHolder,
                                                             List<GeoOverlayItem> geoOverlayItems,
                                                             Object details,
                                                             Bundle calloutLocalInfo,
                                                             WSIMapController wsiMapController) {
        // The legend is filled before the superclass call, so it is already in place when the base
        // class does its own preparation and returns the content view.
        initGeoCalloutLegendView(contentView, settingsHolder, geoOverlayItems);
        return super.prepareContentView(contentView, settingsHolder, geoOverlayItems, details, calloutLocalInfo, wsiMapController);
    }

    /**
     * Base for one row of a detail page. It keeps the title and help text resource ids that
     * instantiateView puts into every row, while subclasses name the row layout and fill the value
     * widgets. Every subclass layout therefore has to contain the title, help text, help button,
     * help arrow and help container ids that instantiateView looks up.
     */
    private static abstract class EWSDCalloutListItem {
        private final int mTitleResId;
        private final int mHelpInfoTextResId;

        EWSDCalloutListItem(final int titleResId,
                            final int helpInfoTextResId) {
            mTitleResId = titleResId;
            mHelpInfoTextResId = helpInfoTextResId;
        }

        int getHelpInfoTextResId() {
            return mHelpInfoTextResId;
        }

        /**
         * Layout that instantiateView inflates for this row.
         */
        abstract int getItemLayout();

        int getTitleResId() {
            return mTitleResId;
        }

        /**
         * Called by instantiateView last, after the shared title and help views are set up, with
         * the row just inflated from getItemLayout.
         */
        abstract void initItemViewDetails(final View itemView);
    }

    /**
     * Row that shows a value on a seek bar, with the rounded value as badge text and both bounds
     * as text labels.
     */
    private static class EWSDCalloutListItemWithSlider extends EWSDCalloutListItem {
        /**
         * Upper bound; it becomes the seek bar maximum and the end label text.
         */
        private final int mSliderEndValue;
        /**
         * Lower bound; used only as the start label text.
         */
        private final int mSliderStartValue;
        /**
         * Raw value from the details, rounded before it reaches any widget.
         */
        private final float mSliderValue;

        private EWSDCalloutListItemWithSlider(final int titleResId,
                                              final int helpInfoTextResId,
                                              final int sliderStartValue,
                                              final int sliderEndValue,
                                              final float sliderValue) {
            super(titleResId, helpInfoTextResId);
            mSliderStartValue = sliderStartValue;
            mSliderEndValue = sliderEndValue;
            mSliderValue = sliderValue;
        }

        /**
         * Picks the thumb drawable by value band: 0 to 2 green, 3 and 4 yellow, 5 to 7 orange.
         * Everything else is red, which covers 8 to 10 and also any negative value.
         */
        private Drawable getThumbIcon(final Context context,
                                      final int sliderValue) {
            int iconResId;
            switch (sliderValue) {
                case 0: // no break, 0,1,2
                case 1:
                case 2:
                    iconResId = R.drawable.stormcast_triangle_green;
                    break;
                case 3: // no break, 3,4
                case 4:
                    iconResId = R.drawable.stormcast_triangle_yellow;
                    break;
                case 5: // no break, 5,6,7
                case 6:
                case 7:
                    iconResId = R.drawable.stormcast_triangle_orange;
                    break;
                default:
                    iconResId = R.drawable.stormcast_triangle_red;
            }
            return ContextCompat.getDrawable(context, iconResId);
        }

        @Override
        public int getItemLayout() {
            return R.layout.geo_callout_ewsd_storm_cell_list_item_seek_bar_layout;
        }

        @Override
        public void initItemViewDetails(final View itemView) {
            final ControllableSeekBarWithBadge seekBar = (ControllableSeekBarWithBadge) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_seek_bar);
            // Only the maximum comes from the bounds; the start value is not given to the seek bar
            // and appears only as the start label.
            seekBar.setMax(mSliderEndValue);

            // Math.round rounds half up, so 4.5 becomes 5, giving an orange thumb, progress 5 and
            // badge "5", while 2.4 becomes 2 with a green thumb. Thumb, progress and badge all use
            // this one rounded int, so they always agree.
            final int sliderValue = Math.round(mSliderValue);
            seekBar.setThumb(getThumbIcon(itemView.getContext(), sliderValue));
            seekBar.setProgress(sliderValue);
            seekBar.setBadgeText(String.valueOf(sliderValue));
            seekBar.setHandleTouch(false);
            ((TextView) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_seek_bar_start_label)).setText(String.valueOf(mSliderStartValue));
            ((TextView) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_seek_bar_end_label)).setText(String.valueOf(mSliderEndValue));
        }
    }

    /**
     * Row that shows one reading as text: the float value, a space, then the units string
     * resource.
     */
    private static class EWSDCalloutListItemWithTextView extends EWSDCalloutListItem {
        private final float mValue;
        private final int mUnitsStrResId;

        private EWSDCalloutListItemWithTextView(final int titleResId,
                                                final int helpInfoTextResId,
                                                final float value,
                                                final int unitsStrResId) {
            super(titleResId, helpInfoTextResId);
            mValue = value;
            mUnitsStrResId = unitsStrResId;
        }

        @Override
        public int getItemLayout() {
            return R.layout.geo_callout_ewsd_storm_cell_list_item_text_view_layout;
        }

        /**
         * Float concatenation uses Float.toString, so 1500f prints as "1500.0" and 0.25f as
         * "0.25", each followed by a space and the units text.
         */
        @Override
        public void initItemViewDetails(final View itemView) {
            ((TextView) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_content_view_list_item_description)).setText(mValue + " " + itemView.getContext().getString(mUnitsStrResId));
        }
    }

    /**
     * Adapter used when there are no details: exactly one page, inflated from the no-details
     * layout, added to the container and used as its own key object.
     */
    private static class EWSDGeoCalloutNoDetailsPagerAdapterImpl extends PagerAdapter {

        @Override
        public void destroyItem(final ViewGroup container,
                                final int position,
                                final Object object) {
            // The object here is the view that instantiateItem returned, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(final ViewGroup container,
                                      final int position) {
            final Context context = container.getContext();
            // The page is inflated without a parent and then added by hand, because a PagerAdapter
            // is expected to add its page to the container itself in instantiateItem.
            final View contentPageView = getLayoutInflater(context).inflate(R.layout.geo_callout_ewsd_storm_cell_content_no_details, null);
            container.addView(contentPageView);
            return contentPageView;
        }

        @Override
        public boolean isViewFromObject(final View view,
                                        final Object object) {
            // Identity check, matching instantiateItem returning the page view itself as the key.
            return view == object;
        }
    }

    /**
     * Adapter used when there are details. It holds the four-page row model, builds page views on
     * demand, and also handles help button clicks and page changes so that at most one row's help
     * is flipped at any time.
     */
    private static class EWSDGeoCalloutPagerAdapterImpl extends PagerAdapter implements ViewPager.OnPageChangeListener,
                                                                                        View.OnClickListener {
        /**
         * Must match the keys 0 to 3 appended in createPagesConfiguration and the cases built in
         * instantiateItem.
         */
        private static final int EWSD_GEO_CALLOUT_PAGE_COUNT = 4;

        /**
         * Slider bounds shared by all six index rows on page 0.
         */
        private static final int EWSD_SLIDER_END = 10;
        private static final int EWSD_SLIDER_START = 0;
        private static final int VIEW_HOLDERS_INSTANCES_POOL_SIZE = 8;
        /**
         * The pool is static, so every instance of this adapter takes toggles from and returns
         * them to the same pool; it is created with size 8 and the delegate defined below.
         */
        private static final InstancesPool<ViewsListVisibilityToggle> VIEW_HOLDER_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(VIEW_HOLDERS_INSTANCES_POOL_SIZE,
                                                                                                                                            new ViewListVisibilityToggleInstancesPoolDelegateImpl());

        /**
         * Page index mapped to its ordered row list, built once in the constructor; list order is
         * the on-screen row order.
         */
        private final SparseArray<List<EWSDCalloutListItem>> mPageConfiguration;
        /**
         * Links each live row's help button to the toggle for that row's help container and arrow.
         * instantiateView adds entries, destroyItem removes them page by page, and onClick and
         * onPageSelected read them.
         */
        private final Map<View, ViewsListVisibilityToggle> mItemsHelpInfoViewsMapping = new HashMap<>();

        /**
         * The help button whose row's help is currently flipped, or null when none is; onClick and
         * onPageSelected flip it back before anything else.
         */
        private View mCurrentlyVisibleHelp = null;

        /**
         * Rows are built once here from float values copied out of the details, so later changes
         * to the details object do not reach the pages.
         */
        private EWSDGeoCalloutPagerAdapterImpl(final EWSDStormCellDetails stormCellDetails) {
            mPageConfiguration = createPagesConfiguration(stormCellDetails);
        }

        /**
         * Builds the page model from the details. Page 0 holds six slider rows on a 0 to 10 scale,
         * pages 1 and 2 hold eight text rows each, and page 3 holds seven.
         */
        private SparseArray<List<EWSDCalloutListItem>> createPagesConfiguration(final EWSDStormCellDetails stormCellDetails) {
            // Capacity 4 matches the page count, and keys are appended in increasing order 0 to 3.
            final SparseArray<List<EWSDCalloutListItem>> detailsDataValues = new SparseArray<>(EWSD_GEO_CALLOUT_PAGE_COUNT);
            List<EWSDCalloutListItem> pageDetailsDataValues = new ArrayList<>();

            // Page 0 sliders, in order: hot storm index, tornado, hail, wind, lightning and
            // flooding impact.
            pageDetailsDataValues.add(new EWSDCalloutListItemWithSlider(R.string.android_geo_callout_ewsd_hot_storm_index,
                                                                        R.string.android_geo_callout_ewsd_hot_storm_index_help_info,
                                                                        EWSD_SLIDER_START,
                                                                        EWSD_SLIDER_END,
                                                                        stormCellDetails.getHotStormIndex()));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithSlider(R.string.android_geo_callout_ewsd_tornado_impact,
                                                                        R.string.android_geo_callout_ewsd_tornado_impact_help_info,
                                                                        EWSD_SLIDER_START,
                                                                        EWSD_SLIDER_END,
                                                                        stormCellDetails.getTornadoImpact()));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithSlider(R.string.android_geo_callout_ewsd_hail_impact,
                                                                        R.string.android_geo_callout_ewsd_hail_impact_help_info,
                                                                        EWSD_SLIDER_START,
                                                                        EWSD_SLIDER_END,
                                                                        stormCellDetails.getHailImpact()));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithSlider(R.string.android_geo_callout_ewsd_wind_impact,
                                                                        R.string.android_geo_callout_ewsd_wind_impact_help_info,
                                                                        EWSD_SLIDER_START,
                                                                        EWSD_SLIDER_END,
                                                                        stormCellDetails.getWindImpact()));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithSlider(R.string.android_geo_callout_ewsd_lightning_impact,
                                                                        R.string.android_geo_callout_ewsd_lightning_impact_help_info,
                                                                        EWSD_SLIDER_START,
                                                                        EWSD_SLIDER_END,
                                                                        stormCellDetails.getLightningImpact()));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithSlider(R.string.android_geo_callout_ewsd_flooding_impact,
                                                                        R.string.android_geo_callout_ewsd_flooding_impact_help_info,
                                                                        EWSD_SLIDER_START,
                                                                        EWSD_SLIDER_END,
                                                                        stormCellDetails.getFloodingImpact()));

            detailsDataValues.append(0, pageDetailsDataValues);

            // A fresh list is needed for every page because the previous list is now held by the
            // sparse array; clearing and reusing it would empty the page already stored.
            pageDetailsDataValues = new ArrayList<>();

            // Page 1: eight readings. Two of them, the lifted index and the energy helicity index,
            // pass the empty_string resource in the units slot.
            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_mixed_layer_cape,
                                                                          R.string.android_geo_callout_ewsd_mixed_layer_cape_help_info,
                                                                          stormCellDetails.getMixedLayerCAPE(),
                                                                          R.string.android_geo_callout_ewsd_mixed_layer_cape_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_mixed_layer_cin,
                                                                          R.string.android_geo_callout_ewsd_mixed_layer_cin_help_info,
                                                                          stormCellDetails.getMixedLayerCIN(),
                                                                          R.string.android_geo_callout_ewsd_mixed_layer_cin_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_mixed_layer_lifted_index,
                                                                          R.string.android_geo_callout_ewsd_mixed_layer_lifted_index_help_info,
                                                                          stormCellDetails.getMixedLayerLiftedIndex(),
                                                                          R.string.empty_string));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_01_km_shear,
                                                                          R.string.android_geo_callout_ewsd_01_km_shear_help_info,
                                                                          stormCellDetails.getShear01KM(),
                                                                          R.string.android_geo_callout_ewsd_01_km_shear_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_06_km_shear,
                                                                          R.string.android_geo_callout_ewsd_06_km_shear_help_info,
                                                                          stormCellDetails.getShear06KM(),
                                                                          R.string.android_geo_callout_ewsd_06_km_shear_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_03_km_stm_relative_helicity,
                                                                          R.string.android_geo_callout_ewsd_03_km_stm_relative_helicity_help_info,
                                                                          stormCellDetails.getStmRelativeHelicity03KM(),
                                                                          R.string.android_geo_callout_ewsd_03_km_stm_relative_helicity_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_freezing_level_height,
                                                                          R.string.android_geo_callout_ewsd_freezing_level_height_help_info,
                                                                          stormCellDetails.getFreezingLevelHeight(),
                                                                          R.string.android_geo_callout_ewsd_freezing_level_height_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_energy_helicity_index,
                                                                          R.string.android_geo_callout_ewsd_energy_helicity_index_help_info,
                                                                          stormCellDetails.getEnergyHelicityIndex(),
                                                                          R.string.empty_string));

            detailsDataValues.append(1, pageDetailsDataValues);

            pageDetailsDataValues = new ArrayList<>();

            // Page 2: eight readings, from getVIL through getProbOfHail.
            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_vil,
                                                                          R.string.android_geo_callout_ewsd_vil_help_info,
                                                                          stormCellDetails.getVIL(),
                                                                          R.string.android_geo_callout_ewsd_vil_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_height_of_max_dbz,
                                                                          R.string.android_geo_callout_ewsd_height_of_max_dbz_help_info,
                                                                          stormCellDetails.getHeightOfMaxDBZ(),
                                                                          R.string.android_geo_callout_ewsd_height_of_max_dbz_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_height_of_50_dbz,
                                                                          R.string.android_geo_callout_ewsd_height_of_50_dbz_help_info,
                                                                          stormCellDetails.getHeightOf50DBZ(),
                                                                          R.string.android_geo_callout_ewsd_height_of_50_dbz_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_reflectivity_at_20_isotherm,
                                                                          R.string.android_geo_callout_ewsd_reflectivity_at_20_isotherm_help_info,
                                                                          stormCellDetails.getReflectivityAtn20Isotherm(),
                                                                          R.string.android_geo_callout_ewsd_reflectivity_at_20_isotherm_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_max_dbz,
                                                                          R.string.android_geo_callout_ewsd_max_dbz_help_info,
                                                                          stormCellDetails.getMaxDBZ(),
                                                                          R.string.android_geo_callout_ewsd_max_dbz_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_max_hail_size,
                                                                          R.string.android_geo_callout_ewsd_max_hail_size_help_info,
                                                                          stormCellDetails.getMaxHailSize(),
                                                                          R.string.android_geo_callout_ewsd_max_hail_size_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_prob_of_severe_hail,
                                                                          R.string.android_geo_callout_ewsd_prob_of_severe_hail_help_info,
                                                                          stormCellDetails.getProbOfSevereHail(),
                                                                          R.string.android_geo_callout_ewsd_prob_of_severe_hail_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_prob_of_hail,
                                                                          R.string.android_geo_callout_ewsd_prob_of_hail_help_info,
                                                                          stormCellDetails.getProbOfHail(),
                                                                          R.string.android_geo_callout_ewsd_prob_of_hail_units));

            detailsDataValues.append(2, pageDetailsDataValues);

            pageDetailsDataValues = new ArrayList<>();

            // Page 3: seven readings, from getPrecipRate through getTotalCGLightningStrikes.
            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_precip_rate,
                                                                          R.string.android_geo_callout_ewsd_precip_rate_help_info,
                                                                          stormCellDetails.getPrecipRate(),
                                                                          R.string.android_geo_callout_ewsd_precip_rate_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_storm_top_at_30_dbz,
                                                                          R.string.android_geo_callout_ewsd_storm_top_at_30_dbz_help_info,
                                                                          stormCellDetails.getStormTopAt30DBZ(),
                                                                          R.string.android_geo_callout_ewsd_storm_top_at_30_dbz_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_storm_volume,
                                                                          R.string.android_geo_callout_ewsd_storm_volume_help_info,
                                                                          stormCellDetails.getStormVolume(),
                                                                          R.string.android_geo_callout_ewsd_storm_volume_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_meso_low_level_rotational_velocity,
                                                                          R.string.android_geo_callout_ewsd_meso_low_level_rotational_velocity_help_info,
                                                                          stormCellDetails.getMesoLowLevelVelocity(),
                                                                          R.string.android_geo_callout_ewsd_meso_low_level_rotational_velocity_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_meso_max_gate_to_gate_shear,
                                                                          R.string.android_geo_callout_ewsd_meso_max_gate_to_gate_shear_help_info,
                                                                          stormCellDetails.getMesoMaxGateToGateShear(),
                                                                          R.string.android_geo_callout_ewsd_meso_max_gate_to_gate_shear_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_tvs_low_level_gate_to_gate_shear,
                                                                          R.string.android_geo_callout_ewsd_tvs_low_level_gate_to_gate_shear_help_info,
                                                                          stormCellDetails.getTVSLowLevelGateToGateShear(),
                                                                          R.string.android_geo_callout_ewsd_tvs_low_level_gate_to_gate_shear_units));

            pageDetailsDataValues.add(new EWSDCalloutListItemWithTextView(R.string.android_geo_callout_ewsd_total_cg_lightning_strikes,
                                                                          R.string.android_geo_callout_ewsd_total_cg_lightning_strikes_help_info,
                                                                          stormCellDetails.getTotalCGLightningStrikes(),
                                                                          R.string.android_geo_callout_ewsd_total_cg_lightning_strikes_units));

            detailsDataValues.append(3, pageDetailsDataValues);
            return detailsDataValues;
        }

        /**
         * Inflates one row from the item's layout and fills the title and help text that every row
         * layout shares. It then wires the help button to this adapter's onClick and registers a
         * pooled toggle holding the help container and arrow under that button. populatePage
         * applies the minimum height after this returns.
         */
        private View instantiateView(final Context context,
                                     final EWSDCalloutListItem item,
                                     final int itemMinHeight) {
            final View itemView = getLayoutInflater(context).inflate(item.getItemLayout(),
                                                                     null);
            ((TextView) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_title)).setText(item.getTitleResId());
            ((TextView) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_text)).setText(item.getHelpInfoTextResId());

            final ImageView helpInfoButton = (ImageView) itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_button);
            helpInfoButton.setOnClickListener(this);

            final View helpInfoArrow = itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_arrow);
            final View helpInfoContainer = itemView.findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_container);
            // The two views are appended to whatever the toggle already holds. This relies on
            // pooled toggles coming back emptied, which is what the delegate's
            // restoreInstanceInitialState does.
            final ViewsListVisibilityToggle visibilityToggle = VIEW_HOLDER_INSTANCES_POOL.takeInstance();
            visibilityToggle.addView(helpInfoContainer);
            visibilityToggle.addView(helpInfoArrow);
            // The help button is the key because onClick receives that same view, and destroyItem
            // finds it again by id inside each row.
            mItemsHelpInfoViewsMapping.put(helpInfoButton, visibilityToggle);

            // Subclass values are filled after the shared title and help parts.
            item.initItemViewDetails(itemView);
            return itemView;
        }

        /**
         * Builds one page: a list container inflated from the list layout, with one row per
         * configured item. Each row is added full width, wraps its content, and is no shorter than
         * the per-row minimum height.
         */
        private View populatePage(final Context context,
                                  final int itemIndex) {
            final ViewGroup pageContentView = (ViewGroup) getLayoutInflater(context).inflate(R.layout.geo_callout_ewsd_storm_cell_list_layout,
                                                                                             null);
            // each item's minimum height is the whole page content height divided by the number of detail data values on the page,
            // so items have the same height on every page
            final int itemMinHeight = context.getResources().getDimensionPixelSize(R.dimen.geo_callout_ewsd_content_height) / mPageConfiguration.get(itemIndex).size();
            // With a content height of 480 px, the minimum height above gives page 0's six rows 80
            // px each and page 3's seven rows 68 px each, since integer division drops the
            // remainder of 480 / 7. An empty row list would divide by zero, which the fixed model
            // built in createPagesConfiguration never produces.
            for (final EWSDCalloutListItem item : mPageConfiguration.get(itemIndex)) {
                final View itemView = instantiateView(context, item, itemMinHeight);
                itemView.setMinimumHeight(itemMinHeight);
                pageContentView.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return pageContentView;
        }

        /**
         * Removes the page, then walks its direct children (each one a row). For each row it drops
         * the help button from the mapping and returns the toggle to the pool.
         */
        @Override
        public void destroyItem(final ViewGroup container,
                                final int position,
                                final Object object) {
            container.removeView((View) object);
            // The page's rows give their toggles back to the pool and leave the mapping.
            final ViewGroup pageContentView = (ViewGroup) object;
            for (int i = 0; i < pageContentView.getChildCount(); i++) {
                // Each row layout contains one help button with this id. remove returns null if
                // that button has no mapping entry, and the check below then skips the row.
                final ViewsListVisibilityToggle visibilityToggle = mItemsHelpInfoViewsMapping.remove(pageContentView.getChildAt(i).findViewById(R.id.geo_callout_ewsd_storm_cell_list_item_help_info_button));
                if (visibilityToggle != null) {
                    // Hands the toggle back so a later instantiateView can take it again.
                    VIEW_HOLDER_INSTANCES_POOL.notifyInstanceNotInUse(visibilityToggle);
                }
            }
        }

        @Override
        public int getCount() {
            return EWSD_GEO_CALLOUT_PAGE_COUNT; // 4 categories
        }

        /**
         * Positions 0 to 3 each build their page from the model. The page view is added to the
         * container and also returned as the key object that isViewFromObject compares by
         * identity.
         */
        @Override
        public Object instantiateItem(final ViewGroup container,
                                      final int position) {
            final Context context = container.getContext();
            View contentPageView = null;
            switch (position) {
                case 0: // no break, 0,1,2,3
                case 1:
                case 2:
                case 3:
                    contentPageView = populatePage(context, position);
                    break;
                default:
            }
            container.addView(contentPageView);
            return contentPageView;
        }

        @Override
        public boolean isViewFromObject(final View view,
                                        final Object object) {
            return view == object;
        }

        /**
         * Keeps at most one help section flipped. With nothing open, tapping button A flips A's
         * views and selects A. Tapping A again flips them back, deselects it and stores null.
         * Tapping B while A is open flips A back and deselects it, then flips B and selects it.
         */
        @Override
        public void onClick(View view) {

            // First undo whatever help is currently flipped, whichever button was tapped.
            if (null != mCurrentlyVisibleHelp) {
                mItemsHelpInfoViewsMapping.get(mCurrentlyVisibleHelp).toggleVisibility();
                mCurrentlyVisibleHelp.setSelected(false);
            }

            // When nothing is open the field is null, so equals returns false and the tapped row's
            // help is flipped.
            if (!view.equals(mCurrentlyVisibleHelp)) {
                mItemsHelpInfoViewsMapping.get(view).toggleVisibility();
                view.setSelected(true);
            } else {
                // Clearing the local makes the field end up null, marking that no help is open.
                view = null;
            }

            mCurrentlyVisibleHelp = view;
        }

        @Override
        public void onPageScrolled(final int position,
                                   final float positionOffset,
                                   final int positionOffsetPixels) {
            // nothing to do
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // nothing to do
        }

        /**
         * When another page is selected, any flipped help is flipped back and cleared. This keeps
         * expanded help from staying open on a page that has scrolled away, and the next tap
         * starts from the no-help state.
         */
        @Override
        public void onPageSelected(final int position) {
            if (null != mCurrentlyVisibleHelp) {
                mItemsHelpInfoViewsMapping.get(mCurrentlyVisibleHelp).toggleVisibility();
                mCurrentlyVisibleHelp.setSelected(false);
                mCurrentlyVisibleHelp = null;
            }
        }

        /**
         * Tells the shared pool how to create, name and reset toggles.
         */
        private static class ViewListVisibilityToggleInstancesPoolDelegateImpl implements InstancesPoolDelegate<ViewsListVisibilityToggle> {
            private final static String POOL_NAME = "ViewsListVisibilityTogglesInstancesPool";

            @Override
            public ViewsListVisibilityToggle createInstance() {
                return new ViewsListVisibilityToggle();
            }

            @Override
            public String getInstancesPoolName() {
                return POOL_NAME;
            }

            /**
             * Empties the toggle's view list, so a reused toggle does not hold a previous row's
             * views next to the new row's views.
             */
            @Override
            public void restoreInstanceInitialState(final ViewsListVisibilityToggle visibilityToggle) {
                visibilityToggle.reset();
            }
        }

        /**
         * Holds the views that one help button flips together: the row's help container and arrow,
         * in that order.
         */
        private static class ViewsListVisibilityToggle {
            private final List<View> mViews = new ArrayList<>();

            private void addView(final View view) {
                mViews.add(view);
            }

            private void reset() {
                mViews.clear();
            }

            /**
             * Each view is flipped on its own: VISIBLE becomes GONE, and anything else, GONE or
             * INVISIBLE, becomes VISIBLE. The two views therefore stay in step only if they start
             * in the same state.
             */
            private void toggleVisibility() {
                for (final View view : mViews) {
                    view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
