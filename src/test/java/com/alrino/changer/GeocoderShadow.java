/*
 * Replaces Geocoder so that both lookups, by point and by name, ignore their arguments and give
 * one shared static answer. Tests set addresses or failure before a lookup; both fields outlive a
 * test unless they are reset, as MapActivityTest.setUp does.
 */
package com.alrino.changer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The device's geocoder: every instance answers with these addresses, or fails. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    public static List<Address> addresses = new ArrayList<>();
    public static IOException failure;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return answer();
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return answer();
    }

    /**
     * failure wins over addresses, and the list is returned as it stands, without being cut to
     * maxResults.
     */
    private static List<Address> answer() throws IOException {
        if (failure != null) {
            throw failure;
        }
        return addresses;
    }
}
