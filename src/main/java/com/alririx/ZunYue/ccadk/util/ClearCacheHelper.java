/*
 * Gathers every regular file under the internal and external cache folders, recursing into
 * subfolders, then deletes the files one by one on the calling thread while reporting percent
 * progress. The folders themselves remain.
 */
package com.alririx.ZunYue.ccadk.util;

import android.content.Context;

import com.alririx.ZunYue.CCkit.util.CCLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 清除应用缓存
 */
public class ClearCacheHelper {

    /** 清除进度回调 */
    public interface isFinishedListener {
        void onFinishProgress(int progress);
    }

    /**
     * 删除 getCacheDir() 与 getExternalCacheDir() 下的所有文件，文件夹保留
     * （Volley 的磁盘缓存文件夹仍可用）；进度 0..100 报给 listener。
     */
    public static void clearAllCache(Context context, isFinishedListener listener) {
        List<File> files = new ArrayList<>();
        collectFiles(context.getCacheDir(), files);
        collectFiles(context.getExternalCacheDir(), files);
        // The listener must not be null; 0 is reported before any file is deleted.
        listener.onFinishProgress(0);
        int total = files.size();
        for (int i = 0; i < total; i++) {
            if (!files.get(i).delete()) {
                CCLog.e("ClearCacheHelper", "delete failed:" + files.get(i));
            }
            // Integer division gives the progress; with 3 files the listener sees 33, 66 and 100,
            // and the last step is always 100.
            listener.onFinishProgress((i + 1) * 100 / total);
        }
        // With no files the loop never runs, so 100 is reported here instead and no division by
        // zero happens.
        if (total == 0) {
            listener.onFinishProgress(100);
        }
    }

    private static void collectFiles(File dir, List<File> files) {
        // getExternalCacheDir returns null when external storage is unavailable.
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null for an unreadable folder, and that folder is then skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }
}
