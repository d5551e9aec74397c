/*
 * Drives DVRActivity and the screens it opens (MeActivity, DescriptionActivity, LocalActivity,
 * AddDeviceActivity) under Robolectric, checking which Intent each tap starts and what each
 * returned result code leads to. Helpers build the home screen, tap a view and pop the Intent it
 * started, set the active network type through the shadow ConnectivityManager, send broadcasts and
 * drain the main looper. The SN check tests share one SnServerStandIn started by the first
 * @Before, and its captured SN and MAC are compared only when this run bound its port. The app's
 * reactions are read back from CCKit's singleton and from preferences, either through
 * PreferenceUtil or straight from "myPref".
 */
package com.alririx.ZunYue.ccadk.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.TestSupport;
import com.alririx.ZunYue.ccadk.util.SendRequest;
import com.alririx.ZunYue.common.utils.PreferenceUtil;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.Dispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.videolan.libvlc.VLCApplication;

import standin.AppHost;
import standin.SnServerStandIn;

/** Home screen, "me", help pages, album, the SN check and the home/Wi-Fi receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    /** Started once, never stopped; false when another run already holds the port. */
    private static SnServerStandIn snServer;
    /**
     * True only when start() succeeded here; on a busy port snServer stays non-null, so the start
     * is not tried again for later tests.
     */
    private static boolean ownSnServer;

    @Before
    public void startSnServer() throws Exception {
        // The static null check makes the start happen at most once while this class's static
        // state lasts.
        if (snServer == null) {
            snServer = new SnServerStandIn();
            try {
                snServer.start();
                ownSnServer = true;
            } catch (BindException e) {
                // The tests still run on a busy port, but the assertions on the server's last SN
                // and MAC are skipped.
                ownSnServer = false;
            }
        }
    }

    @Test
    public void homeScreenOpens() {
        // Cleared so the assertNotNull below proves that opening the home screen creates the
        // request queue.
        SendRequest.requestQueue = null;
        // Set to true first so the final assertFalse proves that start-up resets the connection
        // flag.
        CCKit.getInstance().setConnect(true);
        DVRActivity dvr = home();

        assertEquals("行车记录仪 V1.0", ((TextView) dvr.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.INVISIBLE, dvr.findViewById(R.id.left_btn).getVisibility());
        String shown = AppHost.screenText(dvr.getWindow().getDecorView());
        // Each of the three entry labels must appear in the screen text, and the failure message
        // shows the whole text.
        for (int entry : new int[]{R.string.dash_cam, R.string.album, R.string.me}) {
            assertTrue(shown, shown.contains(dvr.getString(entry)));
        }
        Application app = RuntimeEnvironment.getApplication();
        // The receivers are registered on the application, not the activity;
        // homeKeyOrScreenOffWhileRecordingAndWifiLoss drives them.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        ShadowActivity.PermissionsRequest asked = shadowOf(dvr).getLastRequestedPermission();
        assertEquals(DVRActivity.REQUEST_CODE_PERMISSION, asked.requestCode);
        // containsAll lets the request carry more permissions than these two.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertNotNull(SendRequest.requestQueue);
        assertFalse(CCKit.getInstance().isConnect());
    }

    @Test
    public void entriesOpenTheirScreensOneAtATime() {
        DVRActivity dvr = home();
        // While LocalActivity is open for a result, tapping "me" starts nothing: the home screen
        // opens one screen at a time.
        Intent toLocal = tap(dvr, R.id.txt_album);
        assertEquals(LocalActivity.class.getName(), toLocal.getComponent().getClassName());
        assertNull(tap(dvr, R.id.txt_me));

        // A cancelled result from the open screen is what lets the next tap through.
        shadowOf(dvr).receiveResult(toLocal, Activity.RESULT_CANCELED, null);
        Intent toMe = tap(dvr, R.id.txt_me);
        assertEquals(MeActivity.class.getName(), toMe.getComponent().getClassName());
        assertNull(tap(dvr, R.id.txt_dash_cam));

        shadowOf(dvr).receiveResult(toMe, Activity.RESULT_CANCELED, null);
        // The dash cam entry is gated the same way: the second tap gets null until a result comes
        // back.
        assertAddDevice(tap(dvr, R.id.txt_dash_cam));
        assertNull(tap(dvr, R.id.txt_dash_cam));
    }

    @Test
    public void meOpensAlbumAddDeviceAndHelpPages() {
        DVRActivity dvr = home();
        Intent toMe = tap(dvr, R.id.txt_me);
        MeActivity me = Robolectric.buildActivity(MeActivity.class, toMe).setup().get();

        // Parallel arrays: entry i opens a help page titled titles[i] whose text contains
        // texts[i].
        int[] entries = {R.id.txt_foremost, R.id.txt_attention, R.id.txt_problem};
        int[] titles = {R.string.qa_foremost, R.string.qa_attention, R.string.qa_problem};
        String[] texts = {"连接名称以 DVR- 开头", "行车途中请勿操作手机", "连接不上设备"};
        for (int i = 0; i < entries.length; i++) {
            Intent help = tap(me, entries[i]);
            DescriptionActivity page = Robolectric.buildActivity(DescriptionActivity.class, help).setup().get();
            assertEquals(me.getString(titles[i]),
                    ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
            assertTrue(AppHost.screenText(page.getWindow().getDecorView()).contains(texts[i]));
            // left_btn acts as the page's back button and must finish the page.
            page.findViewById(R.id.left_btn).performClick();
            assertTrue(page.isFinishing());
        }
        // TYPE_USE has no page of its own: it shows the foremost one.
        DescriptionActivity use = Robolectric.buildActivity(DescriptionActivity.class, new Intent(me,
                DescriptionActivity.class).putExtra("type", DescriptionActivity.TYPE_USE)).setup().get();
        assertEquals(me.getString(R.string.qa_foremost), ((TextView) use.findViewById(R.id.toolbar_title)).getText().toString());

        // The album entry in MeActivity does not start LocalActivity itself; it returns
        // RESULT_ALBUM and finishes.
        me.findViewById(R.id.txt_album).performClick();
        assertEquals(MeActivity.RESULT_ALBUM, shadowOf(me).getResultCode());
        assertTrue(me.isFinishing());
        // The result is fed back by hand, and the home screen reacts by starting LocalActivity.
        shadowOf(dvr).receiveResult(toMe, MeActivity.RESULT_ALBUM, null);
        Intent toLocal = shadowOf(dvr).getNextStartedActivity();
        assertEquals(LocalActivity.class.getName(), toLocal.getComponent().getClassName());

        shadowOf(dvr).receiveResult(toLocal, Activity.RESULT_CANCELED, null);
        toMe = tap(dvr, R.id.txt_me);
        me = Robolectric.buildActivity(MeActivity.class, toMe).setup().get();
        // RESULT_ADD_DEVICE takes the same route and makes the home screen open AddDeviceActivity.
        me.findViewById(R.id.txt_add_device).performClick();
        assertEquals(MeActivity.RESULT_ADD_DEVICE, shadowOf(me).getResultCode());
        shadowOf(dvr).receiveResult(toMe, MeActivity.RESULT_ADD_DEVICE, null);
        assertAddDevice(shadowOf(dvr).getNextStartedActivity());
    }

    @Test
    public void albumListsNewestFirstAndOpensTappedFile() throws Exception {
        DVRActivity dvr = home();
        File dir = LocalActivity.getAlbumDir(dvr);
        // Empties the album directory so the first visit shows the empty text; it assumes
        // getAlbumDir returns an existing directory.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        Intent toLocal = tap(dvr, R.id.txt_album);
        LocalActivity local = Robolectric.buildActivity(LocalActivity.class, toLocal).setup().get();
        assertTrue(AppHost.screenText(local.getWindow().getDecorView()).contains(local.getString(R.string.local_empty)));
        local.findViewById(R.id.left_btn).performClick();
        shadowOf(dvr).receiveResult(toLocal, Activity.RESULT_CANCELED, null);

        File video = new File(dir, "2026_1212_081500.MP4");
        File photo = new File(dir, "2026_1212_081830.JPG");
        Files.write(video.toPath(), new byte[]{1});
        Files.write(photo.toPath(), new byte[]{2});
        // The photo is newer by modification time and also sorts later by name, so either order
        // rule puts it at item 0.
        video.setLastModified(1_000_000L);
        photo.setLastModified(2_000_000L);
        local = Robolectric.buildActivity(LocalActivity.class, tap(dvr, R.id.txt_album)).setup().get();
        ListView list = (ListView) local.findViewById(R.id.local_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(photo.getName(), list.getAdapter().getItem(0));
        assertEquals(video.getName(), list.getAdapter().getItem(1));
        assertEquals(View.GONE, local.findViewById(R.id.local_empty).getVisibility());

        // A null view is enough: the list's click handler uses only the position to pick the file.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent view = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void backFromDashCamOnMobileDataChecksSnAndEndsApp() throws Exception {
        // The stored sn and macAddr are what the SN check sends, and the server's last values are
        // compared with them below.
        PreferenceUtil.commitString("sn", "SN-0001");
        PreferenceUtil.commitString("macAddr", "AA:BB:CC:DD:EE:FF");
        // With mobile data active, coming back from the dash cam sends the SN request at once,
        // stores the answer and ends the process.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        backFromDashCam(home());

        // idleUntil polls until ShadowProcess records a kill of this process's own pid.
        TestSupport.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The default in legal() is true, so false here means a refusal was actually stored.
        assertFalse(legal());
        if (ownSnServer) {
            assertEquals("SN-0001", snServer.getLastSn());
            assertEquals("AA:BB:CC:DD:EE:FF", snServer.getLastMacAddr());
        }
    }

    @Test
    public void backFromDashCamOnWifiDisablesSavedDashCamNetwork() {
        // The saved ssid tells the app which configured network belongs to the dash cam.
        PreferenceUtil.commitString("ssid", TestSupport.TWO_LENS_SSID);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WifiConfiguration SSIDs carry literal quotes, so both networks are added quoted.
        int homeNet = savedNetwork(wifi, "\"HomeNet\"");
        int dashCam = savedNetwork(wifi, "\"" + TestSupport.TWO_LENS_SSID + "\"");
        DVRActivity dvr = home();

        // still on the dash cam's Wi-Fi, then on another one (the SN check's Wi-Fi branch)
        for (String ssid : new String[]{TestSupport.TWO_LENS_SSID, "HomeNet"}) {
            // The dash cam network is re-enabled before each round, so the assertFalse proves that
            // this round disabled it.
            wifi.enableNetwork(dashCam, false);
            AppHost.joinWifi(ssid);
            backFromDashCam(dvr);
            assertFalse(ssid, shadowOf(wifi).isNetworkEnabled(dashCam));
            // Only the dash cam network is turned off; the other saved network keeps its enabled
            // state.
            assertTrue(ssid, shadowOf(wifi).isNetworkEnabled(homeNet));
        }
    }

    @Test
    public void storedRefusalIsCheckedAgainOnNextStart() throws Exception {
        // A refusal left from an earlier run; starting the home screen alone must check again and
        // end the process.
        PreferenceUtil.commitBoolean("legal", false);
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        home();

        TestSupport.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        Context app = RuntimeEnvironment.getApplication();
        // The start-up path writes "add" as false and "preLegal" as true in "myPref" when it meets
        // the stored refusal.
        assertFalse(app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("add", true));
        assertTrue(app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("preLegal", false));
    }

    @Test
    public void snRoundRunsOncePerHasCheckedFalse() throws Exception {
        // On Wi-Fi, coming back from the dash cam opens a new round without sending anything.
        AppHost.joinWifi("HomeNet");
        DVRActivity dvr = home();
        backFromDashCam(dvr); // checkSN on Wi-Fi: a new round, no request yet

        onNetwork(ConnectivityManager.TYPE_MOBILE);
        // The first connectivity change on mobile data sends the request, and the stored answer is
        // false.
        connectivityChanged();
        assertFalse(legal());
        // legal is set back to true, so a second request in the same round would overwrite it with
        // false.
        PreferenceUtil.commitBoolean("legal", true);
        connectivityChanged();
        assertTrue("a second request in the same round", legal());

        AppHost.joinWifi("HomeNet");
        // Coming back from the dash cam on Wi-Fi again resets the round, so the next change on
        // mobile data sends a new request.
        backFromDashCam(dvr); // hasChecked(false)
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        connectivityChanged();
        assertFalse(legal());
    }

    @Test
    public void homeKeyOrScreenOffWhileRecordingAndWifiLoss() {
        home();
        Application app = RuntimeEnvironment.getApplication();
        // The receiver acts only on this action with reason "homekey".
        Intent homeKey = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        broadcast(homeKey);
        // With automatic_rec at its default 0, the home key leaves backstage_rec at 0.
        assertEquals(0, PreferenceUtil.getInt("backstage_rec", 0));

        PreferenceUtil.commitInt("automatic_rec", 1);
        broadcast(homeKey);
        assertEquals(1, PreferenceUtil.getInt("backstage_rec", 0));
        // Reset first, so the check after it shows that screen-off alone sets backstage_rec.
        PreferenceUtil.commitInt("backstage_rec", 0);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, PreferenceUtil.getInt("backstage_rec", 0));

        CCKit.getInstance().setConnect(true);
        // A Wi-Fi NetworkInfo in the DISCONNECTED state must clear CCKit's connect flag that was
        // set just before.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        assertFalse(CCKit.getInstance().isConnect());
    }

    @Test
    public void ssidDecidesDashCamClass() {
        String[] ssids = {"HomeNet", "DVR-S1-01AB", TestSupport.TWO_LENS_SSID, "DVR-DN-77F0"};
        int[] classes = {0, 1, 2, 2};
        boolean[] noSecondCamera = {false, false, false, true};
        for (int i = 0; i < ssids.length; i++) {
            AppHost.joinWifi(ssids[i]);
            assertEquals(ssids[i], classes[i], VLCApplication.getWifiSsid());
            assertEquals(ssids[i], noSecondCamera[i], VLCApplication.getWifiName());
        }
    }

    private static DVRActivity home() {
        DVRActivity dvr = Robolectric.buildActivity(DVRActivity.class).setup().get();
        // Leaves the queue empty so tap() sees only the Intent that its own click started.
        shadowOf(dvr).clearNextStartedActivities(); // the permission request
        return dvr;
    }

    /** Taps a view and returns the Intent it started, or null. */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the Intent it returns and gives null when nothing
        // started, which the one-at-a-time checks rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertAddDevice(Intent intent) {
        assertEquals(AddDeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("video", intent.getStringExtra("recOrPhoto"));
    }

    /** Opens the dash cam entry and comes back from AddDeviceActivity. */
    private static void backFromDashCam(DVRActivity dvr) {
        Intent toAdd = tap(dvr, R.id.txt_dash_cam);
        // A cancelled result from AddDeviceActivity is what runs the SN check; the idle then runs
        // the work it posts to the main looper.
        shadowOf(dvr).receiveResult(toAdd, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void onNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected NetworkInfo of the given type with subtype 0, marked available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static int savedNetwork(WifiManager wifi, String quotedSsid) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = quotedSsid;
        int id = wifi.addNetwork(conf);
        // enableNetwork with false leaves the other saved networks enabled.
        wifi.enableNetwork(id, false);
        return id;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts reach receivers through the main looper, so it is drained before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A connectivity broadcast, then waits until any SN request it started has its answer stored. */
    private static void connectivityChanged() throws Exception {
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Dispatcher calls = CCKit.getInstance().getOkHttpClient().dispatcher();
        // Done when OkHttp has nothing running or queued; if no request was started, the condition
        // holds at the first poll.
        TestSupport.idleUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
    }

    private static boolean legal() {
        // A missing key reads as true, so only a stored false answer makes this return false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE)
                .getBoolean("legal", true);
    }
}
