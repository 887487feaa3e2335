// Stand-in for the Google Maps SDK: the real map is a renderer fed by Google Play services, which no
// machine here has. It keeps what the app sets (listeners, markers, camera) and draws nothing.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
