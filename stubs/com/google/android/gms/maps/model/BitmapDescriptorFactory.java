// Stand-in for the Google Maps SDK: the real map is a renderer fed by Google Play services, which no
// machine here has. It keeps what the app sets (listeners, markers, camera) and draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor();
    }
}
