/*
 * Lets the user describe where an SOS alarm is happening and attaches a device position to it.
 * onCreate collects the names of sectors that belong to confirmed or unconfirmed alarms, and msg()
 * offers them as hints in an edit dialog. initMap warns when no location provider is on and asks
 * for the map asynchronously. onMapReady then builds the high-accuracy request and starts updates,
 * which onPause and onResume stop and restart. Each accepted fix updates mLat, mLon, mAccuracy and
 * mLastTimestamp, and getCoordinates and getLocation hand these values to the alarm-creation flow
 * through ISOSLocation.
 */
package com.gardevo.eva.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.fragments.alarm_create.ISOSLocation;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlarmSOSLocationFragment extends Fragment implements ISOSLocation, OnMapReadyCallback {

    public static final String TAG = AlarmSOSLocationFragment.class.getSimpleName();

    /**
     * These view fields are bound once the view exists and set back to null when it is destroyed,
     * so view callbacks may only touch them in between.
     */
    public EditText msg;

    public TextView coordinates;

    public TextView accuracy;

    public ViewGroup loadingCoordinates;

    public ViewGroup noConnectionView;

    public ImageButton btnConnect;

    public EVADatabaseHelper mDbHelper;
    public EVABaseDaoImpl<DbAlarm, Long> mAlarmDao;

    public EditWithHintsDialogFragment dialogFragment;
    /**
     * Holds distinct sector names as strings, offered as hints in the location dialog. It is
     * filled once in onCreate.
     */
    public List activeSectors;

    public GoogleMap mGoogleMap;
    public FusedLocationProviderClient mFusedLocationClient;
    public LocationRequest mLocationRequest;

    /**
     * Holds the latest accepted fix. Both values stay 0 until a fix passes the accuracy check, and
     * getCoordinates reads 0 as no position.
     */
    public double mLat;
    public double mLon;
    public double mAccuracy;
    /**
     * Set from EVAUtils.getCurrentTime when a fix is accepted, not from the Location's own
     * timestamp.
     */
    public Date mLastTimestamp;

    /**
     * True until the first fix after each initMap. That fix zooms the camera to level 18, and
     * later fixes only pan.
     */
    public boolean isFirstInit = true;

    public android.app.AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure here, including a database error thrown by generateSectorsList, is only
        // logged, and the fragment carries on with whatever sectors were already collected.
        try {
            mDbHelper = EVApplication.mInstance.getDatabaseHelper();
            mAlarmDao = new EVABaseDaoImpl<>(mDbHelper.getConnectionSource(), DbAlarm.class);
            activeSectors = new ArrayList();
            generateSectorsList();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getAlarmDao", e);
        }
    }

    public void msg() {
        try {
            // Prefills the dialog with the trimmed field text and offers the active sector names
            // as hints. The committed text replaces the field content and moves the cursor to the
            // end.
            dialogFragment = EditWithHintsDialogFragment_.builder().build();
            dialogFragment.setData(msg.getText().toString().trim(), activeSectors, msg.getText().toString().trim(), getString(R.string.sos_location_hint),
                    getString(R.string.alarm_location), true, new EditWithHintsDialogFragment.EditStatusDialogCallback() {
                        @Override
                        public void onCommitStatusEdit(Object o, String newString) {
                            msg.setText(newString);
                            try {
                                // setSelection throws if the field ends up holding fewer
                                // characters than newString, so that case is logged instead of
                                // crashing.
                                msg.setSelection(newString.length());
                            } catch (IndexOutOfBoundsException e) {
                                LogWrapper.e(TAG, "setSelection", e);
                            }
                        }
                    });
            dialogFragment.show(getChildFragmentManager(), "edit_text");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map sits in the activity's platform fragment manager under R.id.map, not in this
        // fragment's child manager, so it has to be removed by hand. commitAllowingStateLoss lets
        // the removal run even after the activity has saved its state.
        MapFragment mapFrag = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        if (mapFrag != null) {
            getActivity().getFragmentManager().beginTransaction().remove(mapFrag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setMyLocationEnabled needs location permission, so the my-location layer is switched off
        // only when both fine and coarse permission are held.
        if (mGoogleMap != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            mGoogleMap.setMyLocationEnabled(false);
        }
        try {
            // Each dialog is dismissed allowing state loss and its reference cleared, so none
            // outlives the fragment. Errors are only logged.
            if (dialogFragment != null && dialogFragment.isVisible()) {
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initMap needs getActivity() and the map fragment in the activity's manager, so it runs
        // only once the activity exists.
        initMap();
    }

    /**
     * Retry for the no-connection view. It shows the loading state again and repeats initMap,
     * which resets isFirstInit so the next fix zooms in again.
     */
    public void btnConnect() {
        loadingCoordinates.setVisibility(View.VISIBLE);
        noConnectionView.setVisibility(View.GONE);
        initMap();
    }

    /**
     * Offers to open the system location settings. Both buttons dismiss the dialog and clear
     * mAlertDialog, leaving onDestroy nothing to dismiss.
     */
    private void showAlertDialog() {
        try {
            mAlertDialog = new android.app.AlertDialog.Builder(getActivity())
                    .setMessage(R.string.turn_gps_on)
                    .setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .setNegativeButton(R.string.notification_self_out_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    public void initMap() {
        isFirstInit = true;
        // The client is created before the provider check, so onMapReady, onPause and onResume can
        // use it even when the warning path runs.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        try {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The no-connection view and the prompt appear only when both the GPS and the network
            // providers are off. The map is requested in every case.
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps_enabled && !network_enabled) {
                loadingCoordinates.setVisibility(View.GONE);
                noConnectionView.setVisibility(View.VISIBLE);
                showAlertDialog();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady on this fragment is called back once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop here and are requested again in onResume once the map has been set up.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates restart only after onMapReady has built mLocationRequest and only with fine
        // permission. Before the map is ready this does nothing, and onMapReady starts the updates
        // itself.
        if (mFusedLocationClient != null && mLocationRequest != null
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    /**
     * Any SQLException from the query goes to the caller, onCreate, which logs it.
     */
    public final void generateSectorsList() throws SQLException {
        // Selects alarms whose current_status is CONFIRMED or UNCONFIRMED, then merges the sector
        // names of each alarm into activeSectors. The contains check keeps each name once, so two
        // alarms that both lie in sector "A" add a single "A".
        List<DbAlarm> activeAlarms = mAlarmDao.queryBuilder().where()
                .eq("current_status", DbAlarm.State.CONFIRMED).or()
                .eq("current_status", DbAlarm.State.UNCONFIRMED).query();

        for (DbAlarm alarm : activeAlarms) {
            List<DbSectorsMapEntry> sectors = SectorsController.getInstance(mDbHelper).loadSectorsForAlarm(alarm);
            for (DbSectorsMapEntry sector : sectors) {
                if (!activeSectors.contains(sector.getName())) {
                    activeSectors.add(sector.getName());
                }
            }
        }
    }

    @Override
    public String getLocation() {
        // Returns the raw field text, which may be empty or carry surrounding spaces.
        return msg.getText().toString();
    }

    @Override
    public NetAlarmCoordinates getCoordinates() {
        // A latitude or longitude of exactly 0 counts as no fix, so this returns null until the
        // first accepted fix.
        if (mLat != 0 && mLon != 0) {
            return new NetAlarmCoordinates(mLat, mLon, mAccuracy, mLastTimestamp);
        } else {
            return null;
        }
    }

    /**
     * Receives batches of locations from the fused provider and uses only the last location in
     * each batch.
     */
    public LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            if (locationList.size() > 0) {
                Location location = locationList.get(locationList.size() - 1);
                // Ignore fixes that are too inaccurate
                if (location.getAccuracy() > 200.0F) {
                    return;
                }
                // Both status views are hidden only here, so the coordinates appear only once a
                // usable fix exists.
                loadingCoordinates.setVisibility(View.GONE);
                noConnectionView.setVisibility(View.GONE);
                mLat = location.getLatitude();
                mLon = location.getLongitude();
                mAccuracy = location.getAccuracy();
                mLastTimestamp = new Date(EVAUtils.getCurrentTime());

                coordinates.setText(getString(R.string.latitude, mLat) + "\n" + getString(R.string.longitude, mLon));
                // Formats accuracy to two decimals, so 12.3456 becomes "12.35". A reported
                // accuracy of 0 shows the unknown text instead.
                accuracy.setText((mAccuracy != 0) ? String.format(getString(R.string.accuracy), String.format("%.2f", mAccuracy)) : getString(R.string.unknown));

                if (isFirstInit) {
                    isFirstInit = false;
                    // mGoogleMap is set in onMapReady, and updates are only requested from there
                    // or from onResume after it, so the map exists when fixes arrive.
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));
                } else {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        if (mGoogleMap != null) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Updates and the my-location layer start only with fine permission. Without it the
            // map shows but no fix arrives, and the loading view stays up.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                mGoogleMap.setMyLocationEnabled(true);
            }
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }
}
