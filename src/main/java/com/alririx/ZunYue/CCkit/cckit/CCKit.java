/*
 * A process-wide singleton, created eagerly and reached through getInstance. It holds an
 * OkHttpClient, built on first use and shared by every caller that enqueues requests, and a
 * volatile connect flag that receivers clear when Wi-Fi drops. It also has helpers to create the
 * NoHttp queue stored on SendRequest, to kill the process, and to send the dash cam command 3018.
 */
package com.alririx.ZunYue.CCkit.cckit;

import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.ccadk.util.SendRequest;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * App-wide state for the dash cam: the request queue, the session flag and the shared HTTP client.
 */
public class CCKit {

    private static final String TAG = "CCKit";

    private static final CCKit INSTANCE = new CCKit();

    private OkHttpClient okHttpClient;

    /**
     * Marked volatile so that a write from a broadcast receiver is seen by reads on other threads.
     */
    private volatile boolean connect;

    private CCKit() {
    }

    public static CCKit getInstance() {
        return INSTANCE;
    }

    /** 确保 SendRequest 的请求队列存在 */
    public void queueCheck() {
        // Only the first call creates a queue; later calls reuse the one already stored on
        // SendRequest.
        if (SendRequest.requestQueue == null) {
            SendRequest.requestQueue = NoHttp.newRequestQueue();
        }
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isConnect() {
        return connect;
    }

    /** 结束应用进程 */
    public void quitApp() {
        // Kills the current process at once, so no activity lifecycle callbacks run after this.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** 让行车记录仪重启，结果只记日志 */
    public void restartDevice() {
        Request request = new Request.Builder()
                .url("http://192.168.1.254/?custom=1&cmd=3018")
                .build();
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CCLog.e(TAG, "restartDevice onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                CCLog.i(TAG, "restartDevice onResponse: " + response.code() + " " + response.body().string());
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls build only one client; every caller then shares
     * its connection pool.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
