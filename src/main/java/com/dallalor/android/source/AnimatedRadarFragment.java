package com.dallalor.android.source;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belronor.android.framework.map.WSIMapView;
import com.google.android.gms.maps.model.LatLng;

/**
 * The animated radar map (the map SDK's view, given the app's licence key), centred on the host's
 * coords. ViewAnimatedRadar shows it full screen and, being a WSISDKUiController, gets a button to
 * the settings screen; ViewWeather shows it as a preview and sets isWeatherPage.
 */
public class AnimatedRadarFragment extends Fragment {

    /**
     * GDM preference: the transparency of the radar layers in percent, set on the settings screen.
     */
    static final String PREF_LAYER_TRANSPARENCY = "radar_layer_transparency";

    boolean isWeatherPage = false;
    private WSIMapView mapView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_animated_radar, container, false);

        mapView = new WSIMapView(getActivity(), getString(R.string.map_sdk_license_key),
                getString(R.string.map_sdk_member_id), getString(R.string.map_sdk_map_id));
        ((FrameLayout) v.findViewById(R.id.animated_radar_map)).addView(mapView);

        View settingsButton = v.findViewById(R.id.animated_radar_settings_button);
        if (getActivity() instanceof WSISDKUiController) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((WSISDKUiController) getActivity()).showMapSettingsScreen();
                }
            });
        } else {
            settingsButton.setVisibility(View.GONE);
        }

        updateLocationOnMap();
        processLayerTransparency();
        return v;
    }

    /**
     * Centres the map on the host's coords, whose last two comma-separated numbers are latitude and
     * longitude: "zip,lat,lon" from ViewWeather, the coordinate lookup's answer from
     * ViewAnimatedRadar. Missing or unreadable coords leave the map where it is.
     */
    void updateLocationOnMap() {
        String coords = isWeatherPage ? ((ViewWeather) getActivity()).coords : ((ViewAnimatedRadar) getActivity()).coords;
        if (coords == null) {
            return;
        }
        String[] parts = coords.trim().split(",");
        if (parts.length < 2) {
            return;
        }
        try {
            mapView.setMapCenter(new LatLng(Double.parseDouble(parts[parts.length - 2].trim()),
                    Double.parseDouble(parts[parts.length - 1].trim())));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Applies the transparency stored by the settings screen.
     */
    void processLayerTransparency() {
        mapView.setLayerTransparency(getActivity().getSharedPreferences("GDM", Context.MODE_PRIVATE).getInt(PREF_LAYER_TRANSPARENCY, 0));
    }
}
