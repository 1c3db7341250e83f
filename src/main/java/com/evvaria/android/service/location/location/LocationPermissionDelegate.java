/*
 * Decides, each time the host activity resumes, whether fine location is granted, should be
 * requested, or should be treated as denied, and reports the outcome through a
 * LocationGrantedCallback. A boolean in shared preferences remembers whether asking is still
 * allowed: a denial stores false, so later resumes report denial without a request, and any grant
 * stores true again. The activity must pass its permission results to onRequestPermissionResult,
 * which hands them to PermissionService with this delegate as callback.
 */
package com.evvaria.android.service.location.location;

import android.Manifest;
import android.app.Activity;

import com.albedor.android.girders.core.io.file.SharedPreferencesStorage;
import com.evvaria.android.App;
import com.evvaria.android.permission.PermissionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationPermissionDelegate implements PermissionService.PermissionCallback {

    private static final Logger logger =  LoggerFactory.getLogger(LocationPermissionDelegate.class);

    /**
     * Shared-preferences key for whether the user may still be asked; it is read with default
     * true, so a fresh install asks.
     */
    private static final String ASK_FOR_LOCATION_PERMISSION = "l3dwf5d";

    /**
     * Replaced on each onResume and used by all later results, so onResume must run before any
     * permission result arrives.
     */
    private LocationGrantedCallback locationCallback;
    private PermissionService permissionService;
    private Activity activity;
    private SharedPreferencesStorage sharedPreferencesStorage;

    public LocationPermissionDelegate(Activity activity) {
        this.permissionService = new PermissionService();
        this.activity = activity;
        this.sharedPreferencesStorage = App.getInstance().getSharedPreferencesStorage();
    }

    /**
     * Either reports granted or denied at once, or starts a permission request whose result
     * arrives later through onRequestPermissionResult.
     */
    public void onResume(LocationGrantedCallback locationCallback) {
        this.locationCallback = locationCallback;
        askForLocationPermission();
    }

    private void askForLocationPermission() {
        boolean locationPermissionGranted = permissionService.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        logger.info("Requesting Location Permission: {}, already granted: {}", locationCallback, locationPermissionGranted);
        if (!locationPermissionGranted) {
            boolean shouldAskForLocationPermission = getStoredUserPreferenceAskForPermission();
            if (shouldAskForLocationPermission) {
                logger.info("Requesting location permission");
                this.permissionService.askForPermissions(activity, this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
            else {
                // A denial was stored earlier, so no dialog is shown; only a grant seen later,
                // such as one made in system settings, resets the flag.
                logger.info("User already denied the permission once, we do not ask again");
                this.locationCallback.onLocationDenied();
            }
        }
        else  {
            // A grant made outside the app also clears a stored denial, so a later revocation
            // leads to a new request.
            resetStoredUserPreferenceAskForPermission();
            locationCallback.onLocationGranted();
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionService.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionGranted(String permission) {
        resetStoredUserPreferenceAskForPermission();
        locationCallback.onLocationGranted();
    }

    @Override
    public void onPermissionDenied(String permission) {
        logger.info("User refused to give location permission, show explanation");
        // Stored as false, so later resumes report denial without asking.
        setStoredUserPreferenceAskForPermission(false);
        locationCallback.onLocationDenied();
    }

    /**
     * Public, so other code can allow the request to be shown again.
     */
    public void resetStoredUserPreferenceAskForPermission() {
        setStoredUserPreferenceAskForPermission(true);
    }

    private boolean getStoredUserPreferenceAskForPermission() {
        return sharedPreferencesStorage.readBoolean(ASK_FOR_LOCATION_PERMISSION, true);
    }

    private void setStoredUserPreferenceAskForPermission(boolean askForPermission) {
        sharedPreferencesStorage.storeBoolean(ASK_FOR_LOCATION_PERMISSION, askForPermission);
    }

    public interface LocationGrantedCallback {
        public void onLocationGranted();
        public void onLocationDenied();
    }
}
