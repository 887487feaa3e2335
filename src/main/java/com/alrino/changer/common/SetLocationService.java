/*
 * Runs the faking loop on an IntentService worker thread, using the shared state in App. While the
 * running flag is set, it pushes the fake point about every 100 ms into test providers for both
 * GPS and network, and it refreshes an ongoing notification whenever the location name changes.
 * Clearing the flag, from the map screen or through a failure inside setMockLocation, ends the
 * loop. The service then pushes the saved real point, removes the test providers and cancels the
 * notification. Tapping the notification reopens MapActivity over its parent stack.
 */
package com.alrino.changer.common;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.alrino.changer.R;

public class SetLocationService extends IntentService {
    public static final String CHANNEL_ID = "com.exampledev.locations";
    public static final String CHANNEL_NAME = "LOCATIONS CHANNEL";
    public static final int NOTIFY_ID = 101;
    private static String TAG = "com.exampledev.common.SetLocationService";
    private App app;
    private String message;

    public SetLocationService() {
        super("SetLocationService");
        // Starts empty so that the loop reposts the notification only when App's name differs; an
        // empty name, which getLocationName also returns for null, never triggers a refresh.
        this.message = "";
    }

    public void onCreate() {
        super.onCreate();
        this.app = (App) getApplication();
    }

    protected void onHandleIntent(Intent intent) {
        showNotify();
        // Keep publishing the fake location until faking is stopped
        while (this.app.isFakeStarted()) {
            // Example: the user long-presses a new point while faking, so the name changes,
            // message is updated and the notification text is rebuilt once.
            if (!this.message.equals(this.app.getLocationName())) {
                this.message = this.app.getLocationName();
                showNotify();
            }
            try {
                setMockLocation(true);
                // About ten pushes per second; an interrupt or any other exception is printed, and
                // the loop goes on as long as the flag stays set.
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pushes the real location once more before the test providers are removed. This is
        // skipped when no real fix was captured.
        if (this.app.getRealLocation() != null) {
            setMockLocation(false);
        }
        // Uses the same NOTIFY_ID as showNotify, so this removes the ongoing notification.
        getNotificationManager(this).cancel(NOTIFY_ID);
    }

    /**
     * With true, pushes the fake point and keeps the providers; with false, pushes the real point
     * and then removes each provider. A failure in the GPS block returns before the network block
     * runs, so the network provider is left untouched in that round.
     */
    private void setMockLocation(boolean setFakeLocation) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // No network, satellite, cell or cost; altitude, speed and bearing supported. Any
            // failure, such as a SecurityException, clears fakeStarted, which ends the service loop.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, createLocation(LocationManager.GPS_PROVIDER, setFakeLocation));
            if (!setFakeLocation) {
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            this.app.setFakeStarted(false);
            Log.e(TAG, "setMockLocation fail", ex);
            return;
        }
        try {
            locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderStatus(LocationManager.NETWORK_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, createLocation(LocationManager.NETWORK_PROVIDER, setFakeLocation));
            if (!setFakeLocation) {
                locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            this.app.setFakeStarted(false);
            Log.e(TAG, "setMockLocation fail", ex);
        }
    }

    /**
     * Builds a fix at the fake or the real point from App, with 0.5 m accuracy, a speed of 5 and
     * the current wall-clock time. The chosen point must be non-null; otherwise the exception
     * reaches the catch in setMockLocation.
     */
    private Location createLocation(String provider, boolean setFakeLocation) {
        Location mockLocation = new Location(provider);
        if (setFakeLocation) {
            mockLocation.setLatitude(this.app.getFakeLocation().latitude);
            mockLocation.setLongitude(this.app.getFakeLocation().longitude);
        } else {
            mockLocation.setLatitude(this.app.getRealLocation().latitude);
            mockLocation.setLongitude(this.app.getRealLocation().longitude);
        }
        mockLocation.setAccuracy(0.5f);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setSpeed(5.0f);
        // The elapsed-realtime stamp exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        // Fill in any missing fields via the hidden makeComplete() where available
        try {
            // If the method is absent, getMethod throws rather than returning null, and the catch
            // only logs, so the fix is returned as built.
            if (Location.class.getMethod("makeComplete") != null) {
                Location.class.getMethod("makeComplete").invoke(mockLocation);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return mockLocation;
    }

    /**
     * Rebuilds and reposts the notification under NOTIFY_ID, replacing the previous one, and
     * FLAG_UPDATE_CURRENT lets the same PendingIntent be reused. On O and later the channel is
     * created first, on every call.
     */
    private void showNotify() {
        Intent resultIntent = new Intent(this, MapActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MapActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels(this);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_fake_service);
        builder.setContentTitle(getString(R.string.fake_location_title));
        // Names of two characters or fewer, including the empty name, get the generic text; longer
        // names are appended after the fake-location label.
        if (this.app.getLocationName() == null || this.app.getLocationName().length() <= 2) {
            builder.setContentText(getString(R.string.new_location));
        } else {
            builder.setContentText(getString(R.string.fake_location_text) + " " + this.app.getLocationName());
        }
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // Marked as ongoing so the notification stays until the end of the loop cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        getNotificationManager(this).notify(NOTIFY_ID, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels(Context context) {
        // Low importance with lights and vibration off keeps the updates quiet, and private
        // lockscreen visibility hides their details there.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager(context).createNotificationChannel(notificationChannel);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
