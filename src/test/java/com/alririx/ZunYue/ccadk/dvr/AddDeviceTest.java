/*
 * Robolectric tests of connecting to the dash cam through AddDeviceActivity. Every test gets a
 * fresh dash cam from TestSupport.dashCam and opens the activity with the same Intent that
 * DVRActivity's dash-cam entry starts. The tests then steer the shadowed Wi-Fi, network broadcasts
 * and main looper, and check the button text, the prompt dialog, the registered connection
 * receivers, how often the camera saw each command, and which activity opens next. idleFor
 * advances the looper clock for the 8 s timers, while TestSupport.idleUntil polls for replies that
 * arrive on network threads.
 */
package com.alririx.ZunYue.ccadk.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.TestSupport;
import com.alririx.ZunYue.module.recording.ui.RecVideoPlayer;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.AppHost;
import standin.DashCamStandIn;

/** Connecting to the dash cam: AddDeviceActivity opened from DVRActivity's dash-cam entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDeviceTest {

    /**
     * The application under test; wifi is its WifiManager, which shadowOf can inspect and change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** The Intent DVRActivity's dash-cam entry starts. */
    private static Intent dashCamEntry() {
        // setup runs DVRActivity through its whole start-up, so its views exist and can be
        // clicked.
        DVRActivity dvr = Robolectric.buildActivity(DVRActivity.class).setup().get();
        dvr.findViewById(R.id.txt_dash_cam).performClick();
        Intent entry = shadowOf(dvr).getNextStartedActivity();
        shadowOf(dvr).clearNextStartedActivities(); // its permission request, started in onCreate
        return entry;
    }

    private static ActivityController<AddDeviceActivity> open() {
        // setup drives create, start, resume and visible, so the activity's start-up checks have
        // already run when a test gets it.
        return Robolectric.buildActivity(AddDeviceActivity.class, dashCamEntry()).setup();
    }

    private static String button(Activity add) {
        return ((TextView) add.findViewById(R.id.connect)).getText().toString();
    }

    /** The shown dialog's texts, "" when none shows. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a prompt that has been closed reads as "".
        return dialog == null || !dialog.isShowing() ? "" : AppHost.screenText(dialog.getWindow().getDecorView());
    }

    private void saveSsid(String ssid) {
        // Writes the same "myPref" file and "ssid" key that the first test sees the activity fill
        // after a successful connection.
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("ssid", ssid).commit();
    }

    private int configure(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // Adds a saved network to the shadowed WifiManager and returns its id, so a test can check
        // whether the activity enables it.
        return wifi.addNetwork(config);
    }

    /**
     * Counts live ConnectionChangeReceiver registrations. The tests expect 1 while a saved network
     * is awaited, and 0 when nothing is awaited or after the match.
     */
    private long changeReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof AddDeviceActivity.ConnectionChangeReceiver).count();
    }

    /** The phone's Wi-Fi reports itself connected. */
    private void networkStateChanged() {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        // Receivers run on the main looper, so it is idled to deliver the broadcast before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the looper's clock forward and runs the delayed messages that fall due, such as an
        // 8 s timer, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void onDashCamWifiOpensSessionSetsClockAndOpensLiveView() throws Exception {
        DashCamStandIn cam = TestSupport.dashCam(true, false);
        AddDeviceActivity add = open().get();
        // Checked before any reply arrives: while the camera is being queried, the button shows
        // the verifying text.
        assertEquals(add.getString(R.string.device_verifying), button(add));

        TestSupport.idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        // the phone's date and time (3005 may be answered just after the 3006 reply)
        TestSupport.idleUntil(() -> Duration.between(cam.getClock(), LocalDateTime.now()).abs().getSeconds() < 5);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(RecVideoPlayer.class.getName(), next.getComponent().getClassName());
        assertEquals("video", next.getStringExtra("recOrPhoto"));
        assertTrue(add.isFinishing());
        assertTrue(cam.isSessionOpen());
        // Each of the three commands arrives exactly once; nothing is resent when every command is
        // answered.
        assertEquals(1, cam.count(3035));
        assertEquals(1, cam.count(3005));
        assertEquals(1, cam.count(3006));
        // The connected SSID is stored under "ssid" for later launches.
        assertEquals(TestSupport.TWO_LENS_SSID,
                add.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", null));
        assertTrue(CCKit.getInstance().isConnect());
    }

    @Test
    public void savedConfiguredNetworkIsEnabledThenPromptAfter8s() throws Exception {
        DashCamStandIn cam = TestSupport.dashCam(true, false);
        // The phone is on another network while the dash cam's SSID is both saved and configured,
        // so the activity should enable that network and wait for a broadcast.
        AppHost.joinWifi("HomeWifi");
        saveSsid(TestSupport.TWO_LENS_SSID);
        int netId = configure(TestSupport.TWO_LENS_SSID);
        ActivityController<AddDeviceActivity> controller = open();
        AddDeviceActivity add = controller.get();

        assertEquals(add.getString(R.string.device_verifying), button(add));
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));
        assertEquals(1, changeReceivers());
        // No network broadcast comes; the first prompt after creation is skipped (isFirst).
        idleFor(8);
        assertEquals(add.getString(R.string.guide_text_determine), button(add));
        assertEquals("", dialogText());

        // A pause/resume cycle must not register a second receiver, and the next 8 s timeout then
        // shows the prompt.
        controller.pause().resume();
        assertEquals(1, changeReceivers());
        idleFor(8);
        assertTrue(dialogText().contains(add.getString(R.string.connect_dev_wifi)));
        // The phone never joined the camera's network, so no session command was sent.
        assertEquals(0, cam.count(3035));
    }

    @Test
    public void rejoinedSavedNetworkIsDetectedAndOpensTheSession() throws Exception {
        DashCamStandIn cam = TestSupport.dashCam(true, false);
        AppHost.joinWifi("HomeWifi");
        saveSsid(TestSupport.TWO_LENS_SSID);
        configure(TestSupport.TWO_LENS_SSID);
        AddDeviceActivity add = open().get();
        assertEquals(1, changeReceivers());

        // API 27 reads the SSID from the active network: with none active, nothing matches.
        int sdk = Build.VERSION.SDK_INT;
        // Forced only around this one broadcast and restored right after, so the later broadcast
        // takes the test's normal path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        networkStateChanged();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // A network that does not match keeps the receiver registered for the next broadcast.
        assertEquals(1, changeReceivers());

        AppHost.joinWifi(TestSupport.TWO_LENS_SSID);
        networkStateChanged();
        TestSupport.idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals(RecVideoPlayer.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The receiver is unregistered once the matching network has been seen.
        assertEquals(0, changeReceivers());
        assertEquals(1, cam.count(3035));
    }

    @Test
    public void savedSsidNoConfiguredNetworkHoldsPromptsAtOnce() throws Exception {
        TestSupport.dashCam(true, false);
        AppHost.joinWifi("HomeWifi");
        saveSsid(TestSupport.TWO_LENS_SSID);
        // Only another network is configured, so there is nothing to enable: no network is
        // enabled, no receiver is registered, and the button is ready at once.
        configure("\"HomeWifi\"");
        ActivityController<AddDeviceActivity> controller = open();
        AddDeviceActivity add = controller.get();

        assertEquals(add.getString(R.string.guide_text_determine), button(add));
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        assertEquals(0, changeReceivers());
        // No timer raises a prompt in this case, even after 8 s.
        idleFor(8);
        assertEquals("", dialogText());
        // No 8 s wait: the prompt comes straight from connectToExistWiFi.
        controller.pause().resume();
        assertTrue(dialogText().contains(add.getString(R.string.connect_dev_wifi)));
    }

    @Test
    public void nothingSavedButtonReadyFirstPromptSkippedLaterShown() throws Exception {
        DashCamStandIn cam = TestSupport.dashCam(true, false);
        AppHost.joinWifi("HomeWifi");
        // With no saved SSID, the screen goes straight to the ready button.
        ActivityController<AddDeviceActivity> controller = open();
        AddDeviceActivity add = controller.get();

        assertEquals(add.getString(R.string.guide_text_determine), button(add));
        assertEquals("", dialogText());
        // Resuming again shows the prompt that creation skipped.
        controller.pause().resume();
        assertTrue(dialogText().contains(add.getString(R.string.connect_dev_wifi)));
        assertEquals(0, cam.count(3035));
    }

    @Test
    public void connectOpensWifiPickerWithWizardExtras() throws Exception {
        TestSupport.dashCam(true, false);
        // Wi-Fi starts off so that the click can be seen turning it back on.
        wifi.setWifiEnabled(false);
        AddDeviceActivity add = open().get();
        assertEquals(add.getString(R.string.guide_text_determine), button(add));

        add.findViewById(R.id.connect).performClick();
        assertTrue(wifi.isWifiEnabled());
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, picker.getAction());
        // The wizard extras checked here are a button bar, the done and back texts, and moving on
        // after connecting.
        assertTrue(picker.getBooleanExtra("extra_prefs_show_button_bar", false));
        assertEquals(add.getString(R.string.done), picker.getStringExtra("extra_prefs_set_next_text"));
        assertEquals(add.getString(R.string.back), picker.getStringExtra("extra_prefs_set_back_text"));
        assertTrue(picker.getBooleanExtra("wifi_enable_next_on_connect", false));
    }

    /** The slow one: NoHttp's 10 s read timeout. */
    @Test
    public void timeoutRetries3035OnceThenPrompts() throws Exception {
        DashCamStandIn cam = TestSupport.dashCam(true, false);
        // All three stall, so the 3006 reply can't move on; the retry itself is answered.
        cam.stall(3035, true);
        cam.stall(3005, true);
        cam.stall(3006, true);
        AddDeviceActivity add = open().get();
        // Waits until each command has been received once, then lets a resent 3035 be answered
        // while the other two keep stalling.
        TestSupport.idleUntil(() -> cam.count(3035) + cam.count(3005) + cam.count(3006) == 3);
        cam.stall(3035, false);

        // Three timeouts: the first resends 3035, the next skips the first prompt, the last shows it.
        TestSupport.idleUntil(() -> cam.count(3035) >= 2
                && dialogText().contains(add.getString(R.string.connect_dev_wifi)));
        // 3035 is resent exactly once.
        assertEquals(2, cam.count(3035));
        assertEquals(add.getString(R.string.guide_text_determine), button(add));
        // With the session never confirmed, no live view is opened.
        assertNull(shadowOf(add).peekNextStartedActivity());
    }

    @Test
    public void leftBtnAndBackCloseScreenLate3006OpensNothing() throws Exception {
        TestSupport.dashCam(true, false);
        // Built once and reused, so both rounds open the screen with the same Intent.
        Intent entry = dashCamEntry();
        for (int i = 0; i < 2; i++) {
            // Cleared each round so that the wait below sees the flag set by this round's reply.
            CCKit.getInstance().setConnect(false);
            // No visible(): it idles the looper, and the replies must arrive after leaving.
            AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, entry).create().start().resume().get();
            // The first round leaves through the title-bar button, the second through the back
            // key.
            if (i == 0) {
                add.findViewById(R.id.left_btn).performClick();
            } else {
                add.onBackPressed();
            }
            assertTrue(add.isFinishing());
            // The 3006 reply is handled after leaving (it sets the session flag) ...
            TestSupport.idleUntil(CCKit.getInstance()::isConnect);
            // ... and opens no live view.
            assertNull(shadowOf(add).getNextStartedActivity());
        }
    }
}
