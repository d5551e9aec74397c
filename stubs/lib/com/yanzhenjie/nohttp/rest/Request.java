// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp.rest;

/** 一个 GET 请求：地址、超时和响应体的解析 */
public abstract class Request<T> {

    private final String url;
    /**
     * Both timeouts are fixed at 10 s here, unlike NoHttp, whose requests have setters to change
     * them.
     */
    private final int connectTimeout = 10000;
    private final int readTimeout = 10000;

    protected Request(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** 把响应体转成结果 */
    protected abstract T parseResponse(byte[] body);
}
