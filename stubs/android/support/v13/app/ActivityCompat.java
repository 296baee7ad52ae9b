/*
 * Stand-in for support-v13's ActivityCompat, which no registry serves: v4's ActivityCompat already
 * holds the statics that the app calls (checkSelfPermission, requestPermissions).
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
    private ActivityCompat() {
    }
}
