// Stand-in for Google Play services (location): the real library needs the Play services app on the
// device. The fused provider hands on to the device's android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest last known fix of any provider, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location newest = null;
            LocationManager manager = manager(client);
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = new android.location.LocationListener() {
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, relay);
            LocationManager manager = manager(client);
            for (String provider : manager.getAllProviders()) {
                // Updates always come on the main looper whatever thread asked, and the request's
                // fastest interval is never applied; Play services uses the calling thread's
                // looper and caps delivery at that interval.
                manager.requestLocationUpdates(provider, request.interval, 0, relay, Looper.getMainLooper());
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = listeners.remove(listener);
            if (relay != null) {
                manager(client).removeUpdates(relay);
            }
        }
    }
}
