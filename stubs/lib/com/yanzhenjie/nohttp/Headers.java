// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp;

/** 响应头：只保留响应码 */
public class Headers {

    private final int responseCode;

    public Headers(int responseCode) {
        this.responseCode = responseCode;
    }

    /** 响应码，没有收到响应时为 0 */
    public int getResponseCode() {
        return responseCode;
    }
}
