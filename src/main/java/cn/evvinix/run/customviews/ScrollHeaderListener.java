package cn.evvinix.run.customviews;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

/**
 * Fades the title bar in while the zoom header of a moments list scrolls away: transparent over
 * the header, fully opaque once a real list row reaches the top.
 */
public class ScrollHeaderListener implements PullToZoomBase.OnHeaderScrolledListener {

    private final ListView listView;
    private final TitleBar titleBar;
    private final View headerView;

    public ScrollHeaderListener(ListView listView, TitleBar titleBar, View headerView) {
        this.listView = listView;
        this.titleBar = titleBar;
        this.headerView = headerView;
    }

    @Override
    public void onHeaderScrolled(int scrollY) {
        if (titleBar == null) {
            return;
        }
        int alpha;
        if (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount() >= 0) {
            alpha = 255;
        } else {
            int range = headerView != null && headerView.getHeight() > 0 ? headerView.getHeight() : 255;
            alpha = Math.max(0, Math.min(255, -scrollY * 255 / range));
        }
        Drawable background = titleBar.getBackground();
        if (background != null) {
            background.mutate().setAlpha(alpha);
        }
        titleBar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));
    }
}
