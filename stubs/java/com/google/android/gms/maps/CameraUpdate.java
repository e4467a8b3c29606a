/*
 * Stand-in for the Google Maps client of Google Play services, which needs the Play services host
 * app and cannot run here. It keeps the state the app sets and draws nothing. See README.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Where the camera goes: a target, with a zoom (or NaN to keep the zoom), or bounds to fit.
 */
public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
