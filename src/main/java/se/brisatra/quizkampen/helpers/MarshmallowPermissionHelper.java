package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions (Android 6 and later): asks for those not granted yet and remembers which
 * have been asked for, so that an explanation is shown before the first request only.
 */
public class MarshmallowPermissionHelper {

    private static final String PREFS = "permissions_asked";

    public static boolean hasBeenAskedFor(Context context, String permission) {
        return prefs(context).getBoolean(permission, false);
    }

    /**
     * Requests those of permissions that are not granted; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     *
     * @return true when all of them were granted already
     */
    public static boolean checkOrRequestPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        SharedPreferences.Editor editor = prefs(activity).edit();
        for (String permission : missing) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
