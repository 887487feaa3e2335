/*
 * Takes over LocationManager's test-provider calls on top of Robolectric's location shadow. Adding
 * a provider records its name in a shared set, or throws SecurityException while refuse is set.
 * Removing drops the name. Enabling a provider or setting its location goes to the shadow's own
 * provider state, where getLastKnownLocation finds it. Both static fields persist across tests, so
 * FakingTest resets them after each one.
 */
package com.alrino.changer;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The device's test-provider support; refuse makes it answer as to an app not chosen for mocking. */
@Implements(LocationManager.class)
public class TestProviderShadow extends ShadowLocationManager {
    /**
     * Volatile because the service that reads it may run on a thread other than the test's.
     */
    public static volatile boolean refuse;
    /** The test providers added and not yet removed. */
    public static final Set<String> added = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
                                   boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
        if (refuse) {
            throw new SecurityException(name + ": not the mock location app");
        }
        added.add(name);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        added.remove(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        // The provider argument is not used: the location goes to whichever provider the Location
        // itself names, so the caller must set that name on it.
        simulateLocation(location);
    }
}
