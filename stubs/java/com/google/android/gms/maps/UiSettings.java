/*
 * Stand-in for the Google Maps client of Google Play services, which needs the Play services host
 * app and cannot run here. It keeps the state the app sets and draws nothing. See README.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean scrollGesturesEnabled = true;
    public boolean zoomControlsEnabled;
    public boolean mapToolbarEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
