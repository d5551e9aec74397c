// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

/** 创建请求队列和请求 */
public class NoHttp {

    private NoHttp() {
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }

    /** GET 请求，响应体按字符串返回 */
    public static Request<String> createStringRequest(String url) {
        return new StringRequest(url);
    }
}
