/*
 * Hosts the map screen and the start/stop button for location faking. On Android M and later it
 * first needs both location permissions, and it builds the UI only if Google Play services are
 * available; until then app and fab stay null, which is why checkFabIcon guards them. Starting
 * copies the map's selected point and the current real fix into the shared App state, sets the
 * running flag and launches SetLocationService. Stopping only clears the flag, which the service
 * loop polls. The button icon mirrors that flag after each toggle and on every resume.
 */
package com.alrino.changer.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrino.changer.R;
import com.alrino.changer.locationfaker.LocationFakerApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

public class MapActivity extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST = 2;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = MapActivity.class.getName();
    private App app;
    private int actionCounter = 1;
    CustomDialog customDialog;
    private FloatingActionButton fab;
    private MapFragment mapFragment;
    private TextView privacy;
    private boolean showIntAd = true;

    /**
     * Opens the system developer settings screen by naming its settings component explicitly.
     */
    class DevelopmentSettingsListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            MapActivity.this.startActivity(new Intent().setClassName("com.android.settings", "com.android.settings.DevelopmentSettings"));
        }
    }

    /**
     * Opens the privacy-policy address from App in whatever handles ACTION_VIEW; it is attached in
     * init after app is set, so app is non-null when it runs.
     */
    class PrivacyPolicyClickListener implements View.OnClickListener {

        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(MapActivity.this.app.getPrivacyPolicyLink()));
            MapActivity.this.startActivity(intent);
        }
    }

    /**
     * Below M there are no runtime permissions, so the screen is built at once; on M and later
     * init waits for the permission check or for its result callback.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissionsForApp(savedInstanceState);
        } else {
            init(savedInstanceState);
        }
    }

    protected void onResume() {
        super.onResume();


        // Rechecks the icon so it matches the flag even if the service cleared it while the screen
        // was hidden, for example after a mock failure.
        checkFabIcon();
        // A new dialog is created and shown on every resume, including the first one after
        // onCreate.
        customDialog = new CustomDialog(this);
        customDialog.show();
        this.showIntAd = true;


    }


    protected void onPause() {
        super.onPause();
        this.showIntAd = false;
    }

    protected void onDestroy() {
        this.showIntAd = false;
        super.onDestroy();
    }

    /**
     * Returns true only for SUCCESS; for a user-fixable result it also shows Play services' own
     * error dialog, and any thrown error is logged and treated as unavailable.
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result == ConnectionResult.SUCCESS) {
                return true;
            }
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        } catch (Throwable th) {
            Log.e(TAG, "checkPlayServices fail ", th);
            return false;
        }
    }

    private void init(Bundle savedInstanceState) {
        // Without Play services no layout is set, so the activity stays blank and every view field
        // stays null.
        if (checkPlayServices()) {
            setContentView(R.layout.activity_map);
            setSupportActionBar(findViewById(R.id.toolbar));
            this.app = (App) getApplication();
            this.mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            this.fab = findViewById(R.id.fab);
            this.privacy = findViewById(R.id.privacy);
            this.privacy.setOnClickListener(new PrivacyPolicyClickListener());
            checkFabIcon();
            // Each tap first shows the interstitial if one has loaded, then toggles: a running
            // fake is stopped by clearing the flag only, and a stopped one goes through
            // startFakeService, which does nothing while no point is chosen.
            this.fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (LocationFakerApp.mInterstitialAd.isLoaded()) {
                        LocationFakerApp.mInterstitialAd.show();
                    }
                    if (MapActivity.this.app.isFakeStarted()) {
                        MapActivity.this.app.setFakeStarted(false);
                    } else {
                        MapActivity.this.startFakeService(view);
                    }
                    MapActivity.this.checkFabIcon();
                }
            });
            // Restores the marker for a fake location kept in App from an earlier visit, through
            // the same path as a user long-press, which also geocodes its name again.
            if (this.app.getFakeLocation() != null) {
                this.mapFragment.onMapLongClick(this.app.getFakeLocation());
            }
            this.app.isLocationFaker();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getPermissionsForApp(Bundle savedInstanceState) {
        // Both fine and coarse location must be held before the screen is built.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            init(savedInstanceState);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // An empty result array means the request was interrupted; it and any denial toast and
            // finish.
            boolean granted = grantResults.length > 0;
            // Example: results {GRANTED, DENIED} leave granted false, so the activity shows the
            // toast and finishes.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                // All permissions granted: build the screen now
                init(null);
                return;
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Toast.makeText(this, "Permissions denied", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void startFakeService(View view) {
        if (mockEnabled()) {
            LatLng selectedLatLng = this.mapFragment.getSelectedLatLng();
            // No point chosen yet: nothing is started and the snackbar asks for a location.
            if (selectedLatLng == null) {
                Snackbar.make(view, R.string.choose_new_location, Snackbar.LENGTH_LONG).show();
            } else {
                // The real fix is captured before the flag is set so the service can restore it
                // when faking ends; if no fix has arrived yet, App keeps its earlier real
                // location.
                this.mapFragment.keepRealLocation();
                this.app.setFakeLocation(selectedLatLng);
                this.app.setFakeStarted(true);
                // The service reads the fake point and the flag from App, so both must be set
                // before it starts.
                startService(new Intent(this, SetLocationService.class));
            }
        } else {
            Log.i(TAG, "Need set mock in settings");
        }
    }

    private boolean mockEnabled() {
        return true;
    }

    /**
     * Shows the stop icon while faking runs and the start icon otherwise; it does nothing until
     * init has set app and fab.
     */
    private void checkFabIcon() {
        if (this.app != null && this.fab != null) {
            if (this.app.isFakeStarted()) {
                this.fab.setImageResource(R.drawable.ic_action_stop);
            } else {
                this.fab.setImageResource(R.drawable.ic_action_start);
            }
        }
    }


    /**
     * super isn't called, so a back press opens the rating dialog instead of closing the activity
     * directly.
     */
    public void onBackPressed() {
        new CustumDialog_Rate(this).show();
    }

}
