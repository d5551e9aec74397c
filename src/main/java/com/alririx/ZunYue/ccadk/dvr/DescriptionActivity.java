/*
 * Shows one help page chosen by the int extra "type", and falls back to the foremost page when
 * there are no extras. Each page sets its own layout and toolbar title, and the foremost and
 * problem pages also render an HTML string into a text view. The toolbar's left button finishes
 * the activity.
 */
package com.alririx.ZunYue.ccadk.dvr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alririx.ZunYue.R;

public class DescriptionActivity extends AppCompatActivity {

    public static final int TYPE_FOREMOST = 0;
    public static final int TYPE_ATTENTION = 1;
    public static final int TYPE_PROBLEM = 2;
    public static final int TYPE_USE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int type = TYPE_FOREMOST;

        Bundle bundle = getIntent().getExtras();
        if (null != bundle){
            // A bundle without the "type" key also yields the foremost page.
            type = bundle.getInt("type", TYPE_FOREMOST);
        }

        // TYPE_USE has no page of its own: it and any unknown value show the foremost page, so a
        // layout is always set before the left_btn lookup below.
        if (type != TYPE_ATTENTION && type != TYPE_PROBLEM){
            type = TYPE_FOREMOST;
        }
        if (type == TYPE_FOREMOST){
            setContentView(R.layout.cc_activity_foremost);
            ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.qa_foremost);
            ((TextView)findViewById(R.id.txt_function)).setText(Html.fromHtml(getString(R.string.qa_foremost_desc)));
        } else if (type == TYPE_ATTENTION){
            setContentView(R.layout.cc_activity_attention);
            ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.qa_attention);
        } else if (type == TYPE_PROBLEM){
            setContentView(R.layout.cc_activity_problem);
            ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.qa_problem);
            ((TextView)findViewById(R.id.txt_problem)).setText(Html.fromHtml(getString(R.string.qa_problem_desc)));
        }

        // Every page layout must contain left_btn and toolbar_title, since the lookups run for
        // whichever layout was set.
        ImageButton left = findViewById(R.id.left_btn);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DescriptionActivity.this.finish();
            }
        });

    }
}
