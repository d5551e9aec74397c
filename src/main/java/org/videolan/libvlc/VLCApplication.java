package org.videolan.libvlc;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: the shared Volley queue and the dash-cam SSID rule.
 */
public class VLCApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    public static RequestQueue queue;

    private static VLCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        queue = Volley.newRequestQueue(this);
        // LocalActivity hands file:// Uris to the phone's viewer.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static VLCApplication getInstance() {
        return instance;
    }

    /** 0: 非设备 WiFi; 1: 单镜头; 2: 双镜头 */
    public static int getWifiSsid() {
        String model = dvrModel();
        if (model == null) {
            return 0;
        }
        // Example: "DVR-D1-8A2C" gives model "D1", which returns 2.
        return model.startsWith("D") ? 2 : 1;
    }

    /** 设备型号不带第二路摄像头时为 true */
    public static boolean getWifiName() {
        String model = dvrModel();
        // Example: model "D1N" gives true.
        return model != null && model.endsWith("N");
    }

    /**
     * The SSID rule: a dash cam's SSID (quotes stripped) is DVR-<model>-<id>. Returns the model,
     * or null when the current Wi-Fi is not a dash cam's.
     */
    private static String dvrModel() {
        WifiManager wifi = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // A null WifiInfo or a null SSID counts as not a dash cam.
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        if (!ssid.startsWith("DVR-")) {
            return null;
        }
        String rest = ssid.substring(4);
        int end = rest.indexOf('-');
        // Without a second dash, the whole rest is the model: "DVR-D1" gives "D1".
        return end < 0 ? rest : rest.substring(0, end);
    }
}
