// Stand-in for com.yanzhenjie.nohttp:nohttp (not served by the registry): only the members this app calls.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 请求队列：后台线程发 GET，回调发到主线程 */
public class RequestQueue {

    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "NoHttp-stand-in");
        t.setDaemon(true);
        return t;
    });

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            handler.post(() -> listener.onStart(what));
            final Response<T> response = execute(request);
            handler.post(() -> {
                if (response.getException() == null) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
                listener.onFinish(what);
            });
        });
    }

    private static <T> Response<T> execute(Request<T> request) {
        long begin = System.currentTimeMillis();
        int code = 0;
        HttpURLConnection conn = null;
        try {
            // HttpURLConnection, so the JVM proxy properties apply
            conn = (HttpURLConnection) new URL(request.url()).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Response code: " + code);
            }
            byte[] body;
            try (InputStream in = conn.getInputStream()) {
                body = readAll(in);
            }
            return new Response<>(request.parseResponse(body), new Headers(code),
                    System.currentTimeMillis() - begin, null);
        } catch (SocketTimeoutException e) {
            // A timeout reaches onFailed as a plain IOException here, where the library reports
            // its own TimeoutError type.
            return new Response<>(null, new Headers(code), System.currentTimeMillis() - begin,
                    new IOException("Timeout: " + e.getMessage(), e));
        } catch (Exception e) {
            // the caller reads getMessage(), so it must not be null
            Exception reported = e.getMessage() != null ? e : new IOException(e.toString(), e);
            return new Response<>(null, new Headers(code), System.currentTimeMillis() - begin, reported);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
