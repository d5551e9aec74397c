/*
 * Fetches the dash cam's file list with command 3015 over Volley, converts the XML reply to JSON,
 * and fills two parallel lists: display names for the adapter and FPATH values for downloads.
 * Tapping a row maps its FPATH to a URL on the camera and streams the file, using the shared
 * OkHttp client, into the album folder; a failed download deletes its target file. Volley delivers
 * the list callbacks on the main thread, so they update views directly. The download callbacks run
 * on an OkHttp thread, so showResult switches to the UI thread.
 */
package com.alririx.ZunYue.ccadk.dvr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.ZunYue.CCkit.cckit.CCKit;
import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.common.utils.XmlToJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * DVR文件管理：列出记录仪上的文件，点击下载到相册
 */
public class RemoteActivity extends AppCompatActivity {
    private static final String TAG = "RemoteActivity";

    /**
     * An index in names and the same index in paths refer to one file; the two lists are only ever
     * appended together.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Its text comes from the layout at first and is replaced by the no-file or failure string
     * once the list request finishes.
     */
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_remote);
        ImageButton left = findViewById(R.id.left_btn);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        empty = findViewById(R.id.remote_empty);
        ListView list = findViewById(R.id.remote_list);
        list.setEmptyView(empty);
        // The adapter wraps names itself, so appending to the list and then calling
        // notifyDataSetChanged is enough to update it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes both lists.
                download(names.get(position), paths.get(position));
            }
        });
        // The list is requested only once, in onCreate; nothing here refreshes it.
        loadFileList();
    }

    /**
     * 获取DVR文件列表
     */
    private void loadFileList() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The reply is expected to have the form LIST > ALLFile > File, with NAME
                        // and FPATH in each File.
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            // One <File> comes as an object, several as an array; an empty card
                            // has no ALLFile object.
                            JSONObject allFile = jsonObject.getJSONObject("LIST").optJSONObject("ALLFile");
                            if (allFile != null) {
                                JSONArray files = allFile.optJSONArray("File");
                                if (files == null) {
                                    // If ALLFile has no File at all, getJSONObject throws and the
                                    // catch below calls listFailed.
                                    files = new JSONArray().put(allFile.getJSONObject("File"));
                                }
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject file = files.getJSONObject(i);
                                    names.add(file.getString("NAME"));
                                    paths.add(file.getString("FPATH"));
                                }
                            }
                            // Set on every successful parse, so the empty view says no files only
                            // when the list really came back empty.
                            empty.setText(R.string.remote_no_file);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            CCLog.e(TAG, "bad file list: " + s);
                            listFailed();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CCLog.e(TAG, "file list failed: " + e);
                        listFailed();
                    }
                });
        // Uses the application-wide Volley queue held by VLCApplication rather than one owned by
        // this activity.
        VLCApplication.queue.add(stringRequest);
    }

    private void listFailed() {
        empty.setText(R.string.remote_list_fail);
        Toast.makeText(RemoteActivity.this, R.string.remote_list_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * 下载文件到相册目录，FPATH 如 A:\CARDV\MOVIE\x.MP4 对应 /CARDV/MOVIE/x.MP4
     */
    private void download(String name, String fpath) {
        // The existing example works the same way without a drive letter: with no colon, indexOf
        // is -1 and the whole path is kept, so \CARDV\PHOTO\y.JPG becomes /CARDV/PHOTO/y.JPG.
        String url = "http://192.168.1.254" + fpath.substring(fpath.indexOf(':') + 1).replace('\\', '/');
        // A file of the same name already in the album is overwritten, because FileOutputStream
        // truncates it.
        final File target = new File(LocalActivity.getAlbumDir(this), name);
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
        CCKit.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CCLog.e(TAG, "download failed: " + e);
                showResult(false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                boolean ok = false;
                try {
                    if (response.isSuccessful()) {
                        // try-with-resources closes both streams before ok is set, so an error
                        // while closing also counts as a failure.
                        try (InputStream in = response.body().byteStream();
                             OutputStream out = new FileOutputStream(target)) {
                            // Copies in 8 KB chunks, so the whole file is never held in memory.
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        }
                        ok = true;
                    } else {
                        CCLog.e(TAG, "download failed: HTTP " + response.code());
                    }
                } catch (IOException e) {
                    CCLog.e(TAG, "download failed: " + e);
                } finally {
                    // Closes the response on every path, including the non-2xx path where the body
                    // is never read.
                    response.close();
                }
                if (!ok) {
                    // No half-written file in the album.
                    target.delete();
                }
                // Still on the OkHttp thread here; showResult posts the toast to the UI thread.
                showResult(ok);
            }
        });
    }

    /**
     * Callable from any thread, because the toast is always shown through runOnUiThread.
     */
    private void showResult(final boolean ok) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RemoteActivity.this, ok ? R.string.remote_download_done : R.string.remote_download_fail,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
