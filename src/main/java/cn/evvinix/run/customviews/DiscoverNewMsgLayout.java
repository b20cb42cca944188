/*
 * Message reminder row with an avatar image and an info line, both found by id after inflation.
 * The avatar is loaded through the application's thumbnail helper, and click listeners go to an
 * inner panel child instead of the layout itself.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;

/**
 * 发现信息提醒
 */
public class DiscoverNewMsgLayout extends LinearLayout {
    private ImageView avatarView;
    private TextView infoView;

    public DiscoverNewMsgLayout(Context context) {
        super(context);
    }

    public DiscoverNewMsgLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverNewMsgLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True while the view has a parent; it does not check attachment to a window.
     */
    public boolean isAttached() {
        return this.getParent() != null;
    }

    public ImageView getImageView() {
        return avatarView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.iv_msg_avatar);
        infoView = (TextView) findViewById(R.id.tv_msg_info);
    }

    public void setImage(String url) {
        // Loading is delegated; this view only supplies the target ImageView.
        MyApplication.displayThumbnail(url, avatarView);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Only taps on the panel child reach the listener, and the child is looked up again on
        // each call.
        findViewById(R.id.ll_panel).setOnClickListener(listener);
    }

    public void setText(String text) {
        infoView.setText(text);
    }
}
