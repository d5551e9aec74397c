/*
 * Robolectric tests drive RecVideoPlayer's settings and files-manager entries against
 * DashCamStandIn, which logs every command query string, so most checks mark the log size first
 * and compare what since() returns afterwards. Every test begins in startRecording, which opens
 * the player on its video entry and waits until its start-up chain has the dash cam recording;
 * openSetting then confirms the tip dialog and builds RecSetting from the intent the player
 * started. Replies arrive from the dash cam's own threads, so steps wait with
 * TestSupport.idleUntil or settle() instead of only idling the main looper.
 */
package com.alririx.ZunYue.module.setting;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.ZunYue.R;
import com.alririx.ZunYue.TestSupport;
import com.alririx.ZunYue.ccadk.dvr.LocalActivity;
import com.alririx.ZunYue.ccadk.dvr.RemoteActivity;
import com.alririx.ZunYue.module.recording.ui.RecVideoPlayer;
import com.flyco.dialog.widget.NormalDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.DashCamStandIn;

/** Settings and files manager opened from the live view, against the dash-cam stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFilesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preference file the tests poll to learn that a choice was stored, under the keys
     * "picture", "gravity" and "subsection".
     */
    private final SharedPreferences prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    private DashCamStandIn dashCam;
    private ActivityController<RecVideoPlayer> player;

    @Before
    public void setUp() throws Exception {
        dashCam = TestSupport.dashCam(true, false);
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.pause().stop().destroy();
        }
    }

    @Test
    public void settingsWhileRecordingAsksThenStopsAndOpens() throws Exception {
        RecVideoPlayer rec = startRecording();
        // Marks the request log: the cancel branch must add nothing past this count, and
        // since(sent) later yields only what confirming sends.
        int sent = dashCam.requests().size();
        answerTip(() -> rec.enterSetting(null), R.string.settingTip, R.string.quxiao);
        // Waits past the dash cam's 200 ms push delay before idling, so a command or status push
        // wrongly caused by cancelling would already show in the checks below.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, dashCam.requests().size());
        assertTrue(dashCam.isRecording());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.video_start).getVisibility());
        assertNull(shadowOf(rec).getNextStartedActivity());

        answerTip(() -> rec.enterSetting(null), R.string.settingTip, R.string.queding);
        assertEquals(RecSetting.class.getName(), nextStarted(rec).getComponent().getClassName());
        // Confirming sends the card query (3024) and then stop recording (2001 with par 0), in
        // that order, and nothing else since the mark.
        assertEquals(List.of("custom=1&cmd=3024", "custom=1&cmd=2001&par=0"), since(sent));
        assertFalse(dashCam.isRecording());
    }

    @Test
    public void settingsShowStoredValuesAndStoreOnlyAcceptedChoice() throws Exception {
        RecSetting setting = openSetting();
        assertThat(AppHost.screenText(setting.getWindow().getDecorView()),
                containsString("录音: 开启\n循环录像: 3分钟\nHDR: 关闭\n分辨率: 1080P\n重力感应: 中\n"));

        // Item 0 (720P) goes out as par=1 and the dash cam's 2002 then reads 1, while prefs store
        // "720": list position, command value and stored text all differ.
        choose(setting, R.id.setting_picture, 0); // 720P
        TestSupport.idleUntil(() -> "720".equals(prefs.getString("picture", null)));
        assertEquals("custom=1&cmd=2002&par=1", last());
        assertEquals(1, dashCam.getSetting(2002));
        assertEquals("分辨率: 720P", ((TextView) setting.findViewById(R.id.setting_picture)).getText().toString());

        // From here 2011 is answered with Status -1, so picking item 3 (par=3) must leave prefs at
        // "mid" and the dash cam at 2, with only the failure toast shown.
        dashCam.refuse(2011);
        choose(setting, R.id.setting_gravity, 3); // 高
        TestSupport.idleUntil(() -> app.getString(R.string.setting_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("custom=1&cmd=2011&par=3", last());
        assertEquals("mid", prefs.getString("gravity", null));
        assertEquals(2, dashCam.getSetting(2011));
    }

    @Test
    public void backFromSettingsRecordsAgainWithTheNewSegment() throws Exception {
        RecSetting setting = openSetting();
        // Pauses and stops the player as if RecSetting covered it; get() returns that same
        // activity, which is restarted further down.
        RecVideoPlayer rec = player.pause().stop().get();
        choose(setting, R.id.setting_subsection, 1); // 1分钟
        TestSupport.idleUntil(() -> "1".equals(prefs.getString("subsection", null)));
        setting.findViewById(R.id.left_btn).performClick();
        assertTrue(setting.isFinishing());

        int sent = dashCam.requests().size();
        player.restart().resume();
        TestSupport.idleUntil(() -> rec.findViewById(R.id.video_start).getVisibility() == View.VISIBLE);
        // On return the player sends mode 1 (3001), the card query (3024) and start recording
        // (2001, par 1), in this order.
        assertEquals(List.of("custom=1&cmd=3001&par=1", "custom=1&cmd=3024", "custom=1&cmd=2001&par=1"), since(sent));
        assertTrue(dashCam.isRecording());

        // Over two minutes of the segmented counter's ticks (message 3) the minute never passes the 1-minute segment.
        Field field = RecVideoPlayer.class.getDeclaredField("timerHandler");
        // timerHandler is private, so reflection reaches it; calling handleMessage directly runs
        // each tick at once on this thread, with no looper or real waiting.
        field.setAccessible(true);
        Handler timer = (Handler) field.get(rec);
        TextView minute = rec.findViewById(R.id.rec_minute);
        int most = 0;
        // most keeps the largest minute shown across all ticks, so a single reading of 2 fails the
        // test; parseInt throws if the field ever holds non-numeric text.
        for (int i = 0; i < 150; i++) {
            timer.handleMessage(timer.obtainMessage(3));
            most = Math.max(most, Integer.parseInt(minute.getText().toString()));
        }
        assertTrue("minute shown: " + most, most <= 1);
    }

    @Test
    public void filesManagerListsDownloadsIntoAlbumAndReportsFailure() throws Exception {
        RecVideoPlayer rec = startRecording();
        rec.findViewById(R.id.take_photo).performClick();
        TestSupport.idleUntil(() -> rec.findViewById(R.id.take_photo).getVisibility() == View.VISIBLE);
        // Four names now: the files already on the card plus the photo just taken.
        assertEquals(4, dashCam.fileNames().size());

        answerTip(() -> rec.enterFilesManager(null), R.string.filesManager, R.string.queding);
        Intent next = nextStarted(rec);
        assertEquals(RemoteActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dashCam.isRecording());

        // Robolectric only records started activities, so RemoteActivity is built here from the
        // captured intent.
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
        ListView list = remote.findViewById(R.id.remote_list);
        TestSupport.idleUntil(() -> list.getCount() == 4);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add((String) list.getItemAtPosition(i));
        }
        // The list keeps the dash cam's order, in which files appear as they were added, so the
        // new photo sits last at index 3.
        assertEquals(dashCam.fileNames(), shown);

        shadowOf(list).performItemClick(3); // the new photo
        TestSupport.idleUntil(() -> app.getString(R.string.remote_download_done).equals(ShadowToast.getTextOfLatestToast()));
        // The download must land in the album directory under the listed name and be non-empty;
        // File.length() gives 0 for a missing file.
        assertTrue(new File(LocalActivity.getAlbumDir(app), shown.get(3)).length() > 0);
        Activity album = Robolectric.buildActivity(LocalActivity.class).setup().get();
        assertThat(AppHost.screenText(album.getWindow().getDecorView()), containsString(shown.get(3)));

        // With 3015 refused, a second RemoteActivity from the same intent gets Status -1 for the
        // file list and must show the list-failure toast.
        dashCam.refuse(3015);
        Robolectric.buildActivity(RemoteActivity.class, next).setup();
        TestSupport.idleUntil(() -> app.getString(R.string.remote_list_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** RecVideoPlayer from the video entry, once its start-up chain has turned recording on. */
    private RecVideoPlayer startRecording() throws Exception {
        Intent intent = new Intent(app, RecVideoPlayer.class).putExtra("recOrPhoto", "video");
        player = Robolectric.buildActivity(RecVideoPlayer.class, intent).setup();
        TestSupport.idleUntil(() -> app.getString(R.string.synchronizationTimeSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dashCam.isRecording());
        settle();
        return player.get();
    }

    /** Lets the status push that the dash cam sends 200 ms after a recording change reach the screen. */
    private static void settle() throws InterruptedException {
        // 500 ms covers the 200 ms push delay with room to spare before the main looper is
        // drained.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecSetting openSetting() throws Exception {
        RecVideoPlayer rec = startRecording();
        answerTip(() -> rec.enterSetting(null), R.string.settingTip, R.string.queding);
        Intent next = nextStarted(rec);
        settle();
        return Robolectric.buildActivity(RecSetting.class, next).setup().get();
    }

    /** Runs the entry, checks the tip dialog asks with this text, and presses one of its buttons. */
    private void answerTip(Runnable entry, int tip, int button) {
        entry.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NormalDialog);
        View root = dialog.getWindow().getDecorView();
        assertThat(AppHost.screenText(root), containsString(app.getString(tip)));
        // findButton returns null when no button carries this text, and the click then throws
        // NullPointerException, failing the test.
        findButton(root, app.getString(button)).performClick();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek waits without taking the intent; getNextStartedActivity then removes it, so each
        // started activity is returned only once.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps a setting row and picks an item of its choice dialog. */
    private static void choose(Activity setting, int row, int item) {
        setting.findViewById(row).performClick();
        // clickOnItem takes the item's position in the row's choice dialog, which must be the
        // latest AlertDialog, not the value the app sends.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * requests() returns a copy, so this subList view stays fixed as later requests arrive; a mark
     * larger than the log throws.
     */
    private List<String> since(int sent) {
        List<String> all = dashCam.requests();
        return all.subList(sent, all.size());
    }

    private String last() {
        List<String> all = dashCam.requests();
        return all.get(all.size() - 1);
    }
}
