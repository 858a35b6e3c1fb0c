/*
 * Maps the app's permission request codes to Android permission names for the running API level.
 * It checks whether all of them are granted and asks the user for any that are not.
 * requestPermissions calls checkPermissions, which consults needCheckSelfPermission before
 * checking the same names getPermissionGroup would request. The request code passed to the system
 * is the same integer, so the activity's result callback can tell which group was answered.
 */
package tv.lanvalix.unicableclient.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsManager {

    // Permission request codes
    public static final int REQUEST_READ_STORAGE = 1;
    public static final int REQUEST_WRITE_STORAGE = 2;
    public static final int REQUEST_BLUETOOTH_PERMISSION = 3;
    public static final int REQUEST_LOCATION_PERMISSION = 4;
    public static final int REQUEST_CAMERA_PERMISSION = 5;
    public static final int REQUEST_NETWORK_PERMISSION = 6;
    public static final int REQUEST_WIFI_PERMISSION = 7;
    public static final int REQUEST_INTERNET_PERMISSION = 8;

    /**
     * Returns false only on an API 23+ device for an app targeting below 23, and checkPermissions
     * then reports every group as granted. If the package lookup fails, the target stays 1, so on
     * API 23+ no check is made.
     */
    private static boolean needCheckSelfPermission(@NonNull Activity activity) {
        int targetVer = 1;
        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            targetVer = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetVer >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true when the group is already granted; otherwise it starts the system dialog with
     * the code as request code and returns false, and the answer arrives later in the activity's
     * onRequestPermissionsResult.
     */
    static public boolean requestPermissions(@NonNull Activity activity, int permission) {
        if (!checkPermissions(activity, permission)) {
            ActivityCompat.requestPermissions(activity,
                    getPermissionGroup(permission),
                    permission);
            return  false;
        }
        return true;
    }

    public static boolean checkPermissions(@NonNull Activity activity, int permission) {
        // Both results start as granted, so single-permission groups depend only on permResult and
        // an unknown code reports true.
        int permResult = PackageManager.PERMISSION_GRANTED, secondPermResult = PackageManager.PERMISSION_GRANTED;

        if (needCheckSelfPermission(activity)) {
            switch (permission) {
                case REQUEST_READ_STORAGE:
                    // From API 33 the media-images permission stands in for the general storage
                    // read, matching getPermissionGroup.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        permResult = ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.READ_MEDIA_IMAGES);
                    else
                        permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    break;

                case REQUEST_WRITE_STORAGE:
                    // From API 33 WRITE_EXTERNAL_STORAGE is never granted, so it is not checked.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;

                case REQUEST_BLUETOOTH_PERMISSION:
                    // From API 31 the connect and scan permissions are checked, below it the
                    // BLUETOOTH and BLUETOOTH_ADMIN pair; both of a pair must be granted.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permResult = ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.BLUETOOTH_CONNECT);
                        secondPermResult = ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.BLUETOOTH_SCAN);
                    } else {
                        permResult = ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.BLUETOOTH);
                        secondPermResult = ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.BLUETOOTH_ADMIN);
                    }
                    break;

                case REQUEST_LOCATION_PERMISSION:
                    // Both fine and coarse location must be granted for the group to count as
                    // granted.
                    permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    secondPermResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION);

                    break;

                case REQUEST_CAMERA_PERMISSION:
                    permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.CAMERA);
                    break;

                case REQUEST_NETWORK_PERMISSION:
                    permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_NETWORK_STATE);
                    break;

                case REQUEST_WIFI_PERMISSION:
                    // Both Wi-Fi permissions must be granted for the group to count as granted.
                    permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.CHANGE_WIFI_STATE);

                    secondPermResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_WIFI_STATE);
                    break;

                case REQUEST_INTERNET_PERMISSION:
                    permResult = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.INTERNET);
                    break;

                default:
                    break;
            }
        }

        // Example: fine location granted but coarse denied gives false, and requestPermissions
        // then asks for both again.
        return (permResult == PackageManager.PERMISSION_GRANTED &&
                secondPermResult == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Lists the permissions requested for a code; an unknown code gives an empty array.
     */
    public static String[] getPermissionGroup(int permission) {
        switch (permission) {
            case REQUEST_READ_STORAGE:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                   return new String[] { Manifest.permission.READ_MEDIA_IMAGES }; // new permission introduced in API 33
                else
                return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };

            // Returned at every API level; from API 33 checkPermissions reports this group as
            // granted, so requestPermissions never asks for it there.
            case REQUEST_WRITE_STORAGE:
                return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

            case REQUEST_BLUETOOTH_PERMISSION:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // new permissions for Android 12
                    return new String[] {
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN};
                else
                    return new String[] {
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN};

            case REQUEST_LOCATION_PERMISSION:
                return new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION };

            case REQUEST_CAMERA_PERMISSION:
                return new String[] { Manifest.permission.CAMERA };

            case REQUEST_NETWORK_PERMISSION:
                return new String[] { Manifest.permission.ACCESS_NETWORK_STATE };

            case REQUEST_WIFI_PERMISSION:
                return new String[] {
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE
                };

            case REQUEST_INTERNET_PERMISSION:
                return new String[] { Manifest.permission.INTERNET };

            default:
                return new String[0];
        }

    }
}
