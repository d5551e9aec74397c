/*
 * Connects the app to a device reached over its own Wi‑Fi network, then opens the video player
 * once the device answers. openSession checks whether the phone is on the device network
 * (VLCApplication.getWifiSsid() non-zero); if so it opens a session and sends date and time
 * requests through SendRequest. If not, it re-enables a saved network, and
 * ConnectionChangeReceiver calls openSession again when that network connects, while an 8-second
 * timeout shows a prompt if nothing happens. Every request reports to one shared
 * OnResponseListener, which switches on the request code. SharedPreferences "myPref" holds the
 * state kept between runs: ssid, sn, macAddr, preLegal, add and loader_<sn>.
 */
package com.alririx.ZunYue.ccadk.dvr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.CCkit.custom.CustomAlertDialog;
import com.alririx.ZunYue.CCkit.model.ParseResult;
import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.CCkit.util.XmlPullParseUtil;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.ccadk.util.SendRequest;
import com.alririx.ZunYue.common.utils.DeviceUtil;
import com.alririx.ZunYue.module.recording.ui.RecVideoPlayer;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.videolan.libvlc.VLCApplication;

/**
 * Every onResume starts a fresh connection attempt, so coming back from the Wi‑Fi settings screen
 * retries on its own; onStop unregisters any pending receiver.
 */
public class AddDeviceActivity extends AppCompatActivity {

    private static final String TAG = "AddDeviceActivity";
    private ImageView img;
    /**
     * Set only by connectToExistWiFi and cleared in onStop or once the target network connects;
     * non-null means a receiver is registered.
     */
    private ConnectionChangeReceiver changeReceiver;
    /**
     * The single pending timeout; handleTimeout replaces it and cancels the previous one first.
     */
    private TimeoutRunnable timeoutRunnable;
    /**
     * Created lazily in handleTimeout, so it posts to the thread that first calls that method.
     */
    private Handler mHandler;

    /**
     * Counts openSession retries after a timeout failure; onFailed allows one retry while this is
     * below 1.
     */
    private int requestCount = 0;
    private TextView connect;

