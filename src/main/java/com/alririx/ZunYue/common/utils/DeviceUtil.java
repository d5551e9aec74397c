/*
 * Reads the SSID of the Wi-Fi network the phone is connected to, with the surrounding double
 * quotes Android adds removed, through one shared instance.
 */
package com.alririx.ZunYue.common.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 设备相关工具
 */
public final class DeviceUtil {

    public static final DeviceUtil INSTANCE = new DeviceUtil();

    private DeviceUtil() {
    }

    /** 当前连接的 WiFi 名称（去掉引号） */
    public String getWIFISSID(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }
}
