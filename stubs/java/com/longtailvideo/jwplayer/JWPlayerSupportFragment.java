/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

/**
 * A fragment holding one JWPlayerView set up with the config given to newInstance. The player is
 * made when the fragment is created, so getPlayer() answers once the fragment has been added.
 */
public class JWPlayerSupportFragment extends Fragment {
    private PlayerConfig config;
    private JWPlayerView player;

    public static JWPlayerSupportFragment newInstance(PlayerConfig config) {
        JWPlayerSupportFragment fragment = new JWPlayerSupportFragment();
        fragment.config = config;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new JWPlayerView(requireContext());
        if (config != null) {
            player.setup(config);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return player;
    }

    @Override
    public void onPause() {
        super.onPause();
        player.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.onDestroy();
    }

    public JWPlayerView getPlayer() {
        return player;
    }
}
