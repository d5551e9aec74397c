// Stand-in for cn.nodemedia:nodemediaclient (not served by the registry): only the members this app calls.
package cn.nodemedia;

import android.content.Context;

/** RTSP 播放器的替身：只保存设置和地址，start/stop 决定 isPlaying 的回答，不解码视频 */
public class NodePlayer {

    private final Context context;
    private NodePlayerView playerView;
    private String rtspTransport;
    private boolean videoEnable = true;
    private boolean audioEnable = true;
    private int bufferTime;
    private int maxBufferTime;
    private String inputUrl;
    private boolean playing;

    public NodePlayer(Context context) {
        this.context = context;
    }

    public void setPlayerView(NodePlayerView view) {
        this.playerView = view;
    }

    public void setRtspTransport(String transport) {
        this.rtspTransport = transport;
    }

    public void setVideoEnable(boolean enable) {
        this.videoEnable = enable;
    }

    public void setAudioEnable(boolean enable) {
        this.audioEnable = enable;
    }

    public void setBufferTime(int time) {
        this.bufferTime = time;
    }

    public void setMaxBufferTime(int time) {
        this.maxBufferTime = time;
    }

    public void setInputUrl(String url) {
        this.inputUrl = url;
    }

    /**
     * Only sets the flag that isPlaying returns. Unlike the library's player, nothing connects to
     * inputUrl or draws video into the player view.
     */
    public void start() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** 结束播放 */
    public void release() {
        stop();
    }
}
