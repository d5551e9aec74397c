/*
 * Shows a live MJPEG stream. setSource starts a Reader thread that opens the HTTP connection and
 * uses readFrame to cut JPEG frames out of the byte stream. It decodes each frame into a Bitmap,
 * publishes it through the volatile frame field, and calls postInvalidate so that onDraw paints
 * the latest frame on the UI thread. The reader also measures frames per second into fps.
 * stopPlayback marks the reader stopped and disconnects it, and setSource stops the current reader
 * before starting a new one, so the view holds one reader at a time.
 */
package com.alririx.ZunYue.module.recording.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.alririx.ZunYue.CCkit.util.CCLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 播放 MJPEG（multipart/x-mixed-replace）HTTP 视频流的 View
 */
public class MjpegView extends View {

    private static final String TAG = "MjpegView";
    /** 画面拉伸铺满整个 View */
    public static final int SIZE_FULLSCREEN = 8;

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so a stream that
     * goes silent for 10 s ends the reader with an IOException.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Limits how many bytes from before a frame's start marker are kept for the Content-Length
     * search; bytes beyond the limit are still skipped, but they are not stored.
     */
    private static final int MAX_HEADER = 8192;
    /**
     * Case-insensitive and tolerant of spaces; for a part header "Content-Length: 48213" it
     * captures 48213.
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length\\s*:\\s*(\\d+)");

    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect dst = new Rect();
    /**
     * Written by the reader thread and read in onDraw on the UI thread; volatile makes each new
     * Bitmap visible across the two without locking.
     */
    private volatile Bitmap frame;
    private volatile int fps;
    private int displayMode = SIZE_FULLSCREEN;
    private boolean showFps;
    /**
     * The current reader, or null when stopped; only setSource and stopPlayback change it.
     */
    private Reader reader;

