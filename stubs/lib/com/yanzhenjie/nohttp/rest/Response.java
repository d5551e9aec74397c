// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

/** 一次请求的结果 */
public class Response<T> {

    private final T result;
    private final Headers headers;
    private final long networkMillis;
    private final Exception exception;

    Response(T result, Headers headers, long networkMillis, Exception exception) {
        this.result = result;
        this.headers = headers;
        this.networkMillis = networkMillis;
        this.exception = exception;
    }

    /** 响应体，失败时为 null */
    public T get() {
        return result;
    }

    public Headers getHeaders() {
        return headers;
    }

    /** 请求耗时（毫秒） */
    public long getNetworkMillis() {
        return networkMillis;
    }

    /** 失败原因，成功时为 null */
    public Exception getException() {
        return exception;
    }
}
