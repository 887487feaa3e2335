/*
 * Keeps the process-wide state that the map screen and the location service share: the chosen fake
 * position, its display name, the last real position, and whether faking is running. Subclasses
 * supply whether the build is the faker and its privacy-policy address. The activity and the
 * service both reach it by casting getApplication(), so a value set by one is seen by the other.
 */
package com.alrino.changer.common;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;

public abstract class App extends Application {
    private static String TAG = "com.exampledev.locationfaker.SplashActivity";
    private LatLng fakeLocation;
    private boolean fakeStarted;
    private String locationName;
    private LatLng realLocation;

    public abstract boolean isLocationFaker();

    public abstract String getPrivacyPolicyLink();

    public void onCreate() {
        super.onCreate();
    }

    public LatLng getFakeLocation() {
        return this.fakeLocation;
    }

    public void setFakeLocation(LatLng fakeLocation) {
        this.fakeLocation = fakeLocation;
    }

    public boolean isFakeStarted() {
        return this.fakeStarted;
    }

    public void setFakeStarted(boolean fakeStarted) {
        this.fakeStarted = fakeStarted;
    }

    public String getLocationName() {
        return this.locationName == null ? "" : this.locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public LatLng getRealLocation() {
        return this.realLocation;
    }

    public void setRealLocation(LatLng realLocation) {
        this.realLocation = realLocation;
    }
}
