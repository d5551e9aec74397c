/*
 * Settings screen for five dash-cam options. Each row shows the option's value as stored in
 * preferences, and tapping a row opens its list of choices. Picking a choice sends that option's
 * command and the choice's par code to the camera over HTTP through the shared Volley queue. The
 * reply XML is converted to JSON; only when Function.Status is 0 is the new value saved and the
 * row redrawn, and otherwise, or on a network error, a failure toast shows. The parallel tables
 * below are indexed first by row and then by choice.
 */
package com.alririx.ZunYue.module.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.ZunYue.CCkit.util.CCLog;
import com.alririx.ZunYue.R;
import com.alririx.ZunYue.base.BaseActivity;
import com.alririx.ZunYue.common.utils.PreferenceUtil;
import com.alririx.ZunYue.common.utils.XmlToJson;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * DVR设置：录音、循环录像、HDR、分辨率、重力感应
 */
public class RecSetting extends BaseActivity {
    private static final String TAG = "RecSetting";

    // One row per setting, all tables in the same order. VALUES are what getDvrState stores under
    // KEYS; PARS are the matching `par` codes, and the ITEMS arrays list the words in that order.
    private static final String[] KEYS = {"audio", "subsection", "hdrStatus", "picture", "gravity"};
    /**
     * The command number sent for each row, at the same index as KEYS.
     */
    private static final int[] CMDS = {2007, 2003, 2004, 2002, 2011};
    private static final String[][] VALUES = {
            {"on", "off"},
            {"0", "1", "2", "3"},
            {"off", "on"},
            {"720", "1080"},
            {"close", "low", "mid", "gao"}};
    /**
     * Example: the first audio choice sends par 1 and stores "on"; the first picture choice sends
     * par 1 and stores "720".
     */
    private static final String[][] PARS = {
            {"1", "0"},
            {"0", "1", "2", "3"},
            {"0", "1"},
            {"1", "0"},
            {"0", "1", "2", "3"}};
    private static final int[] ROW_IDS = {R.id.setting_audio, R.id.setting_subsection, R.id.setting_hdr,
            R.id.setting_picture, R.id.setting_gravity};
    private static final int[] LABELS = {R.string.setting_audio_label, R.string.setting_subsection_label,
            R.string.setting_hdr_label, R.string.setting_picture_label, R.string.setting_gravity_label};
    /**
     * Each array resource needs as many entries as its row's VALUES, because the dialog position
     * is used directly as an index into VALUES and PARS.
     */
    private static final int[] ITEMS = {R.array.setting_audio_items, R.array.setting_subsection_items,
            R.array.setting_hdr_items, R.array.setting_picture_items, R.array.setting_gravity_items};

    /**
     * Filled by findView in ROW_IDS order, so index i is setting row i in every table.
     */
    private final TextView[] rows = new TextView[KEYS.length];
    private ImageButton leftBtn;

    @Override
    protected int setViewId() {
        return R.layout.cc_activity_rec_setting;
    }

    @Override
    protected void findView() {
        leftBtn = findViewById(R.id.left_btn);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = findViewById(ROW_IDS[i]);
        }
    }

    @Override
    protected void init() {
        // Rows start from what preferences hold; no value is read from the camera here.
        for (int i = 0; i < rows.length; i++) {
            showRow(i);
        }
    }

    @Override
    protected void initEvents() {
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for (int i = 0; i < rows.length; i++) {
            // A final copy of the index, so each listener keeps its own row.
            final int row = i;
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChoices(row);
                }
            });
        }
    }

    @Override
    protected void loadData() {
    }

    /**
     * 显示“名称: 当前值”
     */
    private void showRow(int row) {
        // A missing key gives "", which matches no value, so the row shows the unknown text. A
        // stored "mid" for gravity matches index 2 and shows the third gravity word.
        String stored = PreferenceUtil.getString(KEYS[row], "");
        String[] words = getResources().getStringArray(ITEMS[row]);
        String value = getString(R.string.setting_unknown);
        for (int i = 0; i < VALUES[row].length; i++) {
            if (VALUES[row][i].equals(stored)) {
                value = words[i];
            }
        }
        // Formats the row text from the setting_row string, filled with the label and the current
        // word.
        rows[row].setText(getString(R.string.setting_row, getString(LABELS[row]), value));
    }

    /**
     * 弹出该设置的可选值
     */
    private void showChoices(final int row) {
        new AlertDialog.Builder(this)
                .setTitle(LABELS[row])
                .setItems(ITEMS[row], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's position in ITEMS, used as the choice index
                        // into VALUES and PARS.
                        sendSetting(row, which);
                    }
                })
                .show();
    }

    /**
     * 发送设置命令，成功后保存并刷新
     */
    private void sendSetting(final int row, final int choice) {
        // Example: choosing the second picture item ("1080") sends cmd=2002&par=0.
        String url = "http://192.168.1.254:80/?custom=1&cmd=" + CMDS[row] + "&par=" + PARS[row][choice];
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s);
                        try {
                            // getInt also accepts the text "0" that XmlToJson produces for a leaf.
                            // A reply without Function or Status throws JSONException and is
                            // treated as a failure below.
                            if (jsonObject.getJSONObject("Function").getInt("Status") == 0) {
                                // The value is saved only after the camera reports success, so a
                                // rejected choice never appears in the row.
                                PreferenceUtil.commitString(KEYS[row], VALUES[row][choice]);
                                showRow(row);
                            } else {
                                Toast.makeText(RecSetting.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            CCLog.e(TAG, "bad reply: " + s);
                            Toast.makeText(RecSetting.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CCLog.e(TAG, "cmd " + CMDS[row] + " failed: " + e);
                        Toast.makeText(RecSetting.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                    }
                });
        // A setting command is sent once: no retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        // The queue is created in VLCApplication.onCreate. Volley calls both listeners on the main
        // thread, so they can update views and show toasts.
        VLCApplication.queue.add(stringRequest);
    }
}
