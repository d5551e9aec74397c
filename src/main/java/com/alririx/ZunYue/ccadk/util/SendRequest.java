/*
 * Builds dash cam command URLs from the base URL plus a command number, optionally adding a str
 * parameter with the phone's current date or time. Each URL is added as a NoHttp string request to
 * the shared static queue. The what value is passed through to the queue and listener so responses
 * can be told apart, and openSession also uses it as the command number.
 */
package com.alririx.ZunYue.ccadk.util;

import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.CCkit.util.CCLog;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 向行车记录仪发送命令
 */
public class SendRequest {

    private static final String URL = "http://192.168.1.254/?custom=1&cmd=";

    /**
     * Created by CCKit.queueCheck, which add calls first, so the queue is null until the first
     * request is sent.
     */
    public static RequestQueue requestQueue;

    /** 发送命令 cmd */
    public static void sendRequest(int what, int cmd, OnResponseListener<String> listener) {
        add(what, URL + cmd, listener);
    }

    /** 设置日期，str 为手机日期 yyyy-MM-dd */
    public static void settingDate(int what, int cmd, OnResponseListener<String> listener) {
        // Locale.US keeps the digits ASCII in the four-digit-year, month, day string.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        add(what, URL + cmd + "&str=" + date, listener);
    }

    /** 设置时间，str 为手机时间 HH:mm:ss */
    public static void settingTime(int what, int cmd, OnResponseListener<String> listener) {
        // Uses the 24-hour clock because of HH; for example, half past two in the afternoon is
        // sent as 14:30:00.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        add(what, URL + cmd + "&str=" + time, listener);
    }

    /** 建立会话，命令号即 what */
    public static void openSession(int what, OnResponseListener<String> listener) {
        add(what, URL + what, listener);
    }

    private static void add(int what, String url, OnResponseListener<String> listener) {
        // Must run before requestQueue.add, which would otherwise hit a null queue on the first
        // call.
        CCKit.getInstance().queueCheck();
        CCLog.i("SendRequest what:" + what + ", url:" + url);
        Request<String> request = NoHttp.createStringRequest(url);
        requestQueue.add(what, request, listener);
    }
}
