// Stand-in for com.flyco.dialog:FlycoDialog_Lib (not served by the registry): only the members this app calls.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

/** 普通弹框：标题、内容和一排按钮，视图在 show() 时用代码建好 */
public class NormalDialog extends Dialog {

    private String title = "";
    private boolean titleShow = true;
    private float cornerRadius;
    private String content = "";
    private int contentGravity = Gravity.CENTER_VERTICAL;
    private float[] btnTextSizes = new float[0];
    private float widthScale = 0.88f;
    private String[] btnTexts = new String[0];
    private OnBtnClickL[] listeners = new OnBtnClickL[0];

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog isTitleShow(boolean show) {
        this.titleShow = show;
        return this;
    }

    /** 圆角半径（dp） */
    public NormalDialog cornerRadius(float radius) {
        this.cornerRadius = radius;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    public NormalDialog contentGravity(int gravity) {
        this.contentGravity = gravity;
        return this;
    }

    /** 按钮文字大小（sp），依次对应每个按钮 */
    public NormalDialog btnTextSize(float... sizes) {
        this.btnTextSizes = sizes;
        return this;
    }

    /** 弹框宽度占屏幕宽度的比例 */
    public NormalDialog widthScale(float scale) {
        this.widthScale = scale;
        return this;
    }

    public NormalDialog btnText(String... texts) {
        this.btnTexts = texts;
        return this;
    }

    /** 第一个按钮运行 l[0]，第二个运行 l[1] */
    public void setOnBtnClickL(OnBtnClickL... l) {
        this.listeners = l;
    }

    @Override
    public void show() {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(cornerRadius * density);
        root.setBackground(bg);

        if (titleShow) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(18);
            titleView.setPadding(pad, pad, pad, 0);
            root.addView(titleView);
        }

        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.DKGRAY);
        contentView.setTextSize(15);
        contentView.setGravity(contentGravity);
        contentView.setPadding(pad, pad, pad, pad);
        root.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Makes one button per text with no cap on their number, whereas the library's alert
        // dialogs offer at most three buttons.
        for (int i = 0; i < btnTexts.length; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(btnTexts[i]);
            button.setTextColor(Color.BLACK);
            button.setBackgroundColor(Color.TRANSPARENT);
            if (i < btnTextSizes.length) {
                button.setTextSize(btnTextSizes[i]);
            }
            button.setOnClickListener(v -> {
                if (index < listeners.length && listeners[index] != null) {
                    listeners[index].onBtnClick();
                } else {
                    dismiss();
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.show();
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthScale);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
