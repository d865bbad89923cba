package com.dallalor.android.source;

/**
 * The host of the radar fragments: moves between the radar map and its settings screen.
 */
public interface WSISDKUiController {

    void goToPreviousScreen();

    void showTransparency();

    void showMapSettingsScreen();

    void showMapScreen();
}
