/*
 * Handles every tap on the Me screen in one listener keyed by view id. Add device and album start
 * no screen here; they set result codes 1 and 2 and finish, leaving the calling activity to act on
 * them. The three help rows start DescriptionActivity with a type extra, and back finishes without
 * setting a result.
 */
package com.alririx.ZunYue.ccadk.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alririx.ZunYue.R;

/**
 * "Me" screen: add device (result 1) and album (result 2) go back to DVRActivity, which opens
 * them; the help entries open DescriptionActivity.
 */
public class MeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The values the caller reads in its activity result to tell the two requests apart.
     */
    public static final int RESULT_ADD_DEVICE = 1;
    public static final int RESULT_ALBUM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_me);

        findViewById(R.id.left_btn).setOnClickListener(this);
        findViewById(R.id.txt_add_device).setOnClickListener(this);
        findViewById(R.id.txt_album).setOnClickListener(this);
        findViewById(R.id.txt_foremost).setOnClickListener(this);
        findViewById(R.id.txt_attention).setOnClickListener(this);
        findViewById(R.id.txt_problem).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_btn) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
        } else if (id == R.id.txt_add_device) {
            // The result must be set before finish for the caller to receive it.
            setResult(RESULT_ADD_DEVICE);
            finish();
        } else if (id == R.id.txt_album) {
            setResult(RESULT_ALBUM);
            finish();
        } else if (id == R.id.txt_foremost) {
            toDescription(DescriptionActivity.TYPE_FOREMOST);
        } else if (id == R.id.txt_attention) {
            toDescription(DescriptionActivity.TYPE_ATTENTION);
        } else if (id == R.id.txt_problem) {
            toDescription(DescriptionActivity.TYPE_PROBLEM);
        }
    }

    private void toDescription(int type) {
        Intent intent = new Intent(this, DescriptionActivity.class);
        // The extra is keyed "type", and its value is one of DescriptionActivity's TYPE_
        // constants.
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
