/*
 * Watches connectivity broadcasts, and when the active network is mobile data it posts the stored
 * sn and macAddr preferences to the URL in the sn_server_url resource through CCKit's shared
 * OkHttp client. The checked flag gates this work. onReceive does nothing while the flag is set,
 * checkSNWithServer sets it before sending, and only hasChecked(false) clears it. The reply's
 * boolean "legal" is saved to preferences, and a false value kills the process from the main
 * thread.
 */
package com.alririx.ZunYue.CCkit.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.common.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * On mobile data, checks the saved SN and MAC with the SN server once a round; a refusal ends the app.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionChangeReceiver";

    private final Context context;

    /** Set by this round's check; hasChecked(false) starts a new round. */
    private boolean checked;

    public ConnectionChangeReceiver(Context context) {
        // Keeps the application context rather than the one passed in; it is used here only to
        // read the server URL resource.
        this.context = context.getApplicationContext();
    }

    public void hasChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a check has been sent, later broadcasts are ignored, even if that request failed,
        // because onFailure leaves the flag set.
        if (checked) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null info means there is no active network; Wi-Fi and every other network type skip
        // the check.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            CCLog.i(TAG, "mobile network, checkSNWithServer");
            checkSNWithServer();
        }
    }

    /** 向服务器核对 SN，结果存为 "legal"，不合法时退出应用 */
    public void checkSNWithServer() {
        // Set before the asynchronous call so that broadcasts arriving while it is in flight do
        // not send a second request.
        checked = true;
        FormBody body = new FormBody.Builder()
                .add("sn", PreferenceUtil.getString("sn", ""))
                .add("macAddr", PreferenceUtil.getString("macAddr", ""))
                .build();
        Request request = new Request.Builder()
                .url(context.getString(R.string.sn_server_url))
                .post(body)
                .build();
        CCKit.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CCLog.e(TAG, "checkSNWithServer onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread. A reply that is not JSON, or has no boolean
                // "legal", returns below without changing the saved value.
                String result = response.body().string();
                CCLog.i(TAG, "checkSNWithServer onResponse: " + result);
                boolean legal;
                try {
                    legal = new JSONObject(result).getBoolean("legal");
                } catch (JSONException e) {
                    CCLog.e(TAG, "checkSNWithServer bad reply: " + e.getMessage());
                    return;
                }
                PreferenceUtil.commitBoolean("legal", legal);
                if (!legal) {
                    // quitApp is posted to the main looper instead of running on this worker
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            CCKit.getInstance().quitApp();
                        }
                    });
                }
            }
        });
    }
}
