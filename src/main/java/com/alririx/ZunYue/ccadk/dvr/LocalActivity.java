/*
 * Lists the regular files in the app's external DCIM folder as plain names, newest first by
 * last-modified time. The files list and the adapter's names list are built in the same order, so
 * a row position indexes both. A tap builds a view intent whose type is guessed from the file
 * extension. RemoteActivity uses getAlbumDir as its download folder.
 */
package com.alririx.ZunYue.ccadk.dvr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Album: the photos and videos in the app's album folder, newest first; a tap opens one with the
 * phone's viewer.
 */
public class LocalActivity extends AppCompatActivity {

    private static final String TAG = "LocalActivity";

    /**
     * Kept parallel to names in onCreate and filled only once, so the album is not refreshed while
     * this screen stays open.
     */
    private final List<File> files = new ArrayList<>();

    /** 相册目录，不存在时创建 */
    public static File getAlbumDir(Context context) {
        // An app-specific external folder, which needs no storage permission from API 19 onward.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (!dir.exists()) {
            // If the folder cannot be created, listFiles in onCreate returns null and the list
            // stays empty.
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_local);

        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        File[] found = getAlbumDir(this).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Subfolders are left out; only their parent's direct files are listed.
                return file.isFile();
            }
        });
        // listFiles returns null when the folder is missing or cannot be read.
        if (found != null) {
            files.addAll(Arrays.asList(found));
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a gives descending order, so times 200 and 100 sort as 200,
                // then 100.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        CCLog.i(TAG, "album files: " + names.size());

        ListView list = findViewById(R.id.local_list);
        // The empty view is shown in place of the list whenever names is empty.
        list.setEmptyView(findViewById(R.id.local_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(files.get(position));
            }
        });
    }

    private void open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type taken from the extension lets the system pick an image or video app.
        intent.setDataAndType(Uri.fromFile(file), mimeType(file.getName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, a toast is shown instead of the activity
            // crashing.
            Toast.makeText(this, R.string.local_no_viewer, Toast.LENGTH_SHORT).show();
        }
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        } else if (ext.equals("mp4") || ext.equals("mov")) {
            return "video/*";
        }
        return "*/*";
    }
}
