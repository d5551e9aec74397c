/*
 * Two static helpers for runtime permissions. One filters the given names down to those not yet
 * granted and requests only those under one request code. The other turns the result arrays into a
 * list of denied names and logs them.
 */
package com.alririx.ZunYue.CCkit.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks only for those not yet granted.
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /** 请求尚未授予的权限 */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Activity.checkSelfPermission and requestPermissions exist from API 23.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, no request is made, so the activity gets no
        // permission result callback.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /** 返回被拒绝的权限 */
    public static List<String> onRequestPermissionsResultCallback(Activity activity, int requestCode,
                                                                  String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        // Stops at the shorter array. grantResults can be empty when the request is interrupted,
        // which yields an empty denied list.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (!denied.isEmpty()) {
            CCLog.e(TAG, "requestCode " + requestCode + " denied: " + denied);
        }
        return denied;
    }
}
