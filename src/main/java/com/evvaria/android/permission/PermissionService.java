/*
 * Wraps the runtime permission flow for an Activity. askForPermissions checks each permission,
 * reports the ones already granted to the callback on the UI thread, and sends the others in one
 * system request tagged with a fixed code. The activity must forward its own
 * onRequestPermissionsResult to the method of the same name here, together with a callback, which
 * then reports each permission as granted or denied. The callback given to askForPermissions
 * receives only the already granted permissions. The outcome of the system request goes to
 * whichever callback is passed with the forwarded result. startSettingsActivity opens the app's
 * details page in system settings.
 */
package com.evvaria.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionService {

    private static final Logger logger = LoggerFactory.getLogger(PermissionService.class);
    /**
     * The permission request int is always EVVARIA_PERMISSION_REQUEST;
     * the result reports each requested permission individually.
     */
    private static final int EVVARIA_PERMISSION_REQUEST = 213;

    /**
     * Reports already granted permissions to the callback on the UI thread and
     * requests all the others in a single request.
     */
    public void askForPermissions(final Activity activity,final PermissionCallback callback,final String ...permissions){
        // Collects each permission that is not yet granted, so they can be asked for together.
        List<String> permissionsThatNeedNoExplanation = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            boolean permissionGranted = isPermissionGranted(activity,permission);
            logger.info("Permission {}, already granted: {}",permission,permissionGranted);
            if(!permissionGranted){
                permissionsThatNeedNoExplanation.add(permission);
            }else{
                // Each granted permission gets its own runnable. runOnUiThread runs it at once
                // when already on the UI thread, otherwise it is posted.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("Permission {} is already granted",permission);
                        callback.onPermissionGranted(permission);
                    }
                });
            }
        }
        // When every permission is already granted, no request is made and no result callback will
        // follow.
        if(permissionsThatNeedNoExplanation.size() > 0){
            logger.info("{} permissions do not need explanation rationale",permissionsThatNeedNoExplanation.size());
            // requestPermissions takes a String array, so the list is copied into one sized to
            // match.
            final String[] permissionsThatNeedGranting = new String[permissionsThatNeedNoExplanation.size()];
            permissionsThatNeedNoExplanation.toArray(permissionsThatNeedGranting);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (String permission : permissionsThatNeedGranting) {
                        logger.info("Requesting permission: {}",permission);
                    }
                    // The system shows its dialog and later delivers the answers to the activity's
                    // onRequestPermissionsResult with this request code.
                    ActivityCompat.requestPermissions(activity,permissionsThatNeedGranting,EVVARIA_PERMISSION_REQUEST);
                }
            });
        }
    }

    public void askForPermission(Activity activity, PermissionCallback callback, String permission){
        // The single permission becomes a one-element varargs array, so it follows the same path.
        askForPermissions(activity,callback,permission);
    }


    public void startSettingsActivity(Activity activity,String app_package_name) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<app_package_name>, which the details-settings action
        // uses to select the app.
        Uri uri = Uri.fromParts("package", app_package_name, null);
        i.setData(uri);
        activity.startActivity(i);
    }



    /**
     * Quickly determines if the permission has already been granted
     */
    public boolean isPermissionGranted(Context context,String requiredPermission){
        // The application context is used for the check, and the result is true only when the
        // answer equals PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context.getApplicationContext(),requiredPermission) == PackageManager.PERMISSION_GRANTED;

    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults,PermissionCallback callback){
        // permissions may be null here, so the count is guarded for logging only.
        logger.info("Permission result for {} permissions",permissions != null ? permissions.length : 0);
        if(callback != null){
            // A null callback, or a result for another request code, is dropped silently.
            if(requestCode == EVVARIA_PERMISSION_REQUEST) {
                // Entries are paired by index. For permissions {CAMERA, LOCATION} with
                // grantResults {GRANTED, DENIED}, CAMERA is reported as granted and LOCATION as
                // denied.
                for (int i = 0; i < grantResults.length; i++) {
                    String permission = permissions[i];
                    boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    logger.info("Permission result for {}, granted: {}",permission,permissionGranted);
                    if(permissionGranted){
                        callback.onPermissionGranted(permission);
                    }else{
                        callback.onPermissionDenied(permission);
                    }
                }
            }
        }
    }

    /**
     * Implemented by the caller to receive one call per permission, from either the
     * already-granted path or the forwarded result.
     */
    public interface PermissionCallback {
        /**
         * The user granted the permission to use the required feature
         */
        void onPermissionGranted(String permission);

        /**
         * The user denied the permission to use the required feature
         */
        void onPermissionDenied(String permission);

    }
}
