/*
 * Fragment counterpart of the activity template: onCreateView inflates setViewId() and runs
 * findView, init, initEvents and loadData in that order before returning the view.
 */
package com.alririx.ZunYue.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the fragment manager adds the returned
        // view to the container itself.
        View view = inflater.inflate(setViewId(), container, false);
        // The root view is passed in because getView() is still null until onCreateView returns.
        findView(view);
        init();
        initEvents();
        loadData();
        return view;
    }

    protected abstract int setViewId();

    /** 绑定控件 */
    protected abstract void findView(View rootView);

    /** 参数初始化 */
    protected abstract void init();

    /** 绑定事件 */
    protected abstract void initEvents();

    /** 加载数据 */
    protected abstract void loadData();
}
