/*
 * Banner layout showing a count and a message in two child TextViews, found by id once inflation
 * finishes; the setters rely on that lookup having run.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.R;

/**
 * 发现新动态提示
 */
public class DiscoverNewLiveLayout extends LinearLayout {
    private TextView countView;
    private TextView messageView;

    public DiscoverNewLiveLayout(Context context) {
        super(context);
    }

    public DiscoverNewLiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverNewLiveLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        countView = (TextView) findViewById(R.id.tv_count);
        messageView = (TextView) findViewById(R.id.tv_msg_info);
    }

    public void setCount(int count) {
        // Joining with an empty string turns the int into text, whereas setText(int) would treat
        // it as a string resource id.
        countView.setText("" + count);
    }

    public void setText(String text) {
        messageView.setText(text);
    }
}
