/*
 * Checks and requests Android runtime permissions against the main activity, which it reaches
 * through Application.getInstance, so that activity must be set first. The request codes are
 * passed to requestPermissions and are handed back to the activity's permission result callback.
 */
package com.briridex.mediaanywhere;

import android.content.pm.PackageManager;
import android.support.v13.app.ActivityCompat;

public class PermissionHandler {
    public static final int PERMISSION_REQUEST_START_MEDIA_SERVER = 101;
    public static final int PERMISSION_REQUEST_MEDIA_DOWNLOAD = 102;

    public PermissionHandler()
    {

    }

    public boolean isPermissionGranted(String permission)
    {
        int permissionCheck = ActivityCompat.checkSelfPermission(Application.getInstance().getMainActivity(),
                permission);

        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only if the permission is already held. Otherwise it starts the system request
     * and returns false, and the outcome arrives later through the activity callback with
     * requestCode.
     */
    public boolean requestPermission(String permission, int requestCode)
    {
        boolean result = false;

        int permissionCheck = ActivityCompat.checkSelfPermission(Application.getInstance().getApplicationContext(),
                permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Application.getInstance().getMainActivity(),
                    new String[]{permission},
                    requestCode);
        }
        else
        {
            result = true;
        }

        return result;
    }
}
