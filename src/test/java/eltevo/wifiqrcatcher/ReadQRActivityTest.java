/*
 * Feeds ReadQRActivity scanned codes by calling handleResult directly, since no camera runs here.
 * Nearby networks come from ShadowWifiManager, and granted permissions from the shadow
 * application. A code holds Base64 text: a password alone is copied to the clipboard, while
 * "password___network" joins that network when it is in the scan. If the network is missing, the
 * password is copied and the toast shows the settings path. Camera and Wi-Fi permission answers
 * are played through Permissions.
 */
package eltevo.wifiqrcatcher;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class ReadQRActivityTest {
    /**
     * The order matters: assertArrayEquals compares the activity's request to this array element
     * by element. WIFI[4], fine location, is the one whose rationale flag the tests toggle.
     */
    private static final String[] WIFI = {"android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager shadowWifi = shadowOf(wifi);

    private ReadQRActivity open(String... granted) {
        // Granting before the build lets onCreate see the permissions. open() with no arguments
        // leaves the camera ungranted, so the activity requests it.
        shadowOf(app).grantPermissions(granted);
        return Robolectric.buildActivity(ReadQRActivity.class).setup().get();
    }

    /** The scanner hands the activity a code with the Base64 of text. */
    private static void scan(ReadQRActivity activity, String text) {
        Result result = new Result();
        // Base64.DEFAULT line-wraps and adds a trailing newline, which the activity's decode must
        // accept.
        result.setContents(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
        activity.handleResult(result);
    }

    private static ScanResult network(String ssid, String capabilities) {
        // Only SSID and capabilities are set, so these are all the activity can use to match a
        // network and pick its key type.
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.capabilities = capabilities;
        return network;
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws if nothing was copied, so calling it also asserts that a clip exists.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void passwordOnlyCodeCopiesThePassword() {
        ReadQRActivity activity = open(CAMERA);
        scan(activity, "secret");
        assertEquals("secret", clipboard());
        // The toast ends in the settings path the user should follow.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("> Wi-Fi"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenWaitsForACodeOfThisApp() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the interstitial's load fails and its failure callback is posted
        // to the main looper. The activity must stay open through that.
        shadowOf(connectivity).setActiveNetworkInfo(null); // offline, so the ad fails to load
        ReadQRActivity activity = open(CAMERA);
        assertFalse(activity.isFinishing());

        Result foreign = new Result();
        foreign.setContents("WIFI:S:Home;T:WPA;P:secret;;"); // "WIFISHome" is no Base64
        // A code from another app is ignored and the screen keeps waiting. The later valid scan
        // proves it still works.
        activity.handleResult(foreign);
        assertFalse(activity.isFinishing());

        scan(activity, "secret");
        assertEquals("secret", clipboard());
    }

    /** Scans the code of HomeNet, with every permission held, while the given networks are around. */
    private ReadQRActivity scanHomeNet(List<ScanResult> around) {
        ReadQRActivity activity = open(CAMERA);
        // The Wi-Fi permissions are granted after launch but before the scan, so the join path
        // runs without a request.
        shadowOf(app).grantPermissions(WIFI);
        // Scan results are set before the scan, because the activity reads them while handling it.
        shadowWifi.setScanResults(around);
        scan(activity, "secret___HomeNet");
        return activity;
    }

    /** Scans the code of HomeNet with the given networks around and returns the network added. */
    private WifiConfiguration join(ScanResult... around) {
        ReadQRActivity activity = scanHomeNet(Arrays.asList(around));
        // The dialog shows right after the scan. Idling then runs the posted work that adds and
        // enables the network.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Connecting) + " HomeNet", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        List<WifiConfiguration> known = wifi.getConfiguredNetworks();
        // The newly added network is the last configured one.
        WifiConfiguration added = known.get(known.size() - 1);
        // The SSID is stored in quotes, as WifiConfiguration expects for a plain-text name.
        assertEquals("\"HomeNet\"", added.SSID);
        assertTrue(shadowWifi.isNetworkEnabled(added.networkId));
        return added;
    }

    @Test
    public void networkCodeJoinsTheScannedNetwork() {
        // HomeNet is picked by SSID among other networks. A WPA capability puts the quoted
        // password in preSharedKey, while "[WEP]" puts it in wepKeys[0].
        assertEquals("\"secret\"", join(network("Other", "[WPA2-PSK-CCMP]"),
                network("HomeNet", "[WPA2-PSK-CCMP][ESS]")).preSharedKey);
        assertEquals("\"secret\"", join(network("HomeNet", "[WEP][ESS]")).wepKeys[0]);
    }

    @Test
    public void networkMissingFromTheScanCopiesThePassword() {
        // One scan with only another network and one empty scan. Each runs a fresh activity.
        List<List<ScanResult>> scans = Arrays.asList(Arrays.asList(network("Other", "[WPA2-PSK-CCMP]")),
                new ArrayList<>());
        for (List<ScanResult> found : scans) {
            ReadQRActivity activity = scanHomeNet(found);
            // The scan-results broadcast, delivered by idling, is when the activity sees HomeNet
            // is absent and copies the password instead.
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("secret", clipboard());
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("> Wi-Fi > HomeNet"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void cameraRefusedEndsTheScreen() throws Exception {
        ReadQRActivity activity = open();
        // Without the camera permission, the activity requests it as it opens.
        assertArrayEquals(new String[]{CAMERA}, Permissions.asked());
        Permissions.answer(activity, false, CAMERA);
        assertEquals(app.getString(R.string.camera_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiPermissionsAreAskedAgainUntilGranted() throws Exception {
        ReadQRActivity activity = open(CAMERA);
        scan(activity, "secret___HomeNet");
        assertArrayEquals(WIFI, Permissions.asked());
        // While the rationale flag is true, a denial shows the Wi-Fi toast and the activity asks
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WIFI[4], true);
        Permissions.answer(activity, false, WIFI);
        assertEquals(app.getString(R.string.wifi_permissions), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(WIFI, Permissions.asked());

        // After "don't ask again" Android refuses at once, so asking again would loop.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WIFI[4], false);
        Permissions.answer(activity, false, WIFI);
        // Null means no new request was started.
        assertNull(Permissions.asked());

        // Granting continues with the code scanned before the request and shows the connect
        // dialog.
        Permissions.answer(activity, true, WIFI);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
