/*
 * Tests MapActivity's screen on the device from AppStart.host, with a geocoder whose answers each
 * test sets. It covers permissions, missing Play services, the dialogs on resume and back,
 * choosing a point by long press or search, recreation, camera moves from device fixes, and the
 * settings and privacy links. The static helpers are shared with FakingTest. Most steps reach the
 * map through its listener fields and then drain the main looper, because map delivery, connection
 * callbacks and location updates are posted there.
 */
package com.alrino.changer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.alrino.changer.AppStart;
import com.alrino.changer.GeocoderShadow;
import com.alrino.changer.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MapActivityTest {
    /**
     * The two location permissions. They are used to deny and to grant on the device, and as the
     * permission list passed back in the request results.
     */
    private static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private ActivityController<MapActivity> controller;

    /**
     * GeocoderShadow keeps static state, so each test starts from a fresh empty list with no
     * failure and adds its own addresses to it.
     */
    @Before
    public void setUp() {
        GeocoderShadow.addresses = new ArrayList<>();
        GeocoderShadow.failure = null;
    }

    /**
     * Runs the tasks due on the main looper, such as posted callbacks, so that each step's effects
     * can be seen before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the controller so tests can recreate or pause the activity later; setup takes it
     * through create, start and resume.
     */
    MapActivity launch() {
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * The one-element array lets the lambda hand the map out; if getMapAsync has not called back
     * by the end of idle, null is returned.
     */
    static GoogleMap map(MapActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * The current time matters because the fused stub picks the newest last known fix by time, so
     * a later fix replaces an earlier one.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Compares the resource id the drawable was created from, so icons are told apart by their
     * R.drawable id rather than by pixels.
     */
    static int fabIcon(MapActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The cast assumes the latest dialog is an AppCompat AlertDialog, as the dialogs clicked in
     * these tests are; any other type throws ClassCastException.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void launchBuildsTheScreenWithStartIcon() {
        AppStart.host(true);
        MapActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        assertTrue(search.getActionView() instanceof SearchView);
        assertTrue(map(activity).isMyLocationEnabled());
        assertEquals(R.drawable.ic_action_start, fabIcon(activity));
    }

    @Test
    public void permissionsAreRequestedThenGrantBuildsAndDenialFinishes() {
        Application app = AppStart.host(true);
        // Permissions denied before launch make the activity ask for them instead of building its
        // screen, so no fab exists yet.
        shadowOf(app).denyPermissions(PERMISSIONS);
        MapActivity activity = launch();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertNull(activity.findViewById(R.id.fab));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 2 with results 0 and 0, which is PERMISSION_GRANTED for both, is what
        // builds the screen.
        activity.onRequestPermissionsResult(2, PERMISSIONS, new int[]{0, 0});
        idle();
        assertNotNull(activity.findViewById(R.id.fab));

        shadowOf(app).denyPermissions(PERMISSIONS);
        MapActivity denied = launch();
        // A single result of -1, which is PERMISSION_DENIED, is enough to show the toast and
        // finish.
        denied.onRequestPermissionsResult(2, PERMISSIONS, new int[]{0, -1});
        assertEquals("Permissions denied", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        MapActivity cancelled = launch();
        // Empty arrays, as Android gives when a permission request is interrupted, also finish the
        // activity.
        cancelled.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void missingPlayServicesShowsErrorDialogAndNoScreen() {
        // Without the gms package, the availability stub reports SERVICE_MISSING and treats it as
        // resolvable, so the activity shows the error dialog and builds no toolbar.
        AppStart.host(false);
        MapActivity activity = launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(activity.findViewById(R.id.toolbar));
    }

    @Test
    public void resumeDialogOpensDeveloperOptions() {
        AppStart.host(true);
        MapActivity activity = launch();
        // The resume dialog is the latest dialog because launch has already run onResume.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.DevelopmentSettings", next.getComponent().getClassName());
    }

    @Test
    public void longPressSelectsPointWithOneAddressedMarker() {
        App app = (App) AppStart.host(true);
        GeocoderShadow.addresses.add(address("1 Main St", 0, 0));
        MapActivity activity = launch();
        GoogleMap map = map(activity);
        LatLng point = new LatLng(40.7, -74.0);
        // Calls the listener directly instead of touching the map, then idles in case the
        // geocoding result comes back through the main looper.
        map.onMapLongClickListener.onMapLongClick(point);
        idle();
        // assertSame: the app keeps the very LatLng instance it was given.
        assertSame(point, app.getFakeLocation());
        assertEquals("1 Main St", app.getLocationName());
        assertEquals(1, map.markers.size());
        assertEquals("1 Main St", map.markers.get(0).getTitle());

        // No address for the next point: the old marker gives way and the name is blank.
        GeocoderShadow.addresses.clear();
        LatLng other = new LatLng(1, 2);
        map.onMapLongClickListener.onMapLongClick(other);
        idle();
        assertEquals("", app.getLocationName());
        assertEquals(1, map.markers.size());
        assertSame(other, map.markers.get(0).getPosition());
    }

    void submit(MapActivity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        idle();
    }

    @Test
    public void searchSelectsFirstMatchOrToastsOnFailure() {
        App app = (App) AppStart.host(true);
        MapActivity activity = launch();
        submit(activity, "Nowhere");
        assertNull(app.getFakeLocation());

        // A failing lookup shows the search_error toast and, like an empty answer, chooses
        // nothing.
        GeocoderShadow.failure = new IOException("offline");
        submit(activity, "Paris");
        assertEquals(activity.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
        assertNull(app.getFakeLocation());

        GeocoderShadow.failure = null;
        GeocoderShadow.addresses.add(address("Paris", 48.85, 2.35));
        GeocoderShadow.addresses.add(address("Paris, Texas", 33.66, -95.55));
        // With two matches only the first one is used: the point, the camera target and the marker
        // all come from 48.85, 2.35 and not from the Texas match.
        submit(activity, "Paris");
        assertEquals(48.85, app.getFakeLocation().latitude, 0);
        GoogleMap map = map(activity);
        assertEquals(48.85, map.getCameraPosition().target.latitude, 0);
        assertEquals(2.35, map.markers.get(0).getPosition().longitude, 0);
    }

    @Test
    public void rebuiltScreenShowsChosenPointAgain() {
        AppStart.host(true);
        MapActivity activity = launch();
        LatLng point = new LatLng(10, 20);
        map(activity).onMapLongClickListener.onMapLongClick(point);
        // recreate destroys the activity and builds a new one; finding the same LatLng instance on
        // the new map shows the point is kept in App and drawn again.
        controller.recreate();
        idle();
        GoogleMap map = map(controller.get());
        assertEquals(1, map.markers.size());
        assertSame(point, map.markers.get(0).getPosition());
    }

    @Test
    public void deviceFixMovesCameraWhileResumed() {
        LocationManager manager = (LocationManager) AppStart.host(true).getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(51.5, -0.1));
        MapActivity activity = launch();
        GoogleMap map = map(activity);
        // The first camera position comes from the fix that was given before launch.
        assertEquals(51.5, map.getCameraPosition().target.latitude, 0);

        shadowOf(manager).simulateLocation(fix(52.5, 13.4));
        idle();
        // A fix that arrives while the activity is resumed reaches the app through the fused
        // stub's relay on the main looper, so the button now centres the camera on 52.5.
        map.onMyLocationButtonClickListener.onMyLocationButtonClick();
        idle();
        assertEquals(52.5, map.getCameraPosition().target.latitude, 0);

        // Paused: updates stop, so the button goes back to the last fix it had.
        controller.pause();
        shadowOf(manager).simulateLocation(fix(40.4, -3.7));
        idle();
        map.onMyLocationButtonClickListener.onMyLocationButtonClick();
        idle();
        assertEquals(52.5, map.getCameraPosition().target.latitude, 0);

        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 1));
        idle();
        Marker marker = map.markers.get(0);
        // A marker click that returns true is consumed, so the app must open the info window
        // itself.
        assertTrue(map.onMarkerClickListener.onMarkerClick(marker));
        assertTrue(marker.isInfoWindowShown());
    }

    @Test
    public void locationOffOffersLocationSettings() {
        Context context = AppStart.host(true);
        // With location turned off on the device, launch shows a dialog whose positive button
        // opens the location source settings.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MapActivity activity = launch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void privacyLinkOpensPrivacyUrl() {
        App app = (App) AppStart.host(true);
        MapActivity activity = launch();
        activity.findViewById(R.id.privacy).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Compares with whatever App.getPrivacyPolicyLink returns, so the test holds for any link
        // set there.
        assertEquals(app.getPrivacyPolicyLink(), next.getDataString());
    }

    @Test
    public void backAsksForRatingThenRateOrExit() {
        AppStart.host(true);
        MapActivity activity = launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustumDialog_Rate);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.alrino.changer", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second back shows the dialog again, and exit then finishes the activity.
        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
