/*
 * Serves as the base for the app's activities by checking runtime permissions and asking for any
 * that are missing. hasPermission first passes the name through requestedPermissionValidate, which
 * swaps Bluetooth permission names to suit the running Android release. It then checks the
 * resulting name and, if that permission is not granted, starts a request and answers false at
 * once. checkMandatoryPermissionBluetooth chains these checks for the Bluetooth and location set.
 * The system's answer arrives later in onRequestPermissionsResult, which only logs which
 * permissions stayed denied, so callers learn the outcome only by checking again on a later call.
 */
package com.selsaro.mobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.selsaro.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean activityShouldShowRequestPermissionRationale(final String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            return false;
        }
        Log.e(LOG_TAG, "should request permission rationale: " + permission);
        return true;
    }

    public static final String LOG_TAG = "BASE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * One request code is used for every request made here, so onRequestPermissionsResult can pick
     * out its own answers and hand every other code to the superclass.
     */
    private final static int PERMISSIONS_REQUEST_CODE = 1;

    private void checkMandatoryPermissions() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(LOG_TAG, this.getClass() + ".onCreate.ACCESS_FINE_LOCATION not granted");
            return;
        }
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.e(LOG_TAG, this.getClass() + ".onCreate.ACCESS_COARSE_LOCATION not granted");
        }
    }

    /**
     * Maps a permission name to the one that applies on the running release, or to null when none
     * applies. Below Android 12 (S), BLUETOOTH_SCAN becomes BLUETOOTH_ADMIN and BLUETOOTH_CONNECT
     * becomes BLUETOOTH. From S on, BLUETOOTH_ADMIN and BLUETOOTH become null. Any other name,
     * such as ACCESS_FINE_LOCATION, is returned unchanged.
     */
    private String requestedPermissionValidate(String requestedPermission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (requestedPermission == Manifest.permission.BLUETOOTH_SCAN) {
                requestedPermission = Manifest.permission.BLUETOOTH_ADMIN;
            } else if (requestedPermission == Manifest.permission.BLUETOOTH_CONNECT){
                requestedPermission = Manifest.permission.BLUETOOTH;
            }
        } else {
            if (requestedPermission == Manifest.permission.BLUETOOTH_ADMIN) {
                requestedPermission = null;
            } else if (requestedPermission == Manifest.permission.BLUETOOTH) {
                requestedPermission = null;
            }
        }
        return requestedPermission;
    }

    /**
     * Checks six permissions in a fixed order and returns false at the first one that is missing,
     * so one call starts at most one permission request. A true result means every check passed at
     * the moment of the call; a false result means the user is being asked and the caller should
     * try again later.
     */
    public boolean checkMandatoryPermissionBluetooth() {
        Log.d(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth");
        if (!hasPermission(Manifest.permission.BLUETOOTH)) {
            Log.e(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth.BLUETOOTH not granted");
            return false;
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            Log.e(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth.BLUETOOTH_CONNECT not granted");
            return false;
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.e(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth.BLUETOOTH_ADMIN not granted");
            return false;
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            Log.e(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth.BLUETOOTH_SCAN not granted");
            return false;
        }
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.e(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth.ACCESS_COARSE_LOCATION not granted");
            return false;
        }
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(LOG_TAG, this.getClass() + ".checkMandatoryPermissionBluetooth.ACCESS_FINE_LOCATION not granted");
            return false;
        }

        return true;
    }

    /**
     * Returns false only when the mapped permission is not granted. In that case it has already
     * started a request, either directly or after a non-cancelable dialog whose OK button makes
     * the request, and it does not wait for the user's answer.
     */
    protected boolean hasPermission(final String permission) {
        Log.d(LOG_TAG, this.getClass() + ".checkPermission: " + permission);
        String finalRequestedPermission = requestedPermissionValidate(permission);
        // A null mapping means the permission has no counterpart on this release, so the method
        // falls through to return true.
        if(finalRequestedPermission != null) {
            int permissionStatus = ActivityCompat.checkSelfPermission(this, finalRequestedPermission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_TAG, "not granted permission: " + finalRequestedPermission);
                if (activityShouldShowRequestPermissionRationale(finalRequestedPermission)) { // Explain to the user why the permission is needed before requesting it.
                    Log.d(LOG_TAG, "shouldShowExplanation");
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.permissions_info)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            requestPermission(finalRequestedPermission);
                                        }
                                    }
                            )
                            .setCancelable(false)
                            .show();
                } else {
                    requestPermission(finalRequestedPermission);
                }
                return false; // prvne dam povolit permission
            } else {
                Log.d(LOG_TAG, finalRequestedPermission + ", granted ok");
            }
        }
        return true;
    }

    private void requestPermission(final String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Collects the permissions whose result is not PERMISSION_GRANTED, pairing the two arrays by
     * index, so permissions must be at least as long as grantResults. For permissions {A, B} with
     * results {GRANTED, DENIED} it returns {B}; an empty grantResults gives an empty array.
     */
    private static String[] verifyPermissions(final String[] permissions, final int[] grantResults) {
        List<String> permissionsNotVerified = new ArrayList<>();
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                final int grantResult = grantResults[i];
                final String permission = permissions[i];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsNotVerified.add(permission);
                }
            }
        }
        return permissionsNotVerified.toArray(new String[permissionsNotVerified.size()]);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Turns the integer results into text such as "0, -1" for the log line, where 0 is
            // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
            String grantRes = Arrays.stream(grantResults).mapToObj(String::valueOf).collect(Collectors.joining(", "));
            Log.d(LOG_TAG, "Received REQUEST_PERMISSIONS: " + TextUtils.join(", ", permissions) + ", results: " + grantRes);

            String[] permissionWhichWasNotVerified = BaseActivity.verifyPermissions(permissions, grantResults);
            // Both branches only log; nothing here re-runs a check or repeats a request.
            if (permissionWhichWasNotVerified.length > 0) {
                Log.d(LOG_TAG, "All required permissions were NOT granted." + TextUtils.join(", ", permissionWhichWasNotVerified));
            } else {
                Log.d(LOG_TAG, "All required permissions have been granted.");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
