package eltevo.wifiqrcatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The system's side of a permission request, as the tests play it. */
final class Permissions {
    private Permissions() {
    }

    /** The permissions named by the request the activity made last, or null if none was made. */
    static String[] asked() {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return request == null ? null : request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** The user's answer, delivered the way Android does, which first clears the pending request. */
    static void answer(Activity activity, boolean grant, String... permissions) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (grant) {
            app.grantPermissions(permissions);
        } else {
            app.denyPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, 1, data);
    }
}
