package com.alririx.ZunYue.ccadk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.common.utils.PreferenceUtil;

/**
 * Home key, recent apps or screen off while recording: marks the recording as running in the
 * background ("backstage_rec" 1), so RecVideoPlayer resyncs its clock on resume.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String TAG = "HomeWatcherReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean leaving = false;
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // Only the "homekey" and "recentapps" reasons count; any other reason leaves the flag
            // alone.
            String reason = intent.getStringExtra("reason");
            leaving = "homekey".equals(reason) || "recentapps".equals(reason);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            leaving = true;
        }
        // Set only while "automatic_rec" is 1. This receiver never clears the flag.
        if (leaving && PreferenceUtil.getInt("automatic_rec", 0) == 1) {
            CCLog.i(TAG, action + ": backstage_rec 1");
            PreferenceUtil.commitInt("backstage_rec", 1);
        }
    }
}
