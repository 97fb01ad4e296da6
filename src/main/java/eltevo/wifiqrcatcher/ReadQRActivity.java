/*
 * Scans a QR code, decodes its first semicolon-separated field from Base64 into a password and an
 * optional network name separated by "___", and then either copies the password to the clipboard
 * or looks for that network and joins it. With a name, handleResult calls performWifiSettings,
 * which starts an asynchronous scan. WifiReceiver matches the results by SSID, fills the shared
 * field conf and shows an interstitial ad, whose close or load failure calls continueAfterAd.
 * continueAfterAd connects when readNetworkName and conf are both set and otherwise falls back to
 * copyToClipboardAndShowToast. Camera permission is checked first and the Wi-Fi and location set
 * before scanning, and onRequestPermissionsResult resumes the flow.
 */
package eltevo.wifiqrcatcher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Implements ResultHandler so the ZBar scanner view delivers each decoded code to handleResult.
 */
public class ReadQRActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    private FirebaseAnalytics mFirebaseAnalytics;
    ZBarScannerView mScannerView;
    /**
     * readNetworkName stays null for a password-only code, and continueAfterAd relies on that to
     * choose copying over connecting.
     */
    String readNetworkName,readNetworkPassword,alertString;
    ProgressDialog progress;
    /**
     * Non-null only after WifiReceiver finds the scanned SSID; the ad listener and continueAfterAd
     * use it to tell "network found" from "nothing to connect".
     */
    WifiConfiguration conf;
    WifiManager wifi;
    WifiReceiver wifiReceiver;
    /**
     * Tracks registration so each unregisterReceiver call follows a register; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    boolean wifiReceiverRegistered = false;
    InterstitialAd mInterstitialAd;
    boolean didRequestSecondInterstitial = false; // solo se pide un segundo anuncio una vez
    /**
     * onRequestPermissionsResult recognises this request by its first entry, so CHANGE_WIFI_STATE
     * must stay first.
     */
    String[] requiredPermissions = new String[]{"android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.searching));
        // Not cancelable, so the dialog stays up until WifiReceiver dismisses it when scan results
        // arrive.
        progress.setCancelable(false);

        // Loading starts here so the ad may be ready by the time a code is read.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i("ADS TEST","CLOSED");
                continueAfterAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i("ADS TEST","FAILED");
                // Only a matched network waits for an ad; before that, a failed load has nothing
                // to continue.
                if (conf != null) continueAfterAd();
            }
        });

        // The first ad is requested before any scan, so it is loading while the camera runs.
        requestNewInterstitial();

        // chequear permiso de camara
        String[] cameraPermission = new String[]{"android.permission.CAMERA"};
        // wifi and wifiReceiver are only created once the camera is allowed; until then they are
        // null and onResume skips registration.
        if (checkPermission(cameraPermission)) {
            launchCamera();
            wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            wifiReceiver = new WifiReceiver();
        } else {
            requestPermissions(cameraPermission);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScannerView != null) {
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera(); // Start camera on resume
            mScannerView.setAutoFocus(true);
        }
        // After the camera permission is granted the receiver exists, so later resumes register it
        // for scan broadcasts.
        if(wifiReceiver!= null){
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiReceiverRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(wifiReceiverRegistered){
            unregisterReceiver(wifiReceiver);
            wifiReceiverRegistered = false;
        }
    }

    /**
     * Unregisters first so later scan broadcasts cannot re-enter the receiver; the ad path ends in
     * continueAfterAd, which copies the password when conf is null.
     */
    private void onAutoConnectFailed(){
        if(wifiReceiverRegistered){
            unregisterReceiver(wifiReceiver);
            wifiReceiverRegistered = false;
        }
        if(mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }else{
            copyToClipboardAndShowToast();
        }
    }


    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    public void handleResult(Result rawResult) { // rawResult es el qr
        Log.d("", "result" + rawResult);
        // On a decoded code the camera stops, so no second result arrives while this one is
        // handled.
        if ( rawResult != null) {
            mScannerView.stopCamera();
            // Only the first ";" field is used; any further fields are ignored.
            List<String> infocode = Arrays.asList(rawResult.getContents().split(";"));
            byte[] data;
            try {
                data = Base64.decode(infocode.get(0), Base64.DEFAULT);
            } catch (IllegalArgumentException notBase64) {
                // Not a code made by this app, so the scanner goes on for another one.
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
                return;
            }
            // Example: a payload decoding to "secret___HomeNet" gives password "secret" and name
            // "HomeNet"; one decoding to "secret" gives a password only.
            String[] captured = new String(data, StandardCharsets.UTF_8).split("___");
            alertString = getString(R.string.Password_copied) + ". " +  getString(R.string.Paste_it_at_Settings) + " > Wi-Fi";
            // Cleared so a name or configuration left from an earlier code cannot be reused for
            // this one.
            readNetworkName = null;
            conf = null;

            // Checking if is only the password
            readNetworkPassword = captured[0];
            if( captured.length > 1){
                readNetworkName = captured[1];
                alertString +=  " > " + captured[1];

                // When permissions are missing, the request result callback calls
                // performWifiSettings once they are granted.
                if (!checkPermission(requiredPermissions))
                    requestPermissions(requiredPermissions);
                else
                    performWifiSettings();

            }else{
                // Password only: after the ad closes, continueAfterAd sees readNetworkName null
                // and copies it; without a loaded ad the copy happens at once.
                if(mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }else{
                    copyToClipboardAndShowToast();
                }
            }
        }
    }

    private void continueAfterAd(){
        // Both outcomes end with finish(), whether the network is joined or the password is
        // copied.
        if(readNetworkName != null && conf != null ){

            if(!wifiReceiverRegistered ) {
                registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifiReceiverRegistered = true;
            }
            // The configuration is saved and its assigned id is kept so enableNetwork can target
            // it.
            conf.networkId = wifi.addNetwork(conf); // Add it to known networks
            wifi.disconnect();
            // Passing true asks Android to connect to this network in preference to the others,
            // and reconnect then starts the attempt.
            wifi.enableNetwork(conf.networkId, true);
            wifi.reconnect();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "networkConnection");
            mFirebaseAnalytics.logEvent("readQRCode", bundle);
            Toast.makeText(getApplicationContext(), getString(R.string.Connecting)+ " "+readNetworkName , Toast.LENGTH_LONG).show();
            if(wifiReceiverRegistered){
                unregisterReceiver(wifiReceiver);
                wifiReceiverRegistered = false;
            }
            finish();
        }else{
            copyToClipboardAndShowToast();

        }
    }

    private void copyToClipboardAndShowToast(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // "PASSWORD" is only the clip label; the content is the decoded password.
        ClipData clip = ClipData.newPlainText("PASSWORD", readNetworkPassword);
        clipboard.setPrimaryClip(clip);
        // alertString was built in handleResult and includes the network name when the code had
        // one.
        Toast.makeText(getApplicationContext(), alertString, Toast.LENGTH_LONG).show();
        if(wifiReceiverRegistered){
            unregisterReceiver(wifiReceiver);
            wifiReceiverRegistered = false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "copyPassword");
        mFirebaseAnalytics.logEvent("readQRCode", bundle);
        finish();
    }

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Dismissed before any other check, so the dialog closes on every path through this
            // method.
            if(progress.isShowing()) {
                progress.dismiss();
            }
            // Scan broadcasts can arrive with no scanned network, since onResume registers the
            // receiver as well; those are ignored.
            if(readNetworkName == null || readNetworkPassword == null){
                return;
            }

            // A null or empty list counts as failure, the same as the named network not being
            // found.
            List<ScanResult> listOfNetworks = wifi.getScanResults();
            if (listOfNetworks == null){
                onAutoConnectFailed();
                return;
            }
            if(listOfNetworks.size() ==0){
                onAutoConnectFailed();
                return;
            }
            for (ScanResult network : listOfNetworks) {
                // Scan results hold the SSID without quotes, so it is compared with the raw
                // decoded name; quotes are added only in the configuration.
                if (network.SSID.equals(readNetworkName)) {
                    String Capabilities = network.capabilities;
                    Log.d("CAMERA TEST", network.SSID+" capabilities : " + Capabilities);
                    conf = new WifiConfiguration();
                    conf.SSID = "\"" + readNetworkName + "\"";   // Please note the quotes. String should contain ssid in quotes
                    conf.preSharedKey = "\"" + readNetworkPassword + "\"";
                    // WPA and WPA2 use the pre-shared key; WEP puts the key in slot 0 with no key
                    // management; any other capability string keeps the pre-shared key set just
                    // above.
                    if (Capabilities.contains("WPA2") || Capabilities.contains("WPA")){
                        if(Capabilities.contains("WPA2")){
                            Log.i("SECURITY TEXT","WPA2");
                        } else if(Capabilities.contains("WPA")){
                            Log.i("SECURITY TEXT","WPA");
                        }
                        conf.preSharedKey = "\"" + readNetworkPassword + "\"";
                    }else if (Capabilities.contains("WEP")) {
                        Log.i("SECURITY TEXT","WEP");
                        conf.wepKeys[0] = "\"" + readNetworkPassword + "\"";
                        conf.wepTxKeyIndex = 0;
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    }

                    // If no ad is ready, the first time a new one is requested and its load
                    // failure reaches continueAfterAd through the listener, since conf is now set;
                    // a second miss connects directly.
                    if(mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }else{
                        if(!didRequestSecondInterstitial) {
                            requestNewInterstitial();
                            didRequestSecondInterstitial = true;
                        }else{
                            continueAfterAd();
                        }

                    }

                    // Stops at the first SSID match; only a full loop without a match reaches the
                    // failure path below.
                    return;
                }
            }
            onAutoConnectFailed();
        }
    }


    private void performWifiSettings(){
        // Checked again because this also runs from the permission callback.
        if (checkPermission(requiredPermissions)) {
            Log.i("WIFI TEST","WIFI PERMISSIONS OK");

            if(!wifiReceiverRegistered ) {
                registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifiReceiverRegistered = true;
            }
            Log.i("WIFI TEST","START SCAN");

            // Wi-Fi is turned on before the scan, since scanning needs the radio on.
            wifi.setWifiEnabled(true);
            wifi.startScan(); // async operation; the results arrive in WifiReceiver
            if(!progress.isShowing()) {
                progress.show();
            }
        }
    }

    /**
     * The scanner view is the whole screen; onResume starts its camera.
     */
    private void launchCamera(){
        mScannerView = new ZBarScannerView(this);  // Programmatically initialize the scanner view
        setContentView(mScannerView); // Set the scanner view as the content view
    }

    public void requestPermissions(String[] permissions){
        for (String perm: permissions) {
            Log.e("WIFI TEST", "SOLICITO PERMISO PARA "+perm);
        }
        // Every request uses code 1, so the callback tells requests apart by the first permission
        // name instead.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    public boolean checkPermission(String[] permission){
        // On API 22 and lower, permissions are granted at install time, so this returns true
        // without checking.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (String perm: permission) {
                // Returns false at the first missing permission; true only when all are granted.
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("WIFI TEST", "SIN PERMISO PARA "+perm);
                    return false;
                }
            }
            return true;
        }else{
            Log.e("WIFI TEST", "VERSION ANTIGUA");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults) {
        // Android delivers empty arrays when the request is interrupted, so nothing is decided
        // then.
        if(permissions.length == 0) return;
        if(permissions[0].equals("android.permission.CAMERA")){
            // The camera request holds a single permission, so the first result is the only one.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
                wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                wifiReceiver = new WifiReceiver();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.camera_permissions), Toast.LENGTH_LONG).show();
                finish();
            }
        }else if(permissions[0].equals("android.permission.CHANGE_WIFI_STATE")){
            // The whole set is checked again rather than reading grantResults, so a partial grant
            // still counts as missing.
            if (checkPermission(requiredPermissions)){
                performWifiSettings();
            } else {
                Toast.makeText(getApplicationContext(),getString(R.string.wifi_permissions), Toast.LENGTH_LONG).show();
                // Asks again only while Android can still show the dialog, not after "don't ask again".
                boolean canAskAgain = false;
                for (String perm : permissions) canAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                if (canAskAgain) requestPermissions(requiredPermissions);
            }
        }
    }

}
