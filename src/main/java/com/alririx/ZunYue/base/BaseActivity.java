/*
 * Template for activities: onCreate sets the layout from setViewId() and makes the status bar
 * translucent. It then calls findView, init, initEvents and loadData in that order, so views are
 * bound before events and data use them.
 */
package com.alririx.ZunYue.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public abstract class BaseActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setViewId());
        // 半透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        findView();
        init();
        initEvents();
        loadData();
    }

    /**
     * Returns the layout resource id that onCreate passes to setContentView before any other hook
     * runs.
     */
    protected abstract int setViewId();

    /** 绑定控件 */
    protected abstract void findView();

    /** 参数初始化 */
    protected abstract void init();

    /** 绑定事件 */
    protected abstract void initEvents();

    /** 加载数据 */
    protected abstract void loadData();
    
}