    public MjpegView(Context context) {
        super(context);
        init();
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    /** 开始在后台线程读取 url 的视频流 */
    public void setSource(String url) {
        // The previous stream is disconnected before the new thread starts, so two connections are
        // never left open for this view.
        stopPlayback();
        reader = new Reader(url);
        new Thread(reader, TAG).start();
    }

    public boolean isStreaming() {
        // Becomes false once stopPlayback clears the reference, and also once run has ended by
        // itself, because run clears running in its finally block.
        return reader != null && reader.isRunning();
    }

    /** 停止读取并关闭连接 */
    public void stopPlayback() {
        if (reader != null) {
            reader.stop();
            // Dropping the reference makes isStreaming return false at once, even while the old
            // thread is still unwinding.
            reader = null;
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        invalidate();
    }

    public void showFps(boolean show) {
        showFps = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copied into a local so that the reader cannot swap the frame between the null check and
        // the draw.
        Bitmap bitmap = frame;
        if (bitmap == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (displayMode == SIZE_FULLSCREEN) {
            dst.set(0, 0, width, height);
        } else {
            // other modes keep the frame's aspect ratio, centred
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            int w = Math.round(bitmap.getWidth() * scale);
            int h = Math.round(bitmap.getHeight() * scale);
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            dst.set(left, top, left + w, top + h);
        }
        canvas.drawBitmap(bitmap, null, dst, framePaint);
        if (showFps) {
            // ascent() is negative, so subtracting it lowers the baseline by the text height; this
            // puts the text's top 10 px inside the frame's top-left corner.
            canvas.drawText(fps + " fps", dst.left + 10, dst.top - fpsPaint.ascent() + 10, fpsPaint);
        }
    }

    /** 后台读取线程，一次 setSource 一个 */
    private class Reader implements Runnable {
        private final String url;
        /**
         * Guarded by the Reader's own monitor. It is cleared by stop() or when run ends.
         */
        private boolean running = true;
        private HttpURLConnection connection;

        Reader(String url) {
            this.url = url;
        }

        synchronized boolean isRunning() {
            return running;
        }

        synchronized void stop() {
            running = false;
            if (connection != null) {
                // Disconnecting unblocks a read that is in progress. run then ends with an
                // IOException, which is not logged because running is already false.
                connection.disconnect();
            }
        }

        /**
         * Stores the connection and reads running under the same lock. Either stop() sees the
         * connection and disconnects it, or run sees running false and quits.
         */
        private synchronized boolean attach(HttpURLConnection conn) {
            connection = conn;
            return running;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setUseCaches(false);
                // getInputStream connects and sends the request; it blocks here for up to TIMEOUT.
                InputStream in = new BufferedInputStream(conn.getInputStream());
                // attached only once connected: a disconnect from stop() during the connect makes
                // HttpURLConnection throw a NullPointerException on this thread
                if (!attach(conn)) {
                    // stop() ran during the connect, so the thread exits; finally still
                    // disconnects conn.
                    return;
                }
                long start = System.currentTimeMillis();
                int frames = 0;
                while (isRunning()) {
                    byte[] jpeg = readFrame(in);
                    if (jpeg == null) {
                        break;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    // A frame that fails to decode is skipped and reading goes on. A frame decoded
                    // after stop() is not published.
                    if (bitmap == null || !isRunning()) {
                        continue;
                    }
                    frame = bitmap;
                    frames++;
                    long now = System.currentTimeMillis();
                    if (now - start >= 1000) {
                        // Example: 27 frames in 1050 ms give 27*1000/1050 = 25 fps. The counter
                        // and the window then restart.
                        fps = (int) (frames * 1000 / (now - start));
                        frames = 0;
                        start = now;
                    }
                    // postInvalidate may be called off the UI thread; onDraw later picks up
                    // whichever frame is newest.
                    postInvalidate();
                }
            } catch (IOException e) {
                // An error caused by stopPlayback's disconnect is expected and is not logged.
                if (isRunning()) {
                    CCLog.e(TAG, "stream error:" + e.getMessage());
                }
            } finally {
                synchronized (this) {
                    // Cleared even when the stream ended on its own, so isStreaming reports false
                    // after any exit.
                    running = false;
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * 读下一帧 JPEG：跳到 SOI（FF D8），前面的部分头里有 Content-Length 时按长度读，
     * 否则读到 EOI（FF D9）。流结束返回 null。
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        // Holds the bytes skipped before the start marker, which are the multipart boundary and
        // part headers, up to MAX_HEADER bytes.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int prev = -1;
        int b;
        while (true) {
            b = in.read();
            if (b < 0) {
                return null;
            }
            // The 0xFF of the marker has already gone into header; the loop exits before the 0xD8
            // is written.
            if (prev == 0xFF && b == 0xD8) {
                break;
            }
            if (header.size() < MAX_HEADER) {
                header.write(b);
            }
            prev = b;
        }
        Matcher matcher = CONTENT_LENGTH.matcher(new String(header.toByteArray(), StandardCharsets.ISO_8859_1));
        int length = -1;
        // Keeps the last match, so when the skipped bytes hold more than one header, the one
        // nearest this frame decides the length.
        while (matcher.find()) {
            length = Integer.parseInt(matcher.group(1));
        }
        // No header gives -1, and a value of 2 or less cannot hold a frame; both fall back to the
        // end-marker scan. With Content-Length 5000, the two marker bytes are put back by hand and
        // 4998 more bytes are read.
        if (length > 2) {
            byte[] data = new byte[length];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0xD8;
            int off = 2;
            while (off < length) {
                // read may return fewer bytes than requested, so the loop continues until the
                // buffer is full.
                int n = in.read(data, off, length - off);
                if (n < 0) {
                    throw new EOFException("stream ended inside a frame");
                }
                off += n;
            }
            return data;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0xFF);
        data.write(0xD8);
        // The scan stops at the first FF D9 after the start marker, and that end marker is
        // included in the returned bytes.
        prev = -1;
        while ((b = in.read()) >= 0) {
            data.write(b);
            if (prev == 0xFF && b == 0xD9) {
                return data.toByteArray();
            }
            prev = b;
        }
        // The stream ended before an end marker was found; the null return makes the reader's loop
        // stop.
        return null;
    }
}
