/*
 * Shows a DVR's live video over Wi-Fi and drives its recording, photo, audio and camera controls.
 * Each control is an HTTP GET command sent to a fixed address, and each XML reply is turned into
 * JSON before it is read. On entry in video mode, a chain of Volley requests reads the DVR's
 * settings into preferences, pushes the phone's date and time, checks the SD card, starts
 * recording, fetches the elapsed recording time and finally picks an RTSP or MJPEG player; most
 * steps go on only when the previous reply reports success. Timers post numbered messages to
 * timerHandler, which updates the clock and the recording counter on the main thread, and a
 * background TCP listener turns the DVR's status pushes into the same messages. The fields
 * recState, recBtnState and oneCome are shared by all these paths and decide what each button,
 * back press and resume does.
 */
package com.alririx.ZunYue.module.recording.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nodemedia.NodePlayer;
import cn.nodemedia.NodePlayerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.base.BaseActivity;
import com.alririx.ZunYue.ccadk.dvr.RemoteActivity;
import com.alririx.ZunYue.ccadk.util.ClearCacheHelper;
import com.alririx.ZunYue.common.utils.PreferenceUtil;
import com.alririx.ZunYue.common.utils.XmlToJson;
import com.alririx.ZunYue.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class RecVideoPlayer extends BaseActivity {
    private Button close_voice;// 关闭声音
    private Button open_voice;// 打开声音
    private Button switch_camera;// 切换摄像头
    private TextView load_data;// 日期
    private TextView load_time;// 时间
    private TextView rec_second;// 秒
    private TextView rec_minute;// 分
    private Button exit_fullScreen;
    private Button fullScreen;
    private RelativeLayout foot;
    private RelativeLayout head;
    private View view;
    /**
     * Plays the live view when the DVR's live-view link contains "rtsp", rendering into showRtsp
     * as set in init. It is created once in init and released only in onDestroy; the other paths
     * just stop it and call playRtsp to start it again.
     */
    private NodePlayer rtspPlayer;// rtsp播放器
    private NodePlayerView showRtsp;
    /**
     * MJPEG view used when the live-view link is not RTSP. playHttp points it at the DVR's stream
     * port, and the stop paths check isStreaming before calling stopPlayback.
     */
    private MjpegView httpPlayer;// http播放器
    /**
     * Ticks every second from init, posting message 1 so the header shows the phone's current date
     * and time. It is cancelled when the screen is left through back or backToHome, and in
     * onDestroy.
     */
    private Timer loadTimer;// 更新时间日期
    /**
     * Created in onResume only when null and set back to null in onStop. A cancelled
     * java.util.Timer cannot be scheduled again, so nulling it is what lets the next resume build
     * a fresh one.
     */
    private Timer refreshTimer;// 刷新计时器
    /**
     * One-shot timer armed by automaticReturnVideoMode; when it fires it posts message 4, which
     * switches the DVR back to video mode. takePhoto, switchVideoMode and the settings and
     * file-manager entries cancel it, so a pending switch cannot run after the user has moved on.
     */
    private Timer modeTimer;// 自动切换回视频模式的计时器
    /**
     * Drives the on-screen recording counter: countRecTime creates it and it then posts message 2
     * or 3 once a second. The stop paths cancel it, and onResume cancels it before
     * getFinishRecTime builds a new one, so the old counter is stopped before a replacement
     * starts.
     */
    private Timer recTimer;// 计时器
    /**
     * Holds the most recent progress HUD. showProgress replaces it on every call, so each dismiss
     * reaches only the latest HUD. It stays null until the first showProgress, which is why most
     * paths test it for null before dismissing.
     */
    private KProgressHUD kProgressHUD;// 小型加载组件
    private NormalDialog dialog;// 弹框
    /**
     * Button labels for showTipDialog, in the order confirm then cancel. The listeners passed to
     * setOnBtnClickL in enterSetting and enterFilesManager follow the same order: the first one
     * confirms, the second only closes the dialog.
     */
    private String[] mStringBts;
    private Configuration config;
    private Resources resources;
    private DisplayMetrics dm;
    private ImageView lockRec; //锁图片
    private SoundPool sp;//声明一个SoundPool
    /**
     * Maps the keys used by playSound to the sample ids that SoundPool.load returned: 1 is the
     * shutter sound, 2 the start-recording sound and 3 the end-recording sound.
     */
    private HashMap spMap;//音频ID表

    // 底部工具栏
    private LinearLayout video_start;// 录像
    private LinearLayout video_stop;// 停止录像
    private LinearLayout rec_time;// 开始录像计时
    private LinearLayout start_take_photo;// 开始保存照片
    private LinearLayout take_photo;// 停止保存照片

    /**
     * Read from the intent extra "recOrPhoto". The value "video" enables the sync chain in init,
     * the status listener and recording restart in onResume, and the automatic return to video
     * mode after stopRecTap1. Any other value is treated as photo entry. equals is called on this
     * string itself, so the extra must be present.
     */
    private String recOrPhoto; // 判断是录像还是照相
    /**
     * 1 means the DVR has been put into video mode and 0 means it has not. Photo entry sets 0, and
     * stopRecTap1 sets 0 after sending 3001 with par=0. A status-0 reply to 3001 with par=1 sets
     * it back to 1 in switchVideoMode, toVideoModeAndStartRec, enterSetting and enterFilesManager.
     * While it is 0, the record tap, back and the settings and file entries switch the DVR first
     * instead of acting directly.
     */
    private int recState = 1; // 录像状态 默认为1 录像
    /**
     * Together with lastTime, implements the press-twice-to-exit rule in onBackPressed. The first
     * press sets it to false, and nothing sets it back to true.
     */
    private boolean isFirst = true;
    /**
     * Camera selection sent with cmd 3028. switchCamera advances it 0, 1, 2, 3 and then wraps to
     * 0, but only after the DVR reports success, so a failed request resends the same value on the
     * next tap.
     */
    int switchCameraOrder = 0; // 切换摄像头命令（0，1，2，3）
    /**
     * second and minute are the counter shown on screen, advanced by messages 2 and 3. subsection
     * is the wrap limit in minutes, which countRecTime derives from the "subsection" preference.
     */
    private int second, minute, subsection;// 秒、分、分割时间
    /**
     * True while the UI shows recording and the counter runs. startRecTap1 and startRecTap2 act
     * only when it is false, and the stopRecTap methods clear it, so a DVR push and a button tap
     * for the same change do not start two counters. Taking photos, changing audio and the
     * settings and file prompts all branch on it.
     */
    private boolean recBtnState = false; // 录像按钮状态
    private long lastTime; // 按返回键时第一次按返回键的时间
    /**
     * Set by whichDvrPlayer from the live-view link. onResume, switchVideoMode and the backstage
     * branch use it to decide whether to restart the RTSP player. It stays false on photo entry,
     * because whichDvrPlayer is reached only through getFinishRecTime, which runs only for video
     * entry.
     */
    private boolean isRtsp = false; // 默认 rtsp 地址不存在
    int oneCome = 0; // 标识是否从录像界面进入过设置或文件管理界面，返回时据此重新开启录像
    /**
     * The single live status connection. Reads and writes happen inside synchronized(this) in
     * connectStatusSocket and onDestroy, because the listener thread and the main thread both
     * touch it.
     */
    private Socket statusSocket; // 当前的DVR状态连接

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    @Override
    protected void findView() {
        fullScreen = findViewById(R.id.fullScreen);
        switch_camera = findViewById(R.id.switch_camera);
        load_data = findViewById(R.id.load_data);
        load_time = findViewById(R.id.load_time);
        rec_minute = findViewById(R.id.rec_minute);
        rec_second = findViewById(R.id.rec_second);
        close_voice = findViewById(R.id.close_voice);
        open_voice = findViewById(R.id.open_voice);
        exit_fullScreen = findViewById(R.id.exit_fullScreen);
        foot = findViewById(R.id.foot);
        head = findViewById(R.id.head);
        view = findViewById(R.id.tag_view);
        showRtsp = this.findViewById(R.id.show_rtsp);
        httpPlayer = findViewById(R.id.http_player);
        video_start = findViewById(R.id.video_start);
        video_stop = findViewById(R.id.video_stop);
        rec_time = findViewById(R.id.rec_time);
        start_take_photo = findViewById(R.id.start_take_photo);
        take_photo = findViewById(R.id.take_photo);
        lockRec = findViewById(R.id.lockRec);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void init() {
        // Clears the background-recording flag on entry. The backstage branch of onResume
        // therefore does not run on the first resume unless the value is set to 1 again in
        // between.
        PreferenceUtil.commitInt("backstage_rec", 0);
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        // Camera switching is hidden when getWifiSsid returns 1 or when getWifiName returns true;
        // either check alone is enough to hide it.
        if (VLCApplication.getWifiSsid() == 1) {
            switch_camera.setVisibility(View.GONE);
        }
        if (VLCApplication.getWifiName()) {
            switch_camera.setVisibility(View.GONE);
        }
        //初始化音频配置
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        //创建一个HaspMap来存放
        spMap = new HashMap();
        //往池内添加音频
        spMap.put(1, sp.load(this, R.raw.xiangjishengyin, 1));//添加拍照声音
        spMap.put(2, sp.load(this, R.raw.begin_record, 1));// 添加录制开始声音
        spMap.put(3, sp.load(this, R.raw.end_record, 1));// 添加录制结束声音
        // First tick comes after 1000 ms, then one every 1000 ms. A TimerTask runs on the timer's
        // own thread, so it only posts message 1, and timerHandler changes the labels on the main
        // thread.
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
        resources = this.getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        // The RTSP player is configured once here: UDP transport, video on, audio off, and both
        // buffer times set to -1. playRtsp later supplies the URL and starts playback.
        rtspPlayer = new NodePlayer(this);
        rtspPlayer.setPlayerView(showRtsp);
        rtspPlayer.setRtspTransport("udp");
        rtspPlayer.setVideoEnable(true);
        rtspPlayer.setAudioEnable(false);
        rtspPlayer.setBufferTime(-1);
        rtspPlayer.setMaxBufferTime(-1);
        httpPlayer.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
        httpPlayer.showFps(false);
        recOrPhoto = getIntent().getStringExtra("recOrPhoto");
        setVolumeControlStream(AudioManager.STREAM_MUSIC); //控制音量
        // Video entry needs the DVR's Wi-Fi, meaning getWifiSsid is not 0. The HUD shown here
        // stays up across the whole sync chain. It is dismissed in whichDvrPlayer on success, or
        // in the failure branches along the way.
        if (recOrPhoto.equals("video")) {
            // 判断是否连接了DVR的WiFi
            if (VLCApplication.getWifiSsid() != 0) {
                showProgress(getString(R.string.synchronizationTimeNow));
                getDvrState(); // 获取DVR的录像跟拍照状态
            } else {
                Toast.makeText(RecVideoPlayer.this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
            }
        } else {// 此处为从拍照模式进入的此界面，因此隐藏语音和录像按钮
            // Photo entry shows no voice or record controls. recState 0 makes back, backToHome and
            // the settings and file entries send 3001 with par=1 before acting.
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.GONE);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.GONE);
            recState = 0;// 从拍照进入时，recState置为0
        }
    }

    /**
     * 判断dvr实时播放时是http还是rtsp
     */
    private void whichDvrPlayer() {
        // Last step of the sync chain, also reached from the backstage branch of onResume through
        // getFinishRecTime. It asks the DVR for its live-view link but only checks whether the
        // text contains "rtsp"; the streams actually opened are the fixed addresses in playRtsp
        // and playHttp.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80?custom=1&cmd=2019",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            String link = jsonObject.getJSONObject("LIST").getString("MovieLiveViewLink");
                            // The chosen view is made visible here, but the other one is not
                            // hidden in this method. onResume's backstage branch and
                            // switchVideoMode do that hiding when they restart playback.
                            if (link.contains("rtsp")) {
                                isRtsp = true;
                                showRtsp.setVisibility(View.VISIBLE);
                                playRtsp();
                            } else {
                                isRtsp = false;
                                httpPlayer.setVisibility(View.VISIBLE);
                                playHttp();
                            }
                            // This dismiss ends the HUD shown in init. It is the last step of the
                            // chain: getDvrState, setDVRDate, setDVRTime, checkSDAndStartRec(1),
                            // startRec(1), startRecTap1, getFinishRecTime, whichDvrPlayer.
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        // 5 * 100000 is 500000 ms, so a silent DVR keeps the HUD up for up to 500 seconds before
        // the error listener runs. With 0 retries and a multiplier of 1.0, the request is sent
        // exactly once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 同步时间时获取DVR录像跟拍照状态
     */
    private void getDvrState() {
        // First step of the sync chain. The reply's Function object carries two arrays read side
        // by side: Cmd[i] names a setting and Status[i] is its value. The loop copies the known
        // settings into preferences, sets the audio buttons, then hands on to setDVRDate. No retry
        // policy is set on this request, so Volley's default applies.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80?custom=1&cmd=3014",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        Log.e("test", s);
                        Log.e("test", jsonObject.toString());
                        try {
                            // Example: Cmd [2007, 2003, 2002] with Status [0, 2, 1] shows the
                            // muted button and stores audio "off", subsection "2" and picture
                            // "720". A Cmd value missing from the switch is skipped. A missing or
                            // wrongly typed Function, Status or Cmd, or a Status array shorter
                            // than Cmd, throws JSONException, which ends the chain with the
                            // failure toast.
                            JSONObject json = jsonObject.getJSONObject("Function");
                            JSONArray statusJsonArray = json.getJSONArray("Status");
                            JSONArray cmdJsonArray = json.getJSONArray("Cmd");
                            for (int i = 0; i < cmdJsonArray.length(); i++) {
                                switch (cmdJsonArray.getInt(i)) {
                                    case 2007:
                                        if (statusJsonArray.getInt(i) == 1) {
                                            open_voice.setVisibility(View.VISIBLE);
                                            close_voice.setVisibility(View.GONE);
                                            PreferenceUtil.commitString("audio", "on");
                                        } else {
                                            open_voice.setVisibility(View.GONE);
                                            close_voice.setVisibility(View.VISIBLE);
                                            PreferenceUtil.commitString("audio", "off");
                                        }
                                        break;
                                    // Only statuses 0 to 3 are stored; any other status leaves the
                                    // previous "subsection" value in place. countRecTime later
                                    // turns these strings into minutes.
                                    case 2003:
                                        switch (statusJsonArray.getInt(i)) {
                                            case 0:
                                                PreferenceUtil.commitString("subsection", "0");
                                                break;
                                            case 1:
                                                PreferenceUtil.commitString("subsection", "1");
                                                break;
                                            case 2:
                                                PreferenceUtil.commitString("subsection", "2");
                                                break;
                                            case 3:
                                                PreferenceUtil.commitString("subsection", "3");
                                                break;
                                        }
                                        break;
                                    case 2004:
                                        // 0 stores "off" and 1 stores "on"; any other value leaves
                                        // "hdrStatus" unchanged.
                                        int hdr = statusJsonArray.getInt(i);
                                        if (hdr == 0) {
                                            PreferenceUtil.commitString("hdrStatus", "off");
                                        } else if (hdr == 1) {
                                            PreferenceUtil.commitString("hdrStatus", "on");
                                        }
                                        break;
                                    // Status 1 stores "720"; every other status, 0 included,
                                    // stores "1080".
                                    case 2002:
                                        if (statusJsonArray.getInt(i) == 1) {
                                            PreferenceUtil.commitString("picture", "720");
                                        } else {
                                            PreferenceUtil.commitString("picture", "1080");
                                        }
                                        break;
                                    // Values 0 to 3 map to "close", "low", "mid" and "gao"; any
                                    // other value leaves "gravity" unchanged.
                                    case 2011:
                                        switch (statusJsonArray.getInt(i)) {
                                            case 0:
                                                PreferenceUtil.commitString("gravity", "close");
                                                break;
                                            case 1:
                                                PreferenceUtil.commitString("gravity", "low");
                                                break;
                                            case 2:
                                                PreferenceUtil.commitString("gravity", "mid");
                                                break;
                                            case 3:
                                                PreferenceUtil.commitString("gravity", "gao");
                                                break;
                                        }
                                        break;
                                }
                            }
                            // Reached only after every pair has been read without an exception, so
                            // a malformed reply never moves on to the date step.
                            setDVRDate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        VLCApplication.queue.add(stringRequest);
    }


    /**
     * 向DVR发送命令设置日期
     */
    private void setDVRDate() {
        // Sends the phone date as yyyy-MM-dd in the str parameter, read from the clock when the
        // URL is built. A Function.Status of 0 moves on to setDVRTime; any other status ends the
        // chain with the failure toast.
        String url = "http://192.168.1.254:80/?custom=1&cmd=3005&str=" + getPhoneDate();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                setDVRTime();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 向DVR发送命令设置时间
     */
    private void setDVRTime() {
        // Same pattern for the time of day, formatted HH:mm:ss on a 24-hour clock. On status 0 it
        // moves on to checkSDAndStartRec(1); action 1 makes the recording start resume the counter
        // from the DVR's elapsed time instead of from zero.
        String url = "http://192.168.1.254:80/?custom=1&cmd=3006&str=" + getPhoneTime();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                checkSDAndStartRec(1);
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }


    // 双击退出程序
    @Override
    public void onBackPressed() {
        // The first press shows the toast and stores the time. A later press within 2000 ms of the
        // stored time ends the process with System.exit(1); a press after more than 2000 ms shows
        // the toast again and restarts the window. Example: presses at 0 ms and 1500 ms exit.
        // Presses at 0 ms and 2500 ms show the toast again, and the next press must come by 4500
        // ms.
        if (isFirst) {
            Toast.makeText(RecVideoPlayer.this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else {
            if (System.currentTimeMillis() - lastTime <= 2000) {
                System.exit(1);
            } else {
                Toast.makeText(RecVideoPlayer.this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }


    /**
     * 开启线程监听DVR任务状态
     */
    private void connectSocket() throws IOException {
        // Runs connectStatusSocket on a new thread, because connecting the socket and readLine
        // both block. IOExceptions are caught and printed inside that thread, so this method
        // itself never throws the IOException it declares.
        new Thread(){
            public void run() {
                try {
                    connectStatusSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * 连接DVR的状态端口，按推送的状态通知界面
     */
    protected void connectStatusSocket() throws IOException {
        // A plain TCP socket. It blocks until the DVR on port 3333 accepts, and it must run off
        // the main thread, which connectSocket provides. The loop ends at end of stream. An
        // IOException, for example when Wi-Fi drops or a newer socket replaces this one, ends the
        // thread through the caller's catch.
        Socket socket = new Socket("192.168.1.254", 3333);
        // Only the newest connection is kept: the one an earlier resume opened is closed here.
        synchronized (this) {
            if (statusSocket != null) {
                statusSocket.close();
            }
            statusSocket = socket;
        }
        InputStream inputStream = socket.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String content = "";
        while (true) {
            // Each push is read as four lines joined together before matching. A message that is
            // not exactly four lines shifts every later read. readLine returns null at end of
            // stream, where the loop ends.
            String str = reader.readLine();
            if (str == null) {
                break;
            }
            String str2 = reader.readLine();
            String str3 = reader.readLine();
            String str4 = reader.readLine();
            content = str + str2 + str3 + str4;

            // The checks run in this order and the first match wins; each match posts one message.
            // Status 14 posts 6 (show the lock icon), 10 and 6 post 7 (recording stopped), 9 posts
            // 8 (recording started), 15 posts 9 (hide the lock icon), and 4, 5 and 11 post 10, 11
            // and 12. Including the opening tag keeps status 4 from matching inside 14. A block
            // that matches none of them is dropped.
            if (content.contains("<Status>14</Status>")) {
                new Thread() {
                    public void run() {
                        // sendEmptyMessage queues the message on timerHandler, whose handleMessage
                        // runs on the main thread, where the views can be changed.
                        timerHandler.sendEmptyMessage(6);
                    }
                }.start();
            } else if (content.contains("<Status>10</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (content.contains("<Status>9</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (content.contains("<Status>6</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (content.contains("<Status>15</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(9);
                    }
                }.start();
            } else if (content.contains("<Status>4</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(10);
                    }
                }.start();
            } else if (content.contains("<Status>5</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(11);
                    }
                }.start();
            } else if (content.contains("<Status>11</Status>")) {
                new Thread() {
                    public void run() {
                        timerHandler.sendEmptyMessage(12);
                    }
                }.start();
            }
        }
        socket.close();
    }

    /**
     * 播放rtsp视频流
     */
    private void playRtsp() {
        // The input URL is fixed and set again on every call, so calling this after a stop
        // restarts the same stream. Many failure branches call it together with playHttp,
        // whichever player is in use.
        if (rtspPlayer != null) {
            rtspPlayer.setInputUrl("rtsp://192.168.1.254/XXXX.mov");
            rtspPlayer.start();
        }
    }

    /**
     * 检查有无可用的SD卡后开启录像
     */
    private void checkSDAndStartRec(final int action) {
        // Asks the DVR whether a usable SD card is present, shown by Function.Value 1, before
        // starting a recording. action is passed through to startRec: 1 for the sync chain, and 2
        // for taps, mode switches and the return from settings or files.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Value") == 1) {  //有SD卡
                                startRec(action);
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Any network error is reported with the same no-SD-card message. The
                        // record controls that recBtnTap disabled are enabled again so the user
                        // can retry.
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the refresh timer and the players are stopped here. The clock and recording timers
        // keep running while the screen is hidden, so the counter is still current on return.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Playback stops whenever the screen is hidden; the end of onResume restarts each player
        // that is not running.
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The RTSP player is stopped before it is released, and the SoundPool is freed, so
        // playSound must not run after this point. The timers are cancelled here as well, so no
        // further messages reach timerHandler once the activity is gone.
        rtspPlayer.stop();
        rtspPlayer.release();
        sp.release();
        // Closing the status socket ends its listener thread.
        synchronized (this) {
            if (statusSocket != null) {
                try {
                    statusSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (loadTimer != null) {
            loadTimer.cancel();
        }
        if (recTimer != null) {
            recTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        if (httpPlayer != null) {
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }

        showRtsp.setKeepScreenOn(false);
        httpPlayer.setKeepScreenOn(false);
    }

    /**
     * 按返回键做的操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first key-down of a back press; held-key repeats fall through to super.
        // It returns true so the default back handling does not also close the screen while the
        // mode-switch request is still pending.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            // When the DVR is not in video mode, the screen sends 3001 with par=1 first and
            // finishes only on a status-0 reply. No retry policy is set on this request, so
            // Volley's default applies.
            if (recState == 0) {
                showProgress(getString(R.string.backToHomeNow));
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                                try {
                                    if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        rtspPlayer.stop();
                                        if (loadTimer != null) {
                                            loadTimer.cancel();
                                        }
                                        if (recTimer != null) {
                                            recTimer.cancel();
                                        }
                                        if (refreshTimer != null) {
                                            refreshTimer.cancel();
                                        }
                                        if (modeTimer != null) {
                                            modeTimer.cancel();
                                        }
                                        if (httpPlayer != null) {
                                            if (httpPlayer.isStreaming()) {
                                                httpPlayer.stopPlayback();
                                            }
                                        }

                                        showRtsp.setKeepScreenOn(false);
                                        httpPlayer.setKeepScreenOn(false);
                                        finish();
                                    } else {
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        // The user stays on the screen on a failure reply or a
                                        // network error, so the live view stopped at the top is
                                        // started again. Both players are restarted here without
                                        // checking isRtsp.
                                        playRtsp();
                                        playHttp();
                                        Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                VLCApplication.queue.add(stringRequest);
            } else {
                // Already in video mode: the screen tears down at once, cancelling each timer that
                // can post to timerHandler and clearing keep-screen-on, then finishes. The status
                // socket is left for onDestroy to close.
                rtspPlayer.stop();
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
                if (httpPlayer != null) {
                    if (httpPlayer.isStreaming()) {
                        httpPlayer.stopPlayback();
                    }
                }

                showRtsp.setKeepScreenOn(false);
                httpPlayer.setKeepScreenOn(false);
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 发送命令到DVR开启录像
     */
    private void startRec(final int action) {
        // Sends 2001 with par=1. On status 0 it sets automatic_rec to 1 and continues by action: 1
        // goes to startRecTap1, which resumes the counter from the DVR and leaves the HUD up for
        // the rest of the sync chain; 2 enables the record controls and starts the counter at zero
        // through startRecTap2. Any other action only stores the preference. On failure the
        // controls come back and the HUD is dismissed.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                // automatic_rec is set to 1 here and set back to 0 in stopRec
                                // after a confirmed stop.
                                PreferenceUtil.commitInt("automatic_rec", 1);
                                switch (action) {
                                    case 1:
                                        startRecTap1();
                                        break;
                                    case 2:
                                        video_start.setEnabled(true);
                                        video_stop.setEnabled(true);
                                        startRecTap2();
                                        break;
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    //点击录像按钮-------------------------------------------------------------------------------------------------------------------------------

    /**
     * 点击录像按钮或DVR通知开始录像时更新界面并从0开始计时
     */
    private void startRecTap2() {
        // The recBtnState guard means that a DVR push of status 9 (message 8), arriving after a
        // tap has already started the counter, does not start a second timer. Counting starts at
        // 00:00. The HUD is dismissed here because this is the last step of a tap-started
        // recording.
        if (!recBtnState) {
            countRecTime(0, 0);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.VISIBLE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * 同步时间后开启录像，并从DVR已录时间继续计时
     */
    private void startRecTap1() {
        // Used by the sync chain after the recording starts. Instead of starting at zero, it asks
        // the DVR how long it has been recording, and getFinishRecTime then ends the chain in
        // whichDvrPlayer. The HUD is not touched here because it must stay up until that last
        // step.
        if (!recBtnState) {
            getFinishRecTime();
            video_start.setVisibility(View.VISIBLE);
            video_stop.setVisibility(View.GONE);
            recBtnState = true;
        }
    }

    /**
     * 发送命令返回给DVR，并得到DVR返回的已经录像时间
     */
    private void getFinishRecTime() {
        // Reads Function.Value, taken as the recorded seconds, and starts the counter from it.
        // Besides startRecTap1, the backstage branch of onResume calls it. In both cases it then
        // runs whichDvrPlayer, which checks the live-view link again and dismisses kProgressHUD.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=2016",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            int value = jsonObject.getJSONObject("Function").getInt("Value");
                            // Example: Value 250 gives minute 4 and second 10, so the counter
                            // starts at 04:10. The first tick shows 04:11 unless the segment limit
                            // wraps the minutes first; with subsection 3, message 3 turns it into
                            // 00:11.
                            int f_rec_minute = value / 60;
                            int f_rec_second = value % 60;
                            countRecTime(f_rec_minute, f_rec_second);
                            whichDvrPlayer();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e("state", "获取录像状态失败");
                        // Without the elapsed time the live view still starts.
                        whichDvrPlayer();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 录像计时
     */
    private void countRecTime(int r_minute, int r_second) {
        // Turns the "subsection" preference into a segment length in minutes: "0" gives 0 (no
        // segments), "1" gives 1, "2" gives 3 and "3" gives 5. The preference defaults to "3", so
        // an unset value means 5; a stored value outside these four keeps the initial 3.
        subsection = 3;
        String value = PreferenceUtil.getString("subsection", "3");
        switch (value) {
            case "0":
                subsection = 0;
                break;
            case "1":
                subsection = 1;
                break;
            case "2":
                subsection = 3;
                break;
            case "3":
                subsection = 5;
                break;
        }
        // With no segment length the timer posts message 2, whose minutes grow without limit;
        // otherwise it posts message 3, whose minutes wrap at subsection. Both tick every 1000 ms
        // after a 1000 ms delay. minute and second are set before the timer starts, so the first
        // tick adds to the starting values.
        if (subsection == 0) {
            minute = r_minute;
            second = r_second;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(2);
                }
            }, 1000, 1000);
        } else {
            minute = r_minute;
            second = r_second;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(3);
                }
            }, 1000, 1000);
        }
    }

    //计时器事件------------------------------------------------------------------------------------------------------------------------------
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The timers and the status listener reach the UI only through these message codes,
            // handled here on the main thread: 1 clock, 2 and 3 counter ticks, 4 automatic return
            // to video mode, 5 MJPEG restart, 6 and 9 show and hide the lock icon, 7 and 8 reflect
            // recording stopped and started on the DVR.
            switch (msg.what) {
                case 1:
                    load_data.setText(getPhoneDate());
                    load_time.setText(getPhoneTime());
                    break;
                // Unsegmented counter: seconds below 10 get a leading zero. At 60 the seconds
                // reset to 00 and the minute advances, and each minute change also hides the lock
                // icon. Example: 09:59 becomes 10:00, and from then on the minutes show two or
                // more digits.
                case 2:
                    rec_time.setVisibility(View.VISIBLE);
                    second++;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute++;
                        lockRec.setVisibility(View.GONE);
                    }
                    if (minute < 10) {
                        rec_minute.setText("0" + minute);
                    } else {
                        rec_minute.setText(minute + "");
                    }
                    break;
                // Segmented counter: seconds behave as in message 2, but when the minute reaches
                // subsection it wraps to 0 and the lock icon is hidden. Example with subsection 3:
                // 02:59 ticks to 03:00, the minute meets the limit, and the display shows 00:00.
                case 3:
                    rec_time.setVisibility(View.VISIBLE);
                    second++;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute++;
                    }
                    if (minute >= subsection) {
                        lockRec.setVisibility(View.GONE);
                        minute = 0;
                    }
                    // After the wrap check the minute is always below subsection, which is at most
                    // 5 in this branch, so one leading zero gives two digits.
                    rec_minute.setText("0" + minute);
                    break;
                // Fired by modeTimer 10 seconds after stopRecTap1 when automatic return is on. The
                // timer is cancelled once switchVideoMode has sent its request.
                case 4:
                    switchVideoMode();
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }
                    break;
                case 5:
                    playHttp();
                    break;
                case 6:
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                // Messages 7 and 8 reuse the guarded UI steps, so a status push that matches what
                // the screen already shows changes nothing.
                case 7:
                    stopRecTap2();
                    break;
                case 8:
                    startRecTap2();
                    break;
                case 9:
                    lockRec.setVisibility(View.GONE);
                    break;
            }
        }
    };


    /**
     * 获取手机日期
     */
    private String getPhoneDate() {
        // Pattern yyyy-MM-dd: a four-digit year with two-digit month and day, joined by hyphens.
        // It is used for both the header label and the date sent to the DVR.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 获取手机时间
     */
    private String getPhoneTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 建立并开启http视频流
     */
    private void playHttp() {
        // Points the MJPEG view at the DVR's fixed stream on port 8192. Message 5 of timerHandler
        // also reaches it, as do the recovery branches that restart the live view.
        String video = "http://192.168.1.254:8192";
        httpPlayer.setSource(video);
    }

    /**
     * 返回主页（自定义返回）
     */
    public void backToHome(View v) {
        // The on-screen counterpart of the back key, with the same two paths. This version sets
        // the 500-second, no-retry policy on its mode-switch request, while the back-key version
        // keeps Volley's default.
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        if (recState == 0) {
            showProgress(getString(R.string.backToHomeNow));
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                            try {
                                if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    rtspPlayer.stop();
                                    if (loadTimer != null) {
                                        loadTimer.cancel();
                                    }
                                    if (recTimer != null) {
                                        recTimer.cancel();
                                    }
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                    }
                                    if (modeTimer != null) {
                                        modeTimer.cancel();
                                    }
                                    if (httpPlayer != null) {
                                        if (httpPlayer.isStreaming()) {
                                            httpPlayer.stopPlayback();
                                        }
                                    }

                                    showRtsp.setKeepScreenOn(false);
                                    httpPlayer.setKeepScreenOn(false);
                                    finish();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    playRtsp();
                                    playHttp();
                                    Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5 * 100000, // 超时时间
                    0, // 不重试
                    1.0f));
            VLCApplication.queue.add(stringRequest);
        } else {
            rtspPlayer.stop();
            if (loadTimer != null) {
                loadTimer.cancel();
            }
            if (recTimer != null) {
                recTimer.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (httpPlayer != null) {
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
            }
            showRtsp.setKeepScreenOn(false);
            httpPlayer.setKeepScreenOn(false);
            finish();
        }
    }

    /**
     * 显示正在加载
     */
    private void showProgress(String msg) {
        // Builds a new spinner on each call with the given label, a 0.5 dim amount and user
        // cancelling allowed. Cancelling only hides it: the request behind it keeps running, and
        // its listener will still act.
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * 设置声音
     */
    public void setVoice(View v) {
        // Audio can be changed only while not recording (recBtnState false). The current state
        // comes from the local "audio" preference, which getDvrState fills from the DVR and which
        // defaults to "on": "off" sends 2007 with par=1, anything else sends par=0. The buttons
        // and the preference change only on a status-0 reply, so a failed request leaves both as
        // they were.
        if (recBtnState) {
            Toast.makeText(RecVideoPlayer.this, R.string.stopRecTip, Toast.LENGTH_SHORT).show();
        } else {
            String audio = PreferenceUtil.getString("audio", "on");
            if (audio.equals("off")) {
                showProgress(getString(R.string.vioceNowOpen));
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=1",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                                try {
                                    if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                        open_voice.setVisibility(View.VISIBLE);
                                        close_voice.setVisibility(View.GONE);
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        PreferenceUtil.commitString("audio", "on");
                                    } else {
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5 * 100000, // 超时时间
                        0, // 不重试
                        1.0f));
                VLCApplication.queue.add(stringRequest);
            } else {
                showProgress(getString(R.string.vioceNowClose));
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=0",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                                try {
                                    if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                        open_voice.setVisibility(View.GONE);
                                        close_voice.setVisibility(View.VISIBLE);
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        PreferenceUtil.commitString("audio", "off");
                                    } else {
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5 * 100000, // 超时时间
                        0, // 不重试
                        1.0f));
                VLCApplication.queue.add(stringRequest);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first start after init. The listener
        // passed to clearAllCache ignores the progress it receives.
        ClearCacheHelper.clearAllCache(this, new ClearCacheHelper.isFinishedListener() {
            @Override
            public void onFinishProgress(int progress) {
            }
        });
        // The preference is the only source here, so the buttons show whatever getDvrState or
        // setVoice last stored.
        String audio = PreferenceUtil.getString("audio", "on");
        if (audio.equals("on")) {
            open_voice.setVisibility(View.VISIBLE);
            close_voice.setVisibility(View.GONE);
        } else {
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.VISIBLE);
        }
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);
        // The timer starts 5000 ms after a resume and then runs every 5000 ms. The null test keeps
        // repeated resumes from stacking timers while the screen was never stopped.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 5000, 5000);
        }
        lockRec.setVisibility(View.GONE);
        showRtsp.setKeepScreenOn(true);
        httpPlayer.setKeepScreenOn(true);

        // When backstage_rec is 1 and the DVR is in video mode, the old counter is dropped and the
        // elapsed time is fetched again, so the display matches the DVR. The recording controls
        // are shown and the last known player is restarted. The flag is then reset to 0 so later
        // resumes skip this branch.
        if (PreferenceUtil.getInt("backstage_rec", 0) == 1) {// 后台录像状态时
            if (recOrPhoto.equals("video")) {
                if (recState != 0) {
                    if (recTimer != null) {
                        recTimer.cancel();
                    }
                    getFinishRecTime();
                    video_start.setVisibility(View.VISIBLE);
                    video_stop.setVisibility(View.GONE);
                    recBtnState = true;
                    if (isRtsp) {
                        httpPlayer.setVisibility(View.GONE);
                        showRtsp.setVisibility(View.VISIBLE);
                        playRtsp();
                    } else {
                        playHttp();
                    }
                }
            }
            PreferenceUtil.commitInt("backstage_rec", 0);
        }
        if (recOrPhoto.equals("video")) {
            try {
                // A new listener thread and socket are opened on every resume; connectStatusSocket
                // closes the previous one.
                connectSocket();
            } catch (IOException e) {
            }
            // oneCome is set when settings or file management were opened, and those paths stop
            // the recording first. Coming back with no recording running switches the DVR to video
            // mode and starts recording again. The flag is cleared on that return, so later
            // resumes leave the recording as the user set it.
            if (oneCome == 1 && !recBtnState) {  // 从设置或文件管理返回时重新开启录像
                showProgress(getString(R.string.recNowOpen));
                toVideoModeAndStartRec();
            }
            oneCome = 0;
        }
        // Final restart of the live view. RTSP starts only if the sync chain found an RTSP link;
        // MJPEG starts whenever it is not streaming, independent of isRtsp.
        if (isRtsp) {
            if (!rtspPlayer.isPlaying()) {
                playRtsp();
            }
        }
        if (!httpPlayer.isStreaming()) {
            playHttp();
        }
    }

    /**
     * 切换到录像模式并开启录像
     */
    private void toVideoModeAndStartRec() {
        // Used on the return from settings or the file manager. It switches the DVR to video mode
        // with 3001 par=1, sets recState to 1, then runs checkSDAndStartRec(2), which ends in
        // startRecTap2 and dismisses the HUD that onResume showed.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                recState = 1;
                                checkSDAndStartRec(2);
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(View v) {
        // Sends the current switchCameraOrder with 3028. The toast names the view for the value
        // just sent: 0 uses frontCamera, 1 and 3 use pipCamera, and 2 uses afterCamera.
        String url = "http://192.168.1.254/?custom=1&cmd=3028&par=" + switchCameraOrder;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                switch (switchCameraOrder) {
                                    case 0:
                                        Toast.makeText(RecVideoPlayer.this, R.string.frontCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1:
                                        Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 2:
                                        Toast.makeText(RecVideoPlayer.this, R.string.afterCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 3:
                                        Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                // Example: after 3 is accepted the value becomes 4 and wraps to 0,
                                // so the next tap sends 0.
                                switchCameraOrder++;
                                if (switchCameraOrder > 3) {
                                    switchCameraOrder = 0;
                                }
                            } else {
                                Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 全屏
     */
    public void setFullScreen(View v) {
        // Flips the requested orientation; the layout change itself happens in
        // onConfigurationChanged. An orientation that is neither landscape nor portrait matches no
        // branch, and nothing happens.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 切换竖屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 切换横屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 在这里处理语言跟横竖屏状态
        String language = PreferenceUtil.getString("language", "cn");
        // Reapplies the stored language on each configuration change: "english" and "german" set
        // the locale, and any other value, including the default "cn", leaves config unchanged.
        // config and dm were captured in init and are updated in place.
        if (language.equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        } else if (language.equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, dm);
        }
        // Landscape: the MJPEG view takes the full display size with no margins, and the RTSP view
        // keeps its width but fills the height. The head, foot, tag view and enter-full-screen
        // button are hidden, and the exit button is shown.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 全屏
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenHeight = display.getHeight();
            int screenWidth = display.getWidth();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            layoutParams.setMargins(0, 0, 0, 0);
            httpPlayer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(showRtsp.getLayoutParams());
            layoutParams2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.setMargins(0, 0, 0, 0);
            showRtsp.setLayoutParams(layoutParams2);

            fullScreen.setVisibility(View.GONE);
            exit_fullScreen.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            head.setVisibility(View.GONE);
            foot.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenHeight = display.getHeight();
            int screenWidth = display.getWidth();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            // Portrait: the MJPEG view keeps the full display size but gets 70 dp top and bottom
            // margins, and the RTSP view gets 120 dp. This leaves room for the head and foot bars,
            // which are shown again.
            layoutParams.setMargins(0, dp2px(70), 0, dp2px(70));
            httpPlayer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(showRtsp.getLayoutParams());
            layoutParams2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.setMargins(0, dp2px(120), 0, dp2px(120));
            showRtsp.setLayoutParams(layoutParams2);

            fullScreen.setVisibility(View.VISIBLE);
            exit_fullScreen.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            head.setVisibility(View.VISIBLE);
            foot.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(newConfig);
    }

    private int dp2px(int dpVal) {
        // Converts dp to pixels using the current density, then truncates to an int. Example: at
        // density 3.0, 70 dp gives 210 px and 120 dp gives 360 px; at 1.5, 70 dp gives 105 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, getResources().getDisplayMetrics());
    }

    //播放声音
    public void playSound(int sound) {
        // Plays a preloaded sample at the media stream's current volume. sound must be 1, 2 or 3,
        // the keys of spMap; any other key yields null, and unboxing it throws
        // NullPointerException. Example: volume 9 of a maximum 15 gives 0.6 on both channels,
        // played once at normal speed.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        //返回媒体音量的最大值
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        //volumnRatio 当前音量比率
        float volumnRatio = volumnCurrent / audioMaxVolumn;
        //SoundPool  play(音频ID,左声道音量，右声道音量，优先级，循环播放次数，回放速度，值在0.5-2.0之间，1为正常速度)
        sp.play((Integer) (spMap.get(sound)), volumnRatio, volumnRatio, 1, 0, 1);
    }


    /**
     * 点击录像按钮后的录像和停止录像
     */
    public void recBtnTap(View v) {
        // Both record controls are disabled first, so a second tap cannot send another command
        // while this one is pending. The failure branches further down and the success paths for
        // action 2 enable them again.
        video_start.setEnabled(false);
        video_stop.setEnabled(false);
        // In video mode the tap toggles recording: it stops through checkSDAndStopRec(2) or starts
        // through checkSDAndStartRec(2), each with its own sound and HUD. Otherwise the DVR is
        // first switched to video mode, which then starts recording.
        if (recState == 1) {
            if (recBtnState) {// 暂停录像
                playSound(3);  // 播放播放结束声音
                showProgress(getString(R.string.recNowClose));
                checkSDAndStopRec(2);
            } else {
                playSound(2);  // 播放开启录像声音
                showProgress(getString(R.string.recNowOpen));
                checkSDAndStartRec(2);
            }
        } else {
            switchVideoMode();
        }
    }

    /**
     * 切换到录像模式
     */
    private void switchVideoMode() {
        // Switches the DVR to video mode with 3001 par=1. On success it sets recState to 1,
        // cancels any pending automatic return, restarts the player that isRtsp selects and hides
        // the other, then starts recording with action 2. It is called from a record tap outside
        // video mode and from message 4.
        showProgress(getString(R.string.switchVideoMode));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                recState = 1;
                                if (modeTimer != null) {
                                    modeTimer.cancel();
                                }
                                if (isRtsp) {
                                    playRtsp();
                                    httpPlayer.setVisibility(View.GONE);
                                    showRtsp.setVisibility(View.VISIBLE);
                                } else {
                                    playHttp();
                                    httpPlayer.setVisibility(View.VISIBLE);
                                    showRtsp.setVisibility(View.GONE);
                                }
                                checkSDAndStartRec(2);
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 检测有无可用的SD卡后停止录像
     */
    private void checkSDAndStopRec(final int action) {
        // SD check before stopping. With a card present, action 10 goes straight to stopRecTap1
        // and any other action goes through stopRec; the callers here pass 2, 3 and 4. With no
        // card or on an error, the live view is restarted, because the settings and file entries
        // stop it before calling here.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Value") == 1) {  //有SD卡
                                if (action == 10) {// 停止录像
                                    stopRecTap1();
                                } else {// 停止录像后按action继续处理
                                    stopRec(action);
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 停止录像
     */
    private void stopRec(final int action) {
        // The counter timer is cancelled before the request is sent, so the counter freezes even
        // if stopping fails. On status 0, automatic_rec becomes 0, the lock icon is hidden, and
        // action picks the follow-up: 1 stopRecTap1; 2 stopRecTap2 with the controls enabled; 3
        // settings through stopRecTap3; 4 file manager through stopRecTap4.
        if (recTimer != null) {
            recTimer.cancel();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                PreferenceUtil.commitInt("automatic_rec", 0);
                                lockRec.setVisibility(View.GONE);
                                switch (action) {
                                    case 1:
                                        stopRecTap1();
                                        break;
                                    case 2:
                                        if (kProgressHUD != null) {
                                            kProgressHUD.dismiss();
                                        }
                                        video_start.setEnabled(true);
                                        video_stop.setEnabled(true);
                                        stopRecTap2();
                                        break;
                                    case 3: // 停止录像并进入到设置界面
                                        kProgressHUD.dismiss();
                                        stopRecTap3();
                                        break;
                                    case 4: // 停止录像并进入到文件管理
                                        kProgressHUD.dismiss();
                                        stopRecTap4();
                                        break;
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    //进入到远程文件分享--------------------------------------------------------------------------------------------------
    private void stopRecTap4() {
        // Shared ending for the file-manager route. It resets the recording UI, opens
        // RemoteActivity and sets oneCome to 1, so the next onResume restarts recording. The
        // dismiss here also covers enterFilesManager's mode-switch path, which does not dismiss
        // first.
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, RemoteActivity.class));
        oneCome = 1;
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
    }

    //进入到设置模式-----------------------------------------------------------------------------------------------------
    private void stopRecTap3() {
        // Same steps as stopRecTap4, but it opens RecSetting; enterSetting's mode-switch path
        // relies on the dismiss here in the same way.
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
        oneCome = 1;
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
    }

    //点击停止录像按钮----------------------------------------------------------------------------------------------------------
    /**
     * 点击停止录像按钮停止录像
     */
    private void stopRecTap1() {
        // Resets the recording UI, then sends 3001 with par=0; on status 0, recState becomes 0.
        // The switch back is scheduled only for video entry, and only when the "automatic"
        // preference is "on", which is its default. It is reached through checkSDAndStopRec with
        // action 10 or stopRec with action 1.
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_start.setVisibility(View.GONE);
        video_stop.setVisibility(View.VISIBLE);
        recBtnState = false;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                recState = 0;
                                if (recOrPhoto.equals("video")) {
                                    if (PreferenceUtil.getString("automatic", "on").equals("on")) {  // 自动转入到录像模式
                                        automaticReturnVideoMode();
                                    }
                                }
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 停止录像后自动转入到录像模式
     */
    private void automaticReturnVideoMode() {
        // Arms modeTimer to post message 4 once, after 10000 ms. takePhoto and the settings and
        // file entries cancel it, so a pending switch does not fire while they run.
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(4);
            }
        }, 10000);
    }

    /**
     * 反映服务器的状态同步的主要是录像
     */
    private void stopRecTap2() {
        // Mirrors a stop that the DVR reported (status push 10 or 6, as message 7) or that stopRec
        // confirmed with action 2. The recBtnState guard makes a second report of the same stop do
        // nothing, and nothing is sent to the DVR.
        if (recBtnState) {
            rec_time.setVisibility(View.GONE);
            if (recTimer != null) {
                recTimer.cancel();
            }
            video_stop.setVisibility(View.VISIBLE);
            video_start.setVisibility(View.GONE);
            recBtnState = false;
        }
    }

    /**
     * 点击拍照按钮后的拍照
     */
    public void photoBtnTap(View v) {
        // A photo is allowed only while recording is shown; otherwise the start_rec_tip toast
        // appears. The shutter sound plays, and the in-progress icon replaces the photo button
        // before the request is sent.
        if (!recBtnState) {
            Toast.makeText(RecVideoPlayer.this, R.string.start_rec_tip, Toast.LENGTH_SHORT).show();
        } else {
            playSound(1); // 播放拍照声音
            take_photo.setVisibility(View.GONE);
            start_take_photo.setVisibility(View.VISIBLE);
            takePhoto();
        }
    }

    private void takePhoto() {
        // Cancels a pending automatic return so the mode switch cannot fire during the capture,
        // then sends 2017. On status 0, the buttons and HUD are restored after a further 1000 ms
        // from a one-shot Timer, through runOnUiThread because a TimerTask runs off the main
        // thread. A failure status or a network error restores them at once and shows a toast.
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        showProgress(getString(R.string.takePhotoNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=2017",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() { // 更新UI线程
                                            @Override
                                            public void run() {
                                                take_photo.setVisibility(View.VISIBLE);
                                                start_take_photo.setVisibility(View.GONE);
                                                if (kProgressHUD != null) {
                                                    kProgressHUD.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }, 1000);
                            } else {
                                take_photo.setVisibility(View.VISIBLE);
                                start_take_photo.setVisibility(View.GONE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 100000, // 超时时间
                0, // 不重试
                1.0f));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 显示弹框
     */
    private void showTipDialog(String str) {
        // Builds and shows the confirm/cancel dialog with mStringBts. Callers attach the button
        // listeners through the dialog field after this returns. Touching outside does not close
        // it, so the user must pick a button.
        dialog = new NormalDialog(RecVideoPlayer.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(str)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * 进入设置模式
     */
    public void enterSetting(View v) {
        // Three cases. While recording in video mode: confirm, stop the live view, then stop
        // recording through checkSDAndStopRec(3), which opens RecSetting. In video mode without
        // recording: open RecSetting directly. Outside video mode: cancel the automatic return,
        // switch the DVR with 3001 par=1, then open it through stopRecTap3. Each path that opens
        // settings sets oneCome to 1, so coming back restarts recording.
        if (recState == 1) {
            if (recBtnState) {
                showTipDialog(getString(R.string.settingTip));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                showProgress(getString(R.string.openSettingNow));
                                if (rtspPlayer.isPlaying()) {
                                    rtspPlayer.stop();
                                }
                                if (httpPlayer.isStreaming()) {
                                    httpPlayer.stopPlayback();
                                }
                                checkSDAndStopRec(3);
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
            } else {
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
                oneCome = 1;
            }
        } else {
            // The mode-switch request here keeps Volley's default retry policy. On a failure reply
            // or a network error, both players are restarted and the screen stays where it is.
            showProgress(getString(R.string.openSettingNow));
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                            try {
                                if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                    recState = 1;
                                    stopRecTap3();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    playHttp();
                                    playRtsp();
                                    Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playHttp();
                            playRtsp();
                            Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            VLCApplication.queue.add(stringRequest);
        }
    }

    /**
     * 进入到远程文件分享
     */
    public void enterFilesManager(View v) {
        // Same three cases as enterSetting, but leading to RemoteActivity: checkSDAndStopRec(4)
        // and stopRecTap4 take the place of the settings variants, and oneCome is set the same
        // way.
        if (recState == 1) {
            if (recBtnState) {
                showTipDialog(getString(R.string.filesManager));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                showProgress(getString(R.string.filesManagerNow));
                                if (rtspPlayer.isPlaying()) {
                                    rtspPlayer.stop();
                                }
                                if (httpPlayer.isStreaming()) {
                                    httpPlayer.stopPlayback();
                                }
                                // 先停止录像
                                checkSDAndStopRec(4);
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
            } else {
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                startActivity(new Intent(RecVideoPlayer.this, RemoteActivity.class));
                oneCome = 1;
            }
        } else {
            // The HUD here uses the openSettingNow label, and the mode-switch request keeps
            // Volley's default retry policy. On failure both players are restarted.
            showProgress(getString(R.string.openSettingNow));
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                            try {
                                if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                    recState = 1;
                                    stopRecTap4();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    playHttp();
                                    playRtsp();
                                    Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playHttp();
                            playRtsp();
                            Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            VLCApplication.queue.add(stringRequest);
        }
    }

    @Override
    protected void loadData() {
    }
}
