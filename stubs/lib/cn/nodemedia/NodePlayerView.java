// Stand-in for cn.nodemedia:nodemediaclient (not served by the registry): only the members this app calls.
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** 视频画面的替身：一个普通的 View，不画视频 */
public class NodePlayerView extends View {

    public NodePlayerView(Context context) {
        super(context);
    }

    public NodePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
