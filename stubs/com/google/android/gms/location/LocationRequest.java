// Stand-in for Google Play services (location): the real library needs the Play services app on the device.
package com.google.android.gms.location;

public class LocationRequest {
    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