    /**
     * SSID read from the "ssid" preference; saveDevWifi writes it after a successful time reply.
     * While it is null, openSession goes straight to the prompt instead of reconnecting.
     */
    private String devWifi = null;
    private CustomAlertDialog dialog;
    /**
     * Lets the first dialogToWiFiSetting call pass without showing a dialog.
     */
    private boolean isFirst = true;
    /**
     * Guards toRTSPLiveView so the player opens at most once per resume; back() sets it so a late
     * reply cannot open the player after the user leaves.
     */
    private boolean toNext = false;
    /**
     * Per-device flag from "loader_<sn>", true by default, that decides whether request 3012 is
     * sent before the time sync.
     */
    private boolean isNeedLoader = true;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_add_device);
        CCLog.i("AddDeviceActivity onCreate");
        // All persistent state for this screen lives in this private preference file and is shared
        // with the static helpers through the activity.
        preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        devWifi = preferences.getString("ssid", null);

        img = findViewById(R.id.img);
        ImageButton leftBtn = findViewById(R.id.left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        connect = findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true passes the step-style extras so a settings screen that reads them shows
                // Done/Back buttons.
                toWiFiSetting(AddDeviceActivity.this, true);
            }
        });
    }

    private void startAnimation() {
    }

    private void stopAnimation() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the guard here lets a screen that was returned to open the player again.
        toNext = false;
        dismissDialog();
        startAnimation();
        // Re-checking on every resume picks up a network change the user made in the system
        // settings.
        openSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAnimation();
        // Unregistering can throw if the receiver is no longer registered; catching it keeps
        // onStop from failing.
        try {
            if (changeReceiver != null) {
                this.unregisterReceiver(changeReceiver);
                changeReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        dismissDialog();
    }

    @Override
    public void onBackPressed() {
        // back() sets toNext before finishing, which stops any reply still in flight from starting
        // the player.
        back();
        super.onBackPressed();
    }

    private void back() {
        toNext = true;
        finish();
    }

    /**
     * Sends date (3005) then time (3006) with the shared listener. Only the 3006 success has a
     * case in onSucceed, so the date reply is just logged and the time reply decides when the link
     * is complete.
     */
    private void syncTime() {
        //设置日期
        SendRequest.settingDate(3005, 3005, onResponseListener);
        //设置时间
        SendRequest.settingTime(3006, 3006, onResponseListener);
    }

    /**
     * Two routes reach the device check. With no active network it uses the Wi‑Fi NetworkInfo and
     * checks only when that reports unavailable with type name "WIFI". With an active connected
     * network it checks directly. Either way a positive check opens the session and syncs time.
     * Otherwise a saved SSID triggers a reconnect, and failing that the button is reset and the
     * prompt is shown.
     */
    private void openSession() {
        // The label stays on "verifying" until dismissProgressDialog restores it on failure,
        // timeout or prompt.
        connect.setText(getString(R.string.device_verifying));
        connect.setTextColor(getResources().getColor(R.color.black));
        connect.setBackground(null);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isConnectedToDeviceWiFi = false;
        if (wifiManager.isWifiEnabled()) {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null) {
                final NetworkInfo mWiFiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                CCLog.i("mWiFiNetworkInfo.isAvailable():" + mWiFiNetworkInfo.isAvailable());
                CCLog.i(" mWiFiNetworkInfo.getType():" + mWiFiNetworkInfo.getType());
                CCLog.i("mWiFiNetworkInfo.getExtraInfo():" + mWiFiNetworkInfo.getExtraInfo());
                CCLog.i("mWiFiNetworkInfo.getSubtypeName():" + mWiFiNetworkInfo.getSubtypeName());
                CCLog.i("mWiFiNetworkInfo..getTypeName()" + mWiFiNetworkInfo.getTypeName());
                CCLog.i("mWiFiNetworkInfo.getReason():" + mWiFiNetworkInfo.getReason());

                if (!mWiFiNetworkInfo.isAvailable() && "WIFI".equals(mWiFiNetworkInfo.getTypeName())) {
                    String currentSSID = DeviceUtil.INSTANCE.getWIFISSID(this);
                    // The test is whether currentSSID is a suffix of the literal, so the value
                    // "<unknown ssid>" matches. Only on API 28 is the SSID then read again from
                    // the configured network with the current network id.
                    if ("<unknown ssid>".endsWith(currentSSID) && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                        // The cast selects the Context overload (configured-network lookup) rather
                        // than the Activity overload.
                        currentSSID = getWIFISSID((Context) this);
                    }
                    CCLog.i("current SSID:" + currentSSID);
                    // The decision rests only on the VLCApplication value being non-zero;
                    // currentSSID is only logged.
                    isConnectedToDeviceWiFi = VLCApplication.getWifiSsid() != 0;//检测已连接的WiFi是否为设备WiFi
                    if (isConnectedToDeviceWiFi) {
                        CCLog.e("1, startup");
                        // Returning here skips the reconnect and prompt below; later progress
                        // comes through onSucceed or onFailed.
                        SendRequest.openSession(3035, onResponseListener);
                        syncTime();//设置日期时间
                        Log.e("test","第一步    ~~~~~~~~~~~设置日期时间AddDeviceActivity.this.syncTime()");
                        return;
                    }
                }
            } else {
                if (info.isConnected()) {
                    CCLog.i("isAvailable:" + info.isAvailable() + ", type:TYPE_WIFI");
                    if (wifiManager.getConnectionInfo() != null) {
                        String currentSSID = DeviceUtil.INSTANCE.getWIFISSID(this);
                        if ("<unknown ssid>".endsWith(currentSSID) && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                            currentSSID = getWIFISSID((Context) this);
                        }
                        CCLog.i("current SSID:" + currentSSID);
                        isConnectedToDeviceWiFi = VLCApplication.getWifiSsid() != 0;//检测已连接的WiFi是否为设备WiFi
                        if (isConnectedToDeviceWiFi) {
                            CCLog.e("1, startup");
                            SendRequest.openSession(3035, onResponseListener);
                            syncTime();//设置日期时间
                            Log.e("test","第一步    ~~~~~~~~~~~设置日期时间AddDeviceActivity.this.syncTime()");
                            return;
                        }
                    }
                }
            }
            // Reached when Wi‑Fi is on but the device check did not pass. The reconnect reports
            // back through ConnectionChangeReceiver or through the timeout that connectToExistWiFi
            // starts.
            if (devWifi != null) {
                CCLog.i("2,connectToExistWiFi:" + devWifi);
                connectToExistWiFi(this, devWifi);
                return;
            }
        }
        // Reached when Wi‑Fi is off, or when it is on and no SSID is saved. The button goes back
        // to its tappable state and the prompt is shown, except on the very first call.
        dismissProgressDialog();
        CCLog.e(" openSession()~~~~~~~~~~~~~~~~~~~~~");
        dialogToWiFiSetting();
    }


    /**
     * The old runnable is both flagged and removed, so only the newest one can fire; 8 * 1000
     * gives an 8000 ms wait before the button resets and the prompt appears.
     */
    private void handleTimeout() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (timeoutRunnable != null) {
            timeoutRunnable.cancel();
            mHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = new TimeoutRunnable(AddDeviceActivity.this);
        mHandler.postDelayed(timeoutRunnable, 8 * 1000);
    }

    /**
     * Called by ConnectionChangeReceiver once the target network connects, so the prompt does not
     * appear after success.
     */
    private void removeTimeout() {
        if (mHandler != null && timeoutRunnable != null) {
            CCLog.i("removeTimeout cancel");
            timeoutRunnable.cancel();
            mHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Static with a WeakReference so the delayed post does not hold the activity. run() also
     * checks the cancel flag and whether the activity is finishing.
     */
    private static class TimeoutRunnable implements Runnable {
        private boolean isCanceled = false;
        private WeakReference<AddDeviceActivity> reference;

        public TimeoutRunnable(AddDeviceActivity activity) {
            reference = new WeakReference<AddDeviceActivity>(activity);
        }

        public void cancel() {
            this.isCanceled = true;
        }

        @Override
        public void run() {
            if (!isCanceled && reference.get() != null && !reference.get().isFinishing()) {
                reference.get().dismissProgressDialog();
                CCLog.e(" TimeoutRunnable()~~~~~~~~~~run()~~~~~~~~~~~");
                reference.get().dialogToWiFiSetting();
            }
        }
    }

    /**
     * The what code identifies the request: 8015 validates the device, 3012 decides the upload,
     * 3006 completes the link. Other codes are only logged.
     */
    private OnResponseListener<String> onResponseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            CCLog.i("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            // headResult joins the HTTP code and network time for the log line only.
            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode,
                    response.getNetworkMillis());
            CCLog.i("#######AddDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
            switch (what) {
                // Status "0" continues. Null status (unparsable reply or no status field) asks
                // CCKit to restart the device. Any other status is ignored.
                case 8015:
                    ParseResult parseResult = XmlPullParseUtil.parse(result);
                    String status = (parseResult != null && parseResult.status != null) ? parseResult.status : null;
                    if (status != null && status.equals("0")) {
                        String sn = parseResult.getSN();
                        String macAddr = parseResult.getMacAddr();
                        // A reply without SN or MAC ends the app through CCKit instead of
                        // continuing.
                        if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(macAddr)) {
                            CCKit.getInstance().quitApp();
                            return;
                        }
                        String localSn = preferences.getString("sn", "");
                        String localMacAddr = preferences.getString("macAddr", "");
                        // preLegal defaults to true, so only a stored false for the very same SN
                        // and MAC ends the app.
                        boolean isLegal = preferences.getBoolean("preLegal", true);
                        if (localSn.equals(sn) && localMacAddr.equals(macAddr) && !isLegal) {
                            CCKit.getInstance().quitApp();
                            return;
                        }
                        // commit writes synchronously, so the new SN is stored before request 3012
                        // reads "loader_" + sn back in the upload callback.
                        preferences.edit().putString("sn", sn).putString("macAddr", macAddr).putBoolean("add", true).commit();
                        connect.setText(getString(R.string.syncing_time));
                        connect.setTextColor(getResources().getColor(R.color.black));
                        connect.setBackground(null);
                        // A new SN has no loader key and reads true, so it goes through 3012
                        // first; the key becomes false only after an upload gets a successful HTTP
                        // status.
                        isNeedLoader = preferences.getBoolean("loader_" + sn, true);
                        if (isNeedLoader) {
                            SendRequest.sendRequest(3012, 3012, onResponseListener);
                        } else {
                            syncTime();
                        }
                    } else if (status == null){
                        CCKit.getInstance().restartDevice();
                    }
                    break;
                // The time reply is the last step of syncTime, so its success saves the network
                // and opens the player.
                case 3006: {
                    // This writes only the preference; devWifi in this instance keeps the value
                    // read in onCreate.
                    saveDevWifi();//存下已连接的WiFi
                    toRTSPLiveView();
                    CCKit.getInstance().setConnect(true);
                    break;
                }
                // The 3012 reply decides whether the bundled asset is posted to the device before
                // the time sync.
                case 3012: {
                    ParseResult result1 = XmlPullParseUtil.parse(result);
                    final String value = result1 != null ? result1.getStrValue() : null;
                    // Only a value containing "229" triggers uploading the bundled binary; any
                    // other value, or a reply that cannot be read, goes straight to time sync.
                    if (value != null && value.contains("229")) {
                        try {
                            // The stream stays open through the asynchronous call and is closed in
                            // whichever callback runs.
                            InputStream is = getAssets().open("LD96655A.bin");
                            MultipartBody.Builder builder = new MultipartBody.Builder();
                            builder.setType(MultipartBody.FORM);
                            // The part streams the asset through createStreamRequestBody instead
                            // of loading it into memory first.
                            builder.addFormDataPart("file", "LD96655A.bin", createStreamRequestBody(MediaType.parse("application/octet-stream"), is));//创建RequestBody

                            Request re = new Request.Builder()
                                    .url("http://192.168.1.254")
                                    .post(builder.build())
                                    .build();

                            // enqueue runs the callback on an OkHttp background thread, so
                            // syncTime is called from that thread in both branches.
                            CCKit.getInstance().getOkHttpClient().newCall(re).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Both failure and a response continue with time sync, so a
                                    // failed upload does not block the connection; only a
                                    // successful HTTP status clears the loader flag, otherwise the
                                    // upload is tried again next time.
                                    CCLog.i(TAG, "upload loader onFailure");
                                    try {
                                        is.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    syncTime();//设置日期时间
                                }

                                @Override
                                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                    CCLog.i(TAG, "upload loader onResponse(Success)");
                                    is.close();
                                    response.close();
                                    syncTime();//设置日期时间
                                    if (response.isSuccessful()) {
                                        String sn = preferences.getString("sn", "");
                                        preferences.edit().putBoolean("loader_" + sn, false).commit();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        syncTime();//设置日期时间
                    }
                    break;
                }

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            Throwable exception = response.getException();
            CCLog.e("#######AddDevice onResponseListener Error:" + exception.getMessage());
            dismissProgressDialog();
            if (exception.getMessage().contains("Timeout") || exception.getMessage().contains("time out")) {
                if (requestCount < 1) {
                    CCLog.e("###################################AddDevice 3035###################################");
                    SendRequest.openSession(3035, onResponseListener);//重新建立连接
                    requestCount++;
                } else {
                    dialogToWiFiSetting();
                    CCLog.e(" onResponseListener()~~~~~~~~~~onFailed()~~~~~~~~~~~requestCount=" + requestCount);
                }
            } else {
                CCLog.e(" onResponseListener()~~~~~~~~~~onFailed()~~~~~~~~~~~Timeout=");
            }
        }

        @Override
        public void onFinish(int what) {
            CCLog.i("onFinish what:" + what);
        }
    };

    /**
     * Opens RecVideoPlayer in video mode and finishes, so the user cannot go back to this screen
     * from the player.
     */
    private void toRTSPLiveView() {
        if (toNext) {
            return;
        }
        toNext = true;
        Intent intent = new Intent(this, RecVideoPlayer.class);//设备播放页面
        intent.putExtra("recOrPhoto", "video");
        startActivity(intent);
        finish();
    }

    /**
     * Scans launcher activities for the hard-coded package name and starts the first match in a
     * new task. If none matches, it drops the current Wi‑Fi and opens a download page in the
     * browser. Both paths end by finishing this screen.
     */
    private void addP2PDevice() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
// 获得所有能运行的app，其实就是程序列表
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        boolean isFind = false;
// 从程序列表中查找是否有 com.sl.smartdvr 这个包名的app
        for (ResolveInfo info : resolveInfoList) {
            String pkg = info.activityInfo.packageName;
            String cls = info.activityInfo.name;
            CCLog.i(TAG, "pkg:" + pkg + ", cls:" + cls);
            if (pkg.contains("com.sl.smartdvr")) {
                isFind = true;
                try {
                    //构造要跳转的组件
                    ComponentName componentName = new ComponentName(pkg, cls);
                    //定义intent
                    Intent intent2 = new Intent();
                    //设置ComponentName参数
                    intent2.setComponent(componentName);
                    //向Intent中写入所要打开的APP路径，加上标志位FLAG_ACTIVITY_NEW_TASK
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);//打开APP
                } catch (Exception exception) {
                    CCLog.e(TAG, "Exception:" + exception.getMessage());
                    exception.printStackTrace();
                }
                break;
            }
        }
        if (!isFind) {
// 找不到，断开连接
            disconnectWiFi(this);
            toBrowser();
        }
        back();
    }

    /**
     * Finds the configured network for the current SSID and disables it. On API levels above 23 it
     * also calls disconnect. Any null along the way stops it early.
     */
    private void disconnectWiFi(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        if (null == info) return;
        String name = info.getSSID();
        if (null == name) return;
        List<WifiConfiguration> cfgs = wm.getConfiguredNetworks();
        if (null == cfgs) return;
        for (WifiConfiguration conf : cfgs) {
            // Both the stored form and a quoted form are compared. For example, name "\"Cam\""
            // matches conf.SSID "Cam" through the second test.
            if (name.equals(conf.SSID) || name.equals("\"" + conf.SSID + "\"")) {
                CCLog.i(TAG, "-->disableNetwork ssid:" + conf.SSID);
                wm.disableNetwork(conf.networkId);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)//Android 7.0 断开连接
                    wm.disconnect();
                break;
            }
        }
    }

    /**
     * Tries the stock browser component first. If starting it throws, the same intent is widened
     * with a text/html type and the BROWSABLE category so the system chooses the app.
     */
    private void toBrowser() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri url = Uri.parse("http://shouji.baidu.com/software/23368910.html");
        try {
            intent.setData(url);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            CCLog.i(TAG, "startActivity browser");
        } catch (Exception e) {
            e.printStackTrace();
            //start ACTION_VIEW intent
            intent.setDataAndType(url, "text/html");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Stores the current SSID, using the configured-network lookup on API 28 when it is unknown.
     * apply() writes asynchronously, which is enough because devWifi is read only in onCreate.
     */
    private void saveDevWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            String currentSSID = DeviceUtil.INSTANCE.getWIFISSID(this);
            if ("<unknown ssid>".endsWith(currentSSID) && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                currentSSID = getWIFISSID((Context) this);
            }
            CCLog.i("saveDevWifi SSID:" + currentSSID);
            preferences.edit().putString("ssid", currentSSID).apply();
        }
    }

    /**
     * With no saved SSID it shows the prompt. Otherwise it disables the saved network, then offers
     * a dialog: the left button opens the Wi‑Fi settings and the right one reconnects.
     */
    private void handleWifi() {
        if (devWifi == null) {
            dialogToWiFiSetting();
            return;
        }
        if (isFinishing()) {
            return;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration conf : configs) {
                CCLog.i("conf.SSID:" + conf.SSID + ", devWifi:" + devWifi);
                CCLog.i("1 " + devWifi.equals(conf.SSID) + ", 2 " + devWifi.equals("\"" + conf.SSID + "\""));
                // The saved SSID may or may not carry quotes, so both forms are compared against
                // conf.SSID.
                if (devWifi.equals(conf.SSID) || devWifi.equals("\"" + conf.SSID + "\"")) {
                    CCLog.i("MainActivity disableNetwork");
                    wifiManager.disableNetwork(conf.networkId);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)//Android 7.0 断开连接
                        wifiManager.disconnect();
                    break;
                }
            }
        }
        dialog = new CustomAlertDialog(this, null, String.format(getString(R.string.reconnect_dev_wifi_s), devWifi), getString(R.string.manually_reconnect), getString(R.string.ok));
        dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
            @Override
            public void leftClick(DialogInterface dialog) {
                toWiFiSetting(AddDeviceActivity.this, true);
            }

            @Override
            public void rightClick(DialogInterface dialog) {
                connectToExistWiFi(AddDeviceActivity.this, devWifi);
            }
        });
        dialog.show();
    }

    /**
     * The first call only clears isFirst, even while finishing. Later calls close any earlier
     * dialog so at most one prompt is visible.
     */
    public void dialogToWiFiSetting() {
        CCLog.i("dialogToWiFiSetting");
        if (!isFinishing() && !isFirst) {
            dismissDialog();
            dialog = new CustomAlertDialog(this, null, getString(R.string.connect_dev_wifi), getString(R.string.ok));
            dialog.show();
        }
        isFirst = false;
    }

    /**
     * ACTION_PICK_WIFI_NETWORK
     */
    public static void toWiFiSetting(Context context, boolean isStep) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            CCLog.i("setWifiEnabled:true");
        }
        try {
            Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            if (isStep) {
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
                intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
                intent.putExtra("wifi_enable_next_on_connect", true);
            }
            context.startActivity(intent);
        } catch (Exception exception) {
            CCLog.e("ACTION_PICK_WIFI_NETWORK Exception:" + exception.getMessage());
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                if (isStep) {
                    intent.putExtra("extra_prefs_show_button_bar", true);
                    intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
                    intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
                    intent.putExtra("wifi_enable_next_on_connect", true);
                }
                context.startActivity(intent);
            } catch (Exception exception2) {
                CCLog.e("ACTION_WIFI_SETTINGS Exception:" + exception2.getMessage());
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                } catch (Exception exception3) {
                    CCLog.e("ACTION_SETTINGS Exception:" + exception3.getMessage());
                }
            }
        }
    }

    /**
     * Watches network-state broadcasts for the target SSID. On a CONNECTED match it unregisters
     * itself, closes the dialog, cancels the timeout and calls openSession again after a short
     * wait.
     */
    public static class ConnectionChangeReceiver extends BroadcastReceiver {
        private String TAG = "ConnectChangeReceiver";
        /**
         * Weak so a pending registration does not hold the activity; only an AddDeviceActivity
         * target is acted on.
         */
        private WeakReference<Context> reference;
        private String targetSSID = null;

        public ConnectionChangeReceiver(Context context, String ssid) {
            reference = new WeakReference<Context>(context);
            targetSSID = ssid;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.e("test","wifi变化~~~~~~~~~~~~~~~~~~~~ConnectionChangeReceiver");
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            Log.i(TAG, "onReceive action:" + intent.getAction() + ", " + connectionInfo.getSSID());

            // The connection state comes from the broadcast's NetworkInfo extra, while the SSID is
            // read from the current connection info.
            NetworkInfo mobNetInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            NetworkInfo.State state = mobNetInfo.getState();

            String ssid = null;
            // Above API 26 except 28, the SSID is taken from the active network's extra info on 27
            // and from the connection info, quotes stripped, on later versions. wifiInfo is nulled
            // on these versions and the match below does not use it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null && info.isConnected() && info.getExtraInfo() != null) {
                        ssid = info.getExtraInfo().replace("\"", "");
                    } else {
                        ssid = "unknown id";
                    }
                } else {
                    ssid = connectionInfo.getSSID().replace("\"", "");
                }
                wifiInfo = null;
            } else {
                wifiInfo = connectionInfo;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ssid = wifiInfo.getSSID();
                } else {
                    ssid = wifiInfo.getSSID().replace("\"", "");
                }
            }

           Log.e("test","state="+state+"=====NetworkInfo.State.CONNECTED="+NetworkInfo.State.CONNECTED);
            Log.e("test",(wifiInfo != null)+"");
            Log.e("test",(ssid != null) + "");
            Log.e("test",ssid + "=============targetSSID=" + targetSSID);
            Log.e("test",ssid.equals(targetSSID)+"");
            Log.e("test",ssid.equals("\"" +targetSSID + "\"")+"");

            // A match is an equal SSID, or a target that contains the stripped SSID. For example,
            // target "\"Cam\"" contains "Cam", so a quoted saved SSID still matches.
            if (state == NetworkInfo.State.CONNECTED && ssid != null &&
                    (ssid.equals(targetSSID) || targetSSID.contains(ssid))) {
                Log.e("test","wifi连接成功了");
                if (reference.get() instanceof AddDeviceActivity) {
                    final AddDeviceActivity activity = ((AddDeviceActivity) reference.get());
                    // Unregistering before anything else makes later broadcasts for the same
                    // network find no receiver.
                    if (activity.changeReceiver != null) {
                        context.unregisterReceiver(activity.changeReceiver);
                        activity.changeReceiver = null;
                    }
                    activity.dismissDialog();
                    activity.removeTimeout();


                    // The 1000 ms wait runs on a new thread so onReceive returns at once;
                    // openSession is then posted back to the UI thread because it updates views.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.openSession();
                                        Log.e("test","wifi变化后，设置时间");
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();


                }
            }
        }
    }

    /**
     * Puts the connect button back to its blue tappable state with the guide text, undoing the
     * "verifying" label set by openSession.
     */
    private void dismissProgressDialog() {
        connect.setText(getString(R.string.guide_text_determine));
        connect.setTextColor(getResources().getColor(R.color.white));
        connect.setBackgroundResource(R.drawable.cc_bg_view_add_blue);
    }

    /**
     * Closes the dialog only while it is showing and the activity is not finishing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Looks for a configured network whose SSID equals targetSSID exactly and enables it,
     * registering at most one receiver per activity (null check inside a lock on the receiver
     * class). For an activity context, a match starts the timeout and no match resets the button
     * and shows the prompt; other contexts only enable the network.
     */
    public static void connectToExistWiFi(Context context, String targetSSID) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        CCLog.i("connectToExistWiFi setWifiEnabled:" + wifiManager.isWifiEnabled());
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        CCLog.i("configs length:" + (configs != null ? configs.size() : null));
        boolean isConnected = false;
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && config.SSID.equals(targetSSID)) {
                    CCLog.i("-->enable reconnect ssid:" + config.SSID);
                    if (context instanceof AddDeviceActivity) {
                        AddDeviceActivity act = (AddDeviceActivity) context;
                        synchronized (ConnectionChangeReceiver.class) {
                            if (act.changeReceiver == null) {
                                act.changeReceiver = new ConnectionChangeReceiver(context, targetSSID);
                                context.registerReceiver(act.changeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                                Log.e("test","注册广播监听");
                            }
                        }
                    }
                    // disableOthers is true, so the other configured networks are disabled and the
                    // device network is tried first.
                    wifiManager.enableNetwork(config.networkId, true);
                    isConnected = true;
                    break;
                }
            }
        }
        if (context instanceof AddDeviceActivity) {
            AddDeviceActivity activity = (AddDeviceActivity) context;
            if (isConnected) {
                activity.handleTimeout();
                Log.e("test","存在的ssid  handleTimeout ");
            } else {
                activity.dismissProgressDialog();
                Log.e("test","不存在的ssid  ");
                CCLog.e(" connectToExistWiFi()~~~~~~~~~~~~~~~~~~~~~");
                activity.dialogToWiFiSetting();
            }
        }
    }

    /**
     * 将输入流包装为上传用的RequestBody
     * */
    public RequestBody createStreamRequestBody(final MediaType contentType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                try {
                    return inputStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(bytes)) != -1){
                        sink.write(bytes, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * API 27 reads the active network's extra info without quotes and returns "" if there is none;
     * other levels above 26 except 28 return "". The rest read the connection info, stripping
     * quotes from KitKat on.
     */
    public static String getWIFISSID(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            String ssid = "";
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected() && info.getExtraInfo() != null) {
                    ssid = info.getExtraInfo().replace("\"", "");
                }
            }
            return ssid;
        }

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return wifiInfo.getSSID();
        } else {
            return wifiInfo.getSSID().replace("\"", "");
        }
    }

    /**
     * Returns the SSID of the configured network whose id matches the current connection, quotes
     * removed. It returns "" when no entry matches or no WifiManager is available.
     */
    public static String getWIFISSID(Context context) {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connectionWifiInfo = wifiManager.getConnectionInfo();
            int networkId = connectionWifiInfo.getNetworkId();
            List<WifiConfiguration> configuredWifiList = wifiManager.getConfiguredNetworks();

            for (WifiConfiguration conf : configuredWifiList) {
                if (conf.networkId == networkId) {
                    ssid = conf.SSID;
                    break;
                }
            }
            if (ssid.contains("\"")) {
                return ssid.replace("\"", "");
            }
            return ssid;
        } else {
            return ssid;
        }
    }

}
