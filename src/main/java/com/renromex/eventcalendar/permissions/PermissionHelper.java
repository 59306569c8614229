package com.renromex.eventcalendar.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.renromex.eventcalendar.activities.BaseActivity;

public class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getSimpleName();
    // Checks if the permission has been granted
    public void requestPermission(BaseActivity activity, int req) {
        // Only request code 100 maps to a permission; any other code is answered at once as
        // denied.
        String permissionNameForRequestCode = getPermissionName(req);
        int checkSelfPermission = ContextCompat.checkSelfPermission(activity, permissionNameForRequestCode);
        // Already granted: the result callback fires immediately with the same request code,
        // without asking the user.
        if (permissionNameForRequestCode != null && checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            // If the permission has been granted, fire a callback with success status
            activity.onRequestPermissionsResult(req, new String[] {permissionNameForRequestCode}, new int[] {PackageManager.PERMISSION_GRANTED});
        } else if (permissionNameForRequestCode != null && checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // Otherwise request the permission unless a rationale should be shown, and wait for a callback result
            if (!shouldShowRationale(activity, req)) {
                // shouldShowRationale always returns false, so an ungranted mapped permission is
                // always requested here.
                ActivityCompat.requestPermissions(activity, new String[] {permissionNameForRequestCode}, req);

            }
        } else {
            // If no permission string mapping could be found for the request code, consider the request failed
            activity.onRequestPermissionsResult(req, new String[] {permissionNameForRequestCode}, new int[] {PackageManager.PERMISSION_DENIED});
        }
    }

    // For a given permission request code, checks and returns if the user should be shown an explanation for the permission
    private boolean shouldShowRationale(Activity activity, int req) {
        switch (req) {
            // calendar read request
            case 100:
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)) {
                }
                return false;
            default:
                return false;
        }
    }

    // Gets the permission string mapping for the given request code
    private String getPermissionName(int req) {
        // Keep in step with shouldShowRationale when adding request codes.
        switch (req) {
            // calendar read request
            case 100:
                return Manifest.permission.READ_CALENDAR;
            default:
                return null;
        }
    }

}
