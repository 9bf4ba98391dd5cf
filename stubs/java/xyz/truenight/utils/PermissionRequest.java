// Stand-in for the truenight android-utils library (not served by any registry): asks a fragment
// for runtime permissions and answers through the fragment's onRequestPermissionsResult, which
// must pass its results to PermissionRequest.onRequestPermissionsResult.
package xyz.truenight.utils;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public final class PermissionRequest {
    private static final int REQUEST_CODE = 42167;

    // The one request waiting for its answer; a newer request replaces it.
    private static Response pending;

    public interface Response {
        void permissionGranted();

        void permissionDenied();
    }

    private PermissionRequest() {
    }

    public static boolean hasAllPermission(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void getPermission(Fragment fragment, String[] permissions, Response response) {
        pending = response;
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * Granted only when every asked permission is granted; other request codes are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) return;
        Response response = pending;
        pending = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            response.permissionGranted();
        } else {
            response.permissionDenied();
        }
    }
}
