/*
 * Dash-cam home screen whose three text buttons open the add-device, local album and "me" screens
 * for a result, with a flag that allows one child screen at a time. onCreate registers a receiver
 * for home and screen-off events and one for WiFi and connectivity changes, and onDestroy
 * unregisters them. An SN check runs when the stored "legal" flag is false, or when the add-device
 * screen returns and getWifiSsid() is 0. On mobile data that check asks the connection receiver to
 * check the SN with the server; otherwise it disables the saved device WiFi network.
 */
package com.alririx.ZunYue.ccadk.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alririx.ZunYue.CCkit.callback.ConnectionChangeReceiver;
import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.CCkit.util.PermissionUtil;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.ccadk.helper.HomeWatcherReceiver;
import com.alririx.ZunYue.ccadk.receiver.WiFiDisconnectionReceiver;

import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class DVRActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Listens for WiFi state, network state and connectivity broadcasts for the whole life of the
     * activity.
     */
    private WiFiDisconnectionReceiver mReceiver;
    private HomeWatcherReceiver mHomeKeyReceiver;
    /**
     * The "myPref" store, read later for the saved device SSID.
     */
    private SharedPreferences preferences;
    /**
     * Created and registered lazily by the first checkSN call, so it stays null if no check ever
     * runs.
     */
    private ConnectionChangeReceiver mConnectionReceiver;
    private String TAG = "MainActivity";
    
    public static final int REQUEST_CODE_ADD = 1;
    public static final int REQUEST_CODE_LOCAL = 2;
    public static final int REQUEST_CODE_ME = 3;
    public static final int REQUEST_CODE_PERMISSION_STORAGE = 10;
    public static final int REQUEST_CODE_PERMISSION = 11;

    /**
     * Set when a child screen is launched and cleared in onActivityResult, so quick repeated taps
     * start at most one child screen.
     */
    private boolean left = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_dvr);

        CCLog.i("MainActivity onCreate");

        TextView title = findViewById(R.id.toolbar_title);
        // Shows the liveview_title string with the literal "1.0" appended.
        title.setText(getString(R.string.liveview_title) + "1.0");

        // This local ImageButton shadows the boolean field of the same name; only the button is
        // hidden here.
        ImageButton left = findViewById(R.id.left_btn);
        left.setVisibility(View.INVISIBLE);

        findViewById(R.id.txt_dash_cam).setOnClickListener(this);
        findViewById(R.id.txt_album).setOnClickListener(this);
        findViewById(R.id.txt_me).setOnClickListener(this);

        CCKit.getInstance().queueCheck();

        ////////////// receiver
        mHomeKeyReceiver = new HomeWatcherReceiver();
        IntentFilter homeFilter = new IntentFilter();
        // The home watcher gets close-system-dialogs, which is sent on events such as pressing the
        // home key, and screen-off.
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mHomeKeyReceiver, homeFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new WiFiDisconnectionReceiver();
        registerReceiver(mReceiver, filter);

        /////////////// preference
        requestPermission(this);

        SharedPreferences pref = getSharedPreferences("myPref", MODE_PRIVATE);
        preferences = pref;
        // "legal" defaults to true, so the check runs only when the key was stored as false.
        // commit writes add=false and preLegal=true synchronously before checkSN starts.
        boolean legal = pref.getBoolean("legal", true);
        if (!legal){
            preferences.edit().putBoolean("add", false).putBoolean("preLegal", true).commit();
            checkSN();
        }

        CCKit.getInstance().setConnect(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_dash_cam) {
            toAddDevice();
        } else if (id == R.id.txt_album) {
            toLocal();
        } else if (id == R.id.txt_me) {
            toMe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CCLog.e(TAG, "onActivityResult requestCode:" + requestCode);
        // Any returning child screen reopens the gate, including the album screen, whose request
        // code needs no further handling.
        left = false;
        if (requestCode == REQUEST_CODE_ME){
            // The "me" screen can ask for another screen, which is opened here now that the gate
            // is open again.
            if (resultCode == MeActivity.RESULT_ADD_DEVICE){
                CCLog.e("add device");
                toAddDevice();
            } else if (resultCode == MeActivity.RESULT_ALBUM){
                toLocal();
            }
        } else if (requestCode == REQUEST_CODE_ADD){
            String ssid = preferences.getString("ssid", "");
            // A getWifiSsid() of 0 leads to the full SN check; any other value disables the saved
            // device network directly.
            if (VLCApplication.getWifiSsid() == 0){
                checkSN();
            } else{
                disableDeviceWifi();
            }
        }
    }

    /**
     * 请求必须的权限
     * @param activity activity
     */
    public static void requestPermission(Activity activity){
        // One request code covers all three permissions, so a single result callback handles them
        // together.
        PermissionUtil.requestPermissions(activity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.INTERNET},
                REQUEST_CODE_PERMISSION);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CCLog.i(TAG, "onRequestPermissionsResult");
        // Results are handed to PermissionUtil with this activity as the host.
        PermissionUtil.onRequestPermissionsResultCallback(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Ends the whole process instead of finishing the activity.
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is nulled after unregistering, so a repeated call never unregisters it
        // twice.
        if (mHomeKeyReceiver != null){
            unregisterReceiver(mHomeKeyReceiver);
            mHomeKeyReceiver = null;
        }

        if (mReceiver != null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mConnectionReceiver != null){
            unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }
    }


    /**
     * 移动网络下向后台检查 SN，否则断开设备 WiFi
     */
    private void checkSN() {
        CCLog.i(TAG, "checkSN");

        // Registered only once; later checks reuse the same receiver.
        if (mConnectionReceiver == null){
            mConnectionReceiver = new ConnectionChangeReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mConnectionReceiver, filter);
        }
        mConnectionReceiver.hasChecked(false);
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active or available network, the device WiFi is disabled.
        if (networkInfo != null && networkInfo.isAvailable()) {
            Log.i(TAG, "1. networkInfo.isAvailable");
            // Any active network that is not mobile, for example WiFi joined to the camera, leads
            // to disabling the device network; only mobile data goes to the server check.
            if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE){
                Log.i(TAG, "3. disableDeviceWifi");
                disableDeviceWifi();
            } else {
                Log.i(TAG, "2. 4G checkSNWithServer");
                mConnectionReceiver.checkSNWithServer();
            }
        } else {
            Log.i(TAG, "3. disableDeviceWifi");
            disableDeviceWifi();
        }
    }

    // 断开已保存的设备 WiFi
    private void disableDeviceWifi() {
        // The SSID saved under "ssid" names the device network to turn off.
        String ssid = preferences.getString("ssid", "");
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Can return null, which the check below handles by doing nothing.
        List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration conf : configuredNetworks) {
                CCLog.i("MainActivity disableNetwork" + "    conf=" + conf.SSID + "====devWifi=" + ssid);
                // Configured SSIDs usually carry quotes, so saved CAM_01 also matches the stored
                // "\"CAM_01\"".
                if (ssid.equals(conf.SSID) || ("\"" + ssid + "\"").equals(conf.SSID)){
                    CCLog.i("MainActivity disableNetwork");
                    wifi.disableNetwork(conf.networkId);
                    // Above M (Android 7.0 and later) the current connection is also dropped, not
                    // just the network disabled.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                        wifi.disconnect();
                    }
                    // Only the first matching configuration is disabled.
                    break;
                }
            }
        }
    }

    private void toAddDevice() {
        if (!left){
            left = true;
            Intent intent = new Intent(this, AddDeviceActivity.class);
            // Tells the add-device screen to open in video mode.
            intent.putExtra("recOrPhoto", "video");
            startActivityForResult(intent, REQUEST_CODE_ADD);
        }
    }

    private void toLocal() {
        if (!left){
            left = true;
            Intent intent = new Intent(this, LocalActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOCAL);
        }
    }

    private void toMe() {
        if (!left){
            left = true;
            Intent intent = new Intent(this, MeActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ME);
        }
    }

}
