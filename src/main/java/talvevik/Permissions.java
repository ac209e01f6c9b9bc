/*
 * Checks one runtime permission per method: camera, audio recording or external storage writing.
 * Each method returns true only when the permission is already granted. Otherwise it asks the
 * system to prompt the user with the caller's request code and returns false at once. The user's
 * answer arrives later through the activity's permission-result callback under that same code, so
 * callers must handle it there.
 */
package talvevik;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    public static boolean checkCameraPermission(Activity activity, int requestCode) {
        boolean hasPermission = true;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request does not block, so false here means only "not yet granted" and not that
            // the user refused.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
            hasPermission = false;
        }

        return hasPermission;
    }

    public static boolean checkRecordPermission(Activity activity, int requestCode) {
        boolean hasPermission = true;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            hasPermission = false;
        }
        return hasPermission;
    }

    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        boolean hasPermission = true;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            hasPermission = false;
        }
        return hasPermission;
    }
}
