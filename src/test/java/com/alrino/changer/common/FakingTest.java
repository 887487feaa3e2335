/*
 * Drives the faking flow end to end. A device fix at 51.5 is set, a point is chosen by long press,
 * and the fab is tapped; then the service the tap started is run and its output is watched. The
 * checks read the app's shared state (real location, started flag), the last known fix of each
 * provider and the service's notification. Helpers come from MapActivityTest and the device from
 * AppStart.host.
 */
package com.alrino.changer.common;

import static com.alrino.changer.common.MapActivityTest.fabIcon;
import static com.alrino.changer.common.MapActivityTest.fix;
import static com.alrino.changer.common.MapActivityTest.idle;
import static com.alrino.changer.common.MapActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.alrino.changer.AppStart;
import com.alrino.changer.GeocoderShadow;
import com.alrino.changer.R;
import com.alrino.changer.TestProviderShadow;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeocoderShadow.class, TestProviderShadow.class})
public class FakingTest {
    private App app;
    private MapActivity activity;
    private LocationManager locations;
    private ShadowNotificationManager notifications;

    // The shadow's fields are static, so without this a refusing provider or leftover names would
    // carry over into the next test.
    @After
    public void tearDown() {
        TestProviderShadow.refuse = false;
        TestProviderShadow.added.clear();
    }

    private void launch() {
        app = (App) AppStart.host(true);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // This fix is the one expected back later as the real location, both in the app and when
        // it is republished after faking stops.
        shadowOf(locations).simulateLocation(fix(51.5, -0.1));
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
    }

    private void tapFab() {
        activity.findViewById(R.id.fab).performClick();
        idle();
    }

    /** Runs the service that the tap asked for, on its own worker thread as the system would. */
    private void runStartedService() {
        // Takes, and removes, the oldest service start Robolectric recorded; it is null when no
        // service was started, which fabWithoutPointOnlyHints relies on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetLocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SetLocationService.class, started).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, so a condition gets about five seconds; the assert
        // after the loop reads it once more, so a timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean published(String provider, double latitude) {
        Location last = locations.getLastKnownLocation(provider);
        return last != null && last.getLatitude() == latitude;
    }

    private String notificationText() {
        Notification notification = notifications.getNotification(SetLocationService.NOTIFY_ID);
        // null means there is no notification under the service's id, which is how these tests see
        // that faking has ended.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void fabWithoutPointOnlyHints() {
        launch();
        tapFab();
        TextView hint = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.choose_new_location), hint.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.isFakeStarted());
        assertEquals(R.drawable.ic_action_start, fabIcon(activity));
    }

    @Test
    public void fabStartsPublishingAndSecondTapRestoresRealFix() throws InterruptedException {
        // Every geocoder lookup now answers "5th Avenue", so the notification text is expected to
        // end with that name.
        GeocoderShadow.addresses = List.of(MapActivityTest.address("5th Avenue", 0, 0));
        launch();
        map(activity).onMapLongClickListener.onMapLongClick(new LatLng(40.7, -74.0));
        tapFab();
        // The tap itself records the device's fix at 51.5 as the real location, before the service
        // runs.
        assertEquals(51.5, app.getRealLocation().latitude, 0);
        assertEquals(R.drawable.ic_action_stop, fabIcon(activity));
        runStartedService();

        // The fake point must reach both the gps and the network provider before the notification
        // is checked.
        await(() -> published("gps", 40.7) && published("network", 40.7));
        Notification notification = notifications.getNotification(SetLocationService.NOTIFY_ID);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notificationText().endsWith(" 5th Avenue"));
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MapActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        // Renaming while the service runs must reach the notification; this is polled because the
        // update may arrive later.
        app.setLocationName("Broadway");
        await(() -> notificationText().endsWith(" Broadway"));

        tapFab();
        assertEquals(R.drawable.ic_action_start, fabIcon(activity));
        // Stopping must cancel the notification, republish 51.5 on both providers and remove every
        // test provider that was added.
        await(() -> notificationText() == null);
        assertTrue(published("gps", 51.5));
        assertTrue(published("network", 51.5));
        assertTrue(TestProviderShadow.added.isEmpty());
    }

    @Test
    public void refusedTestProviderEndsFaking() throws InterruptedException {
        launch();
        // From here on every addTestProvider throws SecurityException, as it does for an app that
        // is not chosen as the mock location app.
        TestProviderShadow.refuse = true;
        map(activity).onMapLongClickListener.onMapLongClick(new LatLng(40.7, -74.0));
        tapFab();
        assertNotNull(app.getRealLocation());
        runStartedService();
        // The refusal must clear the started flag and the notification, and the gps provider keeps
        // the device's own fix at 51.5.
        await(() -> !app.isFakeStarted() && notificationText() == null);
        assertTrue(published("gps", 51.5));
    }
}
