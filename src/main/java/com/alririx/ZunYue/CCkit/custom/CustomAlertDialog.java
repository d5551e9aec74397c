/*
 * Builds an alert dialog entirely in code: a white vertical panel with an optional bold title, a
 * centred message and a row of equally weighted buttons, sized to 85% of the screen width. The two
 * constructors differ only in whether a left button is created; the right button is always added.
 * Each button click first reports to the optional listener as leftClick or rightClick, then
 * dismisses the dialog.
 */
package com.alririx.ZunYue.CCkit.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：可选标题、内容，一个或两个按钮
 */
public class CustomAlertDialog extends Dialog {

    /**
     * An opaque dark grey in ARGB, shared by the title, the message and the button text.
     */
    private static final int TEXT_COLOR = 0xFF333333;

    /**
     * May stay null, in which case a click only dismisses the dialog.
     */
    private OnDialogButtonClickLister listener;

    /** 按钮点击回调 */
    public interface OnDialogButtonClickLister {
        /**
         * Called only by the left button, which exists only when the two-button constructor is
         * used.
         */
        void leftClick(DialogInterface dialog);

        /**
         * Called by the right button, which is the only button in the single-button dialog.
         */
        void rightClick(DialogInterface dialog);
    }

    /** 单按钮：按钮点击走 rightClick */
    public CustomAlertDialog(Context context, String title, String message, String button) {
        super(context);
        // Passing null for left makes build skip the left button.
        build(context, title, message, null, button);
    }

    /** 双按钮：左按钮 leftClick，右按钮 rightClick */
    public CustomAlertDialog(Context context, String title, String message, String left, String right) {
        super(context);
        build(context, title, message, left, right);
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickLister listener) {
        this.listener = listener;
    }

    private void build(Context context, String title, String message, String left, String right) {
        // Must come before setContentView further down, because Dialog rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // dp converts density-independent units to pixels, so 16 dp is 32 px at density 2.0; the
        // bottom padding uses 8 dp instead.
        int pad = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, dp(context, 8));

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(TEXT_COLOR);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            // pad / 2 leaves 8 dp of space below the title.
            titleView.setPadding(0, 0, 0, pad / 2);
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(TEXT_COLOR);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad / 2, 0, pad);
        root.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (left != null) {
            // Width 0 with weight 1 splits the row equally: two buttons get half each, and a
            // single button fills the row.
            buttons.addView(button(context, left, true), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        buttons.addView(button(context, right, false), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // For example, a 1080 px wide screen gives a 918 px wide dialog; the height follows
            // the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private Button button(Context context, String text, final boolean isLeft) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(TEXT_COLOR);
        // Keeps the button text as given instead of the theme's upper-casing.
        button.setAllCaps(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (isLeft) {
                        listener.leftClick(CustomAlertDialog.this);
                    } else {
                        listener.rightClick(CustomAlertDialog.this);
                    }
                }
                // dismiss runs after the callback, so the listener still sees the dialog showing.
                dismiss();
            }
        });
        return button;
    }

    private static int dp(Context context, int dp) {
        // The int cast rounds down, so 16 dp at density 1.5 gives 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
