/*
 * Holds one banner's setup values as plain strings, with one getter and setter per field and no
 * logic between them.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The radar map's settings: the transparency of its layers. Done stores it and has the host apply
 * it to the map; Back leaves it as it was.
 */
public class AnimatedRadarSettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_animated_radar_settings, container, false);
        final SharedPreferences settings = getActivity().getSharedPreferences("GDM", Context.MODE_PRIVATE);

        final SeekBar transparency = v.findViewById(R.id.animated_radar_transparency);
        final TextView transparencyValue = v.findViewById(R.id.animated_radar_transparency_value);
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                transparencyValue.setText(getString(R.string.animated_radar_transparency_value, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        int stored = settings.getInt(AnimatedRadarFragment.PREF_LAYER_TRANSPARENCY, 0);
        transparency.setProgress(stored);
        transparencyValue.setText(getString(R.string.animated_radar_transparency_value, stored));

        v.findViewById(R.id.animated_radar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.edit().putInt(AnimatedRadarFragment.PREF_LAYER_TRANSPARENCY, transparency.getProgress()).apply();
                ((WSISDKUiController) getActivity()).showTransparency();
            }
        });
        v.findViewById(R.id.animated_radar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WSISDKUiController) getActivity()).goToPreviousScreen();
            }
        });
        return v;
    }
}
