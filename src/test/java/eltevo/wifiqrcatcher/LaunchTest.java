/*
 * Asks the package manager for the app's launcher entries, expects exactly two and takes each one
 * through the launch lifecycle with the launcher intent, failing if any finishes at once.
 */
package eltevo.wifiqrcatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app: each launcher activity of the manifest is created, started and resumed. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void eachLauncherActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Pins the manifest to two launcher entries, so adding or removing one means updating this
        // count.
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // asSubclass throws ClassCastException if a manifest entry is not an Activity.
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // Copies the action and category, so each activity is launched as it would be from the
            // launcher.
            Intent start = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type, start).setup().get();
            assertFalse(activity.isFinishing());
        }
    }
}
