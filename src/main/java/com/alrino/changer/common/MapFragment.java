/*
 * Shows the Google map, tracks the device's real position and lets the user pick the point to
 * fake. A GoogleApiClient built once the view exists is connected in onStart and disconnected in
 * onStop. Once connected, it centers on the last known fix and asks the fused provider for updates
 * every 500 ms; updates pause in onPause and resume in onResume. Each update replaces
 * mCurrentLocation, which keepRealLocation copies into App and which the my-location button flies
 * to. A long press or a search hit becomes the selected point: it is written to App with its
 * reverse-geocoded address and drawn as the only marker.
 */
package com.alrino.changer.common;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alrino.changer.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapFragment extends SupportMapFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, LocationListener {
    private static String TAG = "com.exampledev.common.MapFragment";
    private App app;
    /**
     * Latest real fix, first from getLastLocation on connect and then from each update; null until
     * one arrives.
     */
    private Location mCurrentLocation;
    private GoogleApiClient mGoogleApiClient;
    private SearchView searchView;
    /**
     * Point picked by long press or search; MapActivity reads it to start faking, and it is null
     * until the first pick.
     */
    private LatLng selectedLatLng;

    class LocationSettingsDialogListener implements DialogInterface.OnClickListener {

        /**
         * Sends the user to the system location-source settings and closes the dialog.
         */
        public void onClick(DialogInterface dialog, int which) {
            MapFragment.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            dialog.dismiss();
        }
    }

    class NoOpDialogClickListener implements DialogInterface.OnClickListener {

        /**
         * Handler for the cancel button; the dialog closes with no further action.
         */
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search action appears.
        setHasOptionsMenu(true);
        this.app = (App) getActivity().getApplication();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client is built here and connected in onStart; onStart, onPause and onResume use it
        // without a null check, so they rely on this running first.
        this.mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        initListeners();
    }

    private void initListeners() {
        // Marker, click and long-press handlers are wired once the map is ready; the my-location
        // layer is turned on only if either location permission is held, since
        // setMyLocationEnabled needs one of them.
        getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMarkerClickListener(MapFragment.this);
                googleMap.setOnMapLongClickListener(MapFragment.this);
                googleMap.setOnMapClickListener(MapFragment.this);
                if (ContextCompat.checkSelfPermission(MapFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MapFragment.this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.setOnMyLocationButtonClickListener(MapFragment.this);
                }
            }
        });
    }

    public void onStart() {
        super.onStart();
        this.mGoogleApiClient.connect();
    }

    public void onStop() {
        super.onStop();
        if (this.mGoogleApiClient != null && this.mGoogleApiClient.isConnected()) {
            this.mGoogleApiClient.disconnect();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) myActionMenuItem.getActionView();
        // Submitting geocodes the text and collapses the action view, and returning true marks the
        // submit as handled; text changes are ignored.
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                Log.i(MapFragment.TAG, query);
                MapFragment.this.search(query);
                if (MapFragment.this.searchView.isIconified()) {
                    MapFragment.this.searchView.setIconified(true);
                }
                myActionMenuItem.collapseActionView();
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Before KitKat, location counts as on when the allowed-providers list is non-empty; from
     * KitKat on, when LOCATION_MODE is anything but off. A missing setting is printed and reported
     * as off.
     */
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void checkLocationServiceEnabled() {
        // This runs on every resume, so the prompt returns each time the screen comes back while
        // location is off.
        if (!isLocationEnabled(getActivity())) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.location_off)
                    .setPositiveButton(R.string.location_settings, new LocationSettingsDialogListener())
                    .setNegativeButton(R.string.cancel, new NoOpDialogClickListener()).show();
        }
    }

    /**
     * Takes only the first geocoder match, selects it exactly as a long press would, then zooms
     * the camera to it. No match does nothing; a geocoder error is logged and shown as a short
     * toast.
     */
    private void search(String query) {
        try {
            Geocoder coder = new Geocoder(getActivity());
            List<Address> listAddress = coder.getFromLocationName(query, 1);
            if (listAddress.size() > 0) {
                LatLng ll = new LatLng(listAddress.get(0).getLatitude(), listAddress.get(0).getLongitude());
                onMapLongClick(ll);
                initCamera(ll);
            }
        } catch (Exception ex) {
            Log.e(TAG, "search fail", ex);
            Toast.makeText(getActivity(), R.string.search_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onConnected(@Nullable Bundle bundle) {
        // Example: with no cached fix, getLastLocation returns null, the camera stays where it is,
        // and the first update fills mCurrentLocation later.
        this.mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
        if (this.mCurrentLocation != null) {
            initCamera(this.mCurrentLocation);
        }
        if (this.mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // The normal and the fastest interval are both 500 ms, so updates arrive about twice a
        // second while the fragment is resumed.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(500);
        mLocationRequest.setFastestInterval(500);
        LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, mLocationRequest, this);
    }

    public void onPause() {
        super.onPause();
        // Stopped only when connected, to match onResume, which restarts them only when connected;
        // the first start after connecting comes from onConnected.
        if (this.mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    public void onResume() {
        super.onResume();
        checkLocationServiceEnabled();
        if (this.mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this);
    }

    /**
     * Both overloads build the same north-up, untilted view at zoom 16 and animate to it once the
     * map is ready; this one first converts the Location to a LatLng.
     */
    private void initCamera(Location location) {
        final CameraPosition position = CameraPosition.builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(16.0f).bearing(0.0f).tilt(0.0f).build();
        getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), null);
            }
        });
    }

    private void initCamera(LatLng latLng) {
        final CameraPosition position = CameraPosition.builder().target(latLng).zoom(16.0f).bearing(0.0f).tilt(0.0f).build();
        getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), null);
            }
        });
    }

    /**
     * Writes the point to both selectedLatLng and App, so a restored fake location also becomes
     * the selection. The map is cleared before the marker is added, leaving one marker titled with
     * the address, which may be empty.
     */
    public void onMapLongClick(LatLng latLng) {
        this.selectedLatLng = latLng;
        this.app.setFakeLocation(latLng);
        String address = getAddressFromLatLng(latLng);
        this.app.setLocationName(address);
        final MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        markerOptions.title(address);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                googleMap.clear();
                googleMap.addMarker(markerOptions);
            }
        });
    }

    /**
     * Reverse-geocodes the point to the first address line of the first match. A null list, an
     * empty list (whose get(0) throws) or any geocoder failure all give an empty string, which App
     * then stores as the name.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null) {
                return addresses.get(0).getAddressLine(0);
            }
            return "";
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return "";
        }
    }

    public void onMapClick(LatLng latLng) {
    }

    /**
     * Returning true consumes the click, so the map's default camera move is skipped and only the
     * info window opens.
     */
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    public LatLng getSelectedLatLng() {
        return this.selectedLatLng;
    }

    /**
     * Returning true replaces the default behavior with an animation to the last stored fix; with
     * no fix yet, the tap does nothing.
     */
    public boolean onMyLocationButtonClick() {
        if (this.mCurrentLocation != null) {
            initCamera(this.mCurrentLocation);
        }
        return true;
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    public void onLocationChanged(Location location) {
        this.mCurrentLocation = location;
    }

    /**
     * Copies the current real fix into App for the service to restore later; with no fix yet,
     * App's earlier real location is left as it is.
     */
    public void keepRealLocation() {
        if (this.mCurrentLocation != null) {
            this.app.setRealLocation(new LatLng(this.mCurrentLocation.getLatitude(), this.mCurrentLocation.getLongitude()));
        }
    }
}
