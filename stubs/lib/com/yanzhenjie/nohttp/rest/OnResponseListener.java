// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp.rest;

/** 请求回调，全部在主线程：onStart，然后 onSucceed 或 onFailed，最后 onFinish */
public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
