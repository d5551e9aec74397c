// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp.rest;

import java.nio.charset.StandardCharsets;

/** 响应体按 UTF-8 字符串返回的请求 */
public class StringRequest extends Request<String> {

    public StringRequest(String url) {
        super(url);
    }

    @Override
    protected String parseResponse(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
