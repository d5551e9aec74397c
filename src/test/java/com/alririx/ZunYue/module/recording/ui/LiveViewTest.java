/*
 * Opens RecVideoPlayer with recOrPhoto "video" against DashCamStandIn, which logs every command
 * query and can refuse a command, push status codes, report a running recording or stop. dashCam's
 * first argument decides whether a card is present and its second whether an RTSP link is offered,
 * as the no-card and RTSP tests show. Clicks and lifecycle steps go through ActivityController,
 * and replies come back on other threads and reach the views through the main looper, so tests
 * poll with idleUntil, while idle() and settle() drain what is pending. since() compares the exact
 * order of commands sent, and every controller in opened is closed after each test.
 */
package com.alririx.ZunYue.module.recording.ui;

import static com.alririx.ZunYue.TestSupport.dashCam;
import static com.alririx.ZunYue.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.nodemedia.NodePlayer;

import com.alririx.ZunYue.R;
import com.alririx.ZunYue.common.utils.PreferenceUtil;
import com.alririx.ZunYue.common.utils.XmlToJson;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.DashCamStandIn;

/** RecVideoPlayer against the dash-cam stand-in, opened as AddDeviceActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

    /**
     * Filled by open(); a test that destroys a controller itself removes it first, so
     * closeLiveViews never closes it twice.
     */
    private final List<ActivityController<RecVideoPlayer>> opened = new ArrayList<>();
    private DashCamStandIn dvr;

    @After
    public void closeLiveViews() {
        opened.forEach(ActivityController::close);
    }

    @Test
    public void startUpSyncsStoresResumesAndStreams() throws Exception {
        dvr = dashCam(true, false);
        // Sent over HTTP before the activity opens: audio off through 2007, then recording started
        // through 2001.
        send("cmd=2007&par=0");
        send("cmd=2001&par=1"); // already recording when the app comes
        // Lets the dash cam record for about two seconds, so the counter must resume from its
        // reported seconds, at 3 or more, rather than from zero.
        Thread.sleep(2000);
        // Request count before opening, so since(before) returns only the commands the app sends.
        int before = dvr.requests().size();
        RecVideoPlayer a = open();
        // The first dialog shown is the time-sync HUD, which must be hidden once the sync toast
        // appears.
        Dialog hud = ShadowDialog.getShownDialogs().get(0);
        assertTrue(AppHost.screenText(hud.getWindow().getDecorView()).contains(str(R.string.synchronizationTimeNow)));

        idleUntil(() -> toast(R.string.synchronizationTimeSuccess) && shown(a, R.id.rec_time));
        assertFalse(hud.isShowing());
        String chain = since(before);
        // The start-up chain in exact order: 3014, date with 3005, time with 3006, 3024,
        // 2001&par=1, 2016, 2019.
        assertTrue(chain, chain.matches("3014 3005&str=\\d+-\\d+-\\d+ 3006&str=\\d+:\\d+:\\d+ 3024 2001&par=1 2016 2019"));
        String prefs = "";
        // Five settings read from the dash cam at start-up must be stored in preferences; they are
        // joined with a trailing space each.
        for (String key : List.of("audio", "subsection", "hdrStatus", "picture", "gravity")) {
            prefs += PreferenceUtil.getString(key, "") + " ";
        }
        assertEquals("off 2 off 1080 mid ", prefs);
        assertTrue(shown(a, R.id.close_voice) && !shown(a, R.id.open_voice) && shown(a, R.id.video_start));
        assertTrue(Integer.parseInt(text(a, R.id.rec_second)) >= 3); // from 2016's seconds, not 00:00
        MjpegView http = a.findViewById(R.id.http_player);
        assertTrue(http.isShown() && http.isStreaming());
        // Polls until the MJPEG view has actually drawn a frame, not just started streaming.
        idleUntil(() -> showsFrame(http));
    }

    @Test
    public void startUpWithRtspLinkPlaysTheRtspView() throws Exception {
        dvr = dashCam(true, true);
        RecVideoPlayer a = openLive();
        // rtspPlayer is private, so it is read by reflection; renaming the field breaks this test.
        Field field = RecVideoPlayer.class.getDeclaredField("rtspPlayer");
        field.setAccessible(true);
        NodePlayer rtsp = (NodePlayer) field.get(a);
        assertTrue(shown(a, R.id.show_rtsp) && !shown(a, R.id.http_player) && rtsp.isPlaying());
    }

    @Test
    public void startUpAndRecordTapStopWithoutSdCardOrOnARefusal() throws Exception {
        dvr = dashCam(false, false);
        RecVideoPlayer a = open();
        idleUntil(() -> toast(R.string.noSDCard));
        // Without a card, no 2001 is sent, the dash cam does not record and the counter stays
        // hidden.
        assertFalse(dvr.isRecording() || dvr.count(2001) > 0 || shown(a, R.id.rec_time));
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        click(a, R.id.video_stop); // the record button: still no card, and the buttons come back
        // Both buttons are disabled at once while the card check runs, so a second tap cannot
        // queue another request.
        assertFalse(enabled(a, R.id.video_start) || enabled(a, R.id.video_stop));
        // The count of 2 is the start-up 3024 plus the one from the tap.
        idleUntil(() -> dvr.count(3024) == 2 && enabled(a, R.id.video_start) && enabled(a, R.id.video_stop));
        assertEquals(0, dvr.count(2001));

        dvr = dashCam(true, false);
        // A refused date command (3005) stops the chain, so the time command (3006) is never sent.
        dvr.refuse(3005);
        RecVideoPlayer refused = open();
        idleUntil(() -> toast(R.string.synchronizationTimeFail));
        assertEquals(0, dvr.count(3006));
        dvr.refuse(3024); // a reply without the card's Value: the record tap gives the buttons back
        click(refused, R.id.video_stop);
        idleUntil(() -> dvr.count(3024) == 1 && enabled(refused, R.id.video_start) && enabled(refused, R.id.video_stop));
    }

    @Test
    public void clockTicksAndCounterWrapsAtTheSegment() throws Exception {
        dvr = dashCam(true, false);
        // One-minute segments, so the counter wraps back to zero every minute.
        send("cmd=2003&par=1"); // one-minute segments
        RecVideoPlayer a = openLive();
        idleUntil(() -> !text(a, R.id.load_time).isEmpty());
        // load_data shows today's date in ISO form, as LocalDate.toString() gives it.
        assertEquals(LocalDate.now().toString(), text(a, R.id.load_data));
        String time = text(a, R.id.load_time);
        // Waits for one clock tick and for the counter to have left 00.
        idleUntil(() -> !text(a, R.id.load_time).equals(time) && !text(a, R.id.rec_second).equals("00"));

        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 70; i++) { // the recording timer's ticks; a real one may slip in
            // Message 3 on timerHandler advances the counter by one second; 70 of them cross a
            // minute boundary.
            a.timerHandler.sendEmptyMessage(3);
            idle();
            assertTrue(counter(a), counter(a).startsWith("00:"));
            seen.append(counter(a)).append(' ');
        }
        // The wrap must show 00:5x followed by 00:00 or 00:01; the second form allows for a real
        // tick slipping in.
        assertTrue(seen.toString(), seen.toString().matches(".*00:5\\d 00:0[01] .*"));
    }

    @Test
    public void unsegmentedCounterResumesTheDashCamsMinute() throws Exception {
        dvr = dashCam(true, false);
        send("cmd=2003&par=0"); // loop recording off: subsection "0"
        // The dash cam reports 68 seconds of recording, so without segments the counter carries
        // the minute: 01:08, and the pattern allows up to 01:19.
        dvr.recordingFor(68);
        RecVideoPlayer a = open();
        idleUntil(() -> shown(a, R.id.rec_time)); // the counter's first tick
        assertTrue(counter(a), counter(a).matches("01:[01]\\d"));
    }

    @Test
    public void recordButtonStopsAndRestarts() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer a = openLive();
        // At least two seconds of recording first, so the restart's reset to 00:01 below is
        // visible.
        idleUntil(() -> Integer.parseInt(text(a, R.id.rec_second)) >= 2);
        int before = dvr.requests().size();
        stopRecording(a);
        // Stopping checks the card with 3024 first, then sends 2001&par=0, and nothing else.
        assertEquals("3024 2001&par=0", since(before));
        assertFalse(dvr.isRecording() || shown(a, R.id.rec_time));

        // video_stop is shown while stopped and restarts recording; the counter starts again at
        // 00:01.
        click(a, R.id.video_stop);
        assertFalse(enabled(a, R.id.video_start) || enabled(a, R.id.video_stop));
        idleUntil(() -> counter(a).equals("00:01"));
        assertTrue(dvr.isRecording() && shown(a, R.id.video_start) && enabled(a, R.id.video_stop));
    }

    @Test
    public void photoOnlyWhileRecording() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer a = openLive();
        click(a, R.id.take_photo);
        // A photo taken while recording must show up in the dash cam's list, bringing it to four
        // files.
        idleUntil(() -> dvr.fileNames().size() == 4 && shown(a, R.id.take_photo));

        stopRecording(a);
        click(a, R.id.take_photo);
        // After stopping, the photo button only shows a toast: the count of 2017 stays at the one
        // from the photo taken while recording.
        assertTrue(toast(R.string.start_rec_tip) && dvr.count(2017) == 1);
    }

    @Test
    public void voiceSwitchesOnlyWhenNotRecording() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer a = openLive();
        click(a, R.id.open_voice);
        // While recording, the voice switch is refused with a toast and no 2007 is sent.
        assertTrue(toast(R.string.stopRecTip) && dvr.count(2007) == 0);

        stopRecording(a);
        click(a, R.id.open_voice);
        idleUntil(() -> shown(a, R.id.close_voice) && !shown(a, R.id.open_voice));
        // open_voice sets the dash cam's 2007 to 0 and stores "off"; close_voice below sets 1 and
        // "on".
        assertTrue(dvr.getSetting(2007) == 0 && PreferenceUtil.getString("audio", "").equals("off"));
        click(a, R.id.close_voice);
        idleUntil(() -> shown(a, R.id.open_voice) && !shown(a, R.id.close_voice));
        assertTrue(dvr.getSetting(2007) == 1 && PreferenceUtil.getString("audio", "").equals("on"));
    }

    @Test
    public void switchCameraCycles() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer a = openLive();
        // After tap i the camera is i % 4, giving 0, 1, 2, 3 and back to 0, each with its toast.
        int[] toasts = {R.string.frontCamera, R.string.pipCamera, R.string.afterCamera, R.string.pipCamera, R.string.frontCamera};
        for (int i = 0; i < toasts.length; i++) {
            // The toast count is read first so each wait needs a new toast, since two of the
            // expected texts repeat.
            int count = ShadowToast.shownToastCount();
            click(a, R.id.switch_camera);
            idleUntil(() -> ShadowToast.shownToastCount() > count);
            assertTrue(toast(toasts[i]) && dvr.getCamera() == i % 4);
        }
    }

    @Test
    public void fullScreenTurnsAndHidesTheBars() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer a = open();
        click(a, R.id.fullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Robolectric does not rotate by itself, so the configuration change is applied by hand
        // after the request.
        turn(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(!shown(a, R.id.head) && !shown(a, R.id.foot) && shown(a, R.id.exit_fullScreen));

        click(a, R.id.exit_fullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        turn(Configuration.ORIENTATION_PORTRAIT);
        assertTrue(shown(a, R.id.head) && shown(a, R.id.foot) && !shown(a, R.id.exit_fullScreen));
    }

    @Test
    public void statusPushesDriveLockAndRecordingDisplay() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer a = openLive();
        // Pushes are sent only once the status socket has subscribed; earlier ones would be lost.
        idleUntil(() -> dvr.subscriberCount() > 0);
        // Status codes: 14 shows the lock mark, 15 hides it, 10 and 6 give the stopped display, 9
        // the recording one.
        dvr.push(14);
        idleUntil(() -> shown(a, R.id.lockRec));
        dvr.push(15);
        idleUntil(() -> !shown(a, R.id.lockRec));
        dvr.push(10);
        idleUntil(() -> shown(a, R.id.video_stop) && !shown(a, R.id.rec_time));
        dvr.push(9);
        idleUntil(() -> shown(a, R.id.video_start) && shown(a, R.id.rec_time));
        dvr.push(6);
        idleUntil(() -> shown(a, R.id.video_stop) && !shown(a, R.id.rec_time));
    }

    @Test
    public void statusSocketOneAtATimeEndsAtDestroyAndWithTheStream() throws Exception {
        dvr = dashCam(true, false);
        // Status threads that already exist, from earlier tests, are excluded from the counts.
        List<Thread> others = statusThreads();
        openLive();
        // Taken out of opened because this test destroys it itself.
        ActivityController<RecVideoPlayer> live = opened.remove(0);
        live.pause().resume().pause().resume(); // each resume opens one; the older ones close
        settle();
        // After repeated pause and resume there must be exactly one subscriber and one new status
        // thread.
        idleUntil(() -> dvr.subscriberCount() == 1 && newStatusThreads(others) == 1);
        live.pause().stop().destroy();
        idleUntil(() -> dvr.subscriberCount() == 0 && newStatusThreads(others) == 0);

        openLive();
        idleUntil(() -> newStatusThreads(others) == 1);
        dvr.stop(); // the dash cam closes the connection: the thread ends instead of spinning
        idleUntil(() -> newStatusThreads(others) == 0);
    }

    @Test
    public void backKeyAndBackButtonStopAndLeave() throws Exception {
        dvr = dashCam(true, false);
        RecVideoPlayer byKey = openLive();
        byKey.onBackPressed(); // once only: a second press within 2 s calls System.exit
        assertTrue(toast(R.string.zaiantuichu) && !byKey.isFinishing());
        // The back key is consumed: onKeyDown returns true.
        assertTrue(byKey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        RecVideoPlayer byButton = openLive();
        ((ViewGroup) byButton.findViewById(R.id.head)).getChildAt(0).performClick();

        for (RecVideoPlayer a : List.of(byKey, byButton)) {
            idle();
            // Both timers are read, then read again 1.1 s later; any tick would change the text.
            String clocks = text(a, R.id.load_time) + counter(a);
            Thread.sleep(1100);
            idle();
            assertEquals(clocks, text(a, R.id.load_time) + counter(a)); // the timers stopped
            assertTrue(a.isFinishing() && !((MjpegView) a.findViewById(R.id.http_player)).isStreaming());
        }
    }

    @Test
    public void returnAfterBackgroundRecordingResyncsOnce() throws Exception {
        dvr = dashCam(true, false);
        openLive();
        ActivityController<RecVideoPlayer> live = opened.get(0);
        live.pause().stop();
        PreferenceUtil.commitInt("backstage_rec", 1); // as HomeWatcherReceiver sets it while away
        // 2016 count before returning, so exactly one resync is expected.
        int syncs = dvr.count(2016);
        live.restart().resume();
        idleUntil(() -> dvr.count(2016) == syncs + 1);
        // The flag is cleared after the resync; the default of -1 makes a missing key fail.
        assertEquals(0, PreferenceUtil.getInt("backstage_rec", -1));
        live.pause().stop().restart().resume();
        Thread.sleep(300);
        idle();
        // A second return without the flag sends no further 2016.
        assertEquals(syncs + 1, dvr.count(2016));
    }

    @Test
    public void xmlToJsonArraysSingleValuesAndList() throws Exception {
        JSONObject reply = XmlToJson.convertXml2Json("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>2007</Cmd>\n"
                + "<Status>1</Status>\n<Cmd>2003</Cmd>\n<Status>2</Status>\n<Value>7</Value>\n</Function>\n").getJSONObject("Function");
        // Repeated elements become JSON arrays in document order, while a single element stays a
        // plain value.
        assertEquals("[\"2007\",\"2003\"] [\"1\",\"2\"] 7", reply.get("Cmd") + " " + reply.get("Status") + " " + reply.get("Value"));
        assertEquals("rtsp://192.168.1.254/XXXX.mov", XmlToJson.convertXml2Json("<LIST>\n<MovieLiveViewLink>"
                + "rtsp://192.168.1.254/XXXX.mov</MovieLiveViewLink>\n</LIST>\n").getJSONObject("LIST").getString("MovieLiveViewLink"));
    }

    private RecVideoPlayer open() {
        // The same extra AddDeviceActivity puts on its Intent to this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecVideoPlayer.class).putExtra("recOrPhoto", "video");
        opened.add(Robolectric.buildActivity(RecVideoPlayer.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Opens the live view; waits for its start-up chain and the push that causes. */
    private RecVideoPlayer openLive() throws InterruptedException {
        RecVideoPlayer a = open();
        // The success toast marks the end of the sync steps; settle() then waits for the push they
        // cause.
        idleUntil(() -> toast(R.string.synchronizationTimeSuccess));
        settle();
        return a;
    }

    /** Threads in a live view's status loop. */
    private static List<Thread> statusThreads() {
        // A snapshot of every live thread whose stack holds a frame named connectStatusSocket.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("connectStatusSocket")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private static long newStatusThreads(List<Thread> others) {
        return statusThreads().stream().filter(t -> !others.contains(t)).count();
    }

    private static void stopRecording(RecVideoPlayer a) throws InterruptedException {
        click(a, R.id.video_start);
        // Both buttons are disabled while the stop request runs; the wait ends when video_stop is
        // back and enabled.
        assertFalse(enabled(a, R.id.video_start) || enabled(a, R.id.video_stop));
        idleUntil(() -> shown(a, R.id.video_stop) && enabled(a, R.id.video_stop));
        settle();
    }

    /** Lets pushes caused by the last commands (200 ms after the reply) arrive. */
    private static void settle() throws InterruptedException {
        // 400 ms covers the 200 ms delay before a push is sent, with margin.
        Thread.sleep(400);
        idle();
    }

    /** A command to the dash cam (the stand-in, through the proxy properties). */
    private static void send(String query) throws Exception {
        // The fixed dash cam address; reading every byte makes sure the request finishes before
        // returning.
        new URL("http://192.168.1.254/?custom=1&" + query).openStream().readAllBytes();
    }

    /** The commands the stand-in got since the first before, without "custom=1&cmd=". */
    private String since(int before) {
        return String.join(" ", dvr.requests().subList(before, dvr.requests().size())).replace("custom=1&cmd=", "");
    }

    private void turn(int orientation) {
        // A copy, so the activity's current configuration object is not changed in place.
        Configuration config = new Configuration(opened.get(0).get().getResources().getConfiguration());
        config.orientation = orientation;
        opened.get(0).configurationChange(config);
    }

    private static Bitmap draw(View v) {
        // The view must already have been laid out, since a zero width or height makes
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A corner shows a frame's background (20, 22, 28, JPEG noise aside); with no frame it is transparent. */
    private static boolean showsFrame(View v) {
        // Pixel (2, 2) sits inside the frame area near its top-left corner.
        int c = draw(v).getPixel(2, 2);
        return Color.alpha(c) == 255 && Color.red(c) < 50 && Color.green(c) < 50 && Color.blue(c) < 60;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static boolean toast(int id) {
        // Compares only the latest toast, so an older toast with the same text does not count.
        return str(id).equals(ShadowToast.getTextOfLatestToast());
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String counter(Activity a) {
        return text(a, R.id.rec_minute) + ":" + text(a, R.id.rec_second);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }
}
