/*
 * Clears CCKit's connect flag when Wi-Fi is switched off or the Wi-Fi network reports
 * DISCONNECTED. It never sets the flag to true, and any other action or state leaves it unchanged.
 */
package com.alririx.ZunYue.ccadk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.CCkit.util.CCLog;

/**
 * Wi-Fi turned off or disconnected: the dash-cam session is down.
 */
public class WiFiDisconnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiDisconnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean disconnected = false;
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as UNKNOWN, which is not DISABLED; the DISABLING state does
            // not count either.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            disconnected = state == WifiManager.WIFI_STATE_DISABLED;
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only the final DISCONNECTED state counts; DISCONNECTING and other intermediate
            // states are ignored.
            disconnected = info != null && info.getState() == NetworkInfo.State.DISCONNECTED;
        }
        if (disconnected) {
            CCLog.i(TAG, "wifi disconnected");
            CCKit.getInstance().setConnect(false);
        }
    }
}
