/*
 * Routes a click on a discover feed view according to the type of the view's tag. A String tag
 * opens the image viewer for that URL. A TimelineItem tag opens DiscoverDetailActivity with the
 * item in the "timeline_bean" extra. Any other tag, including null, is ignored.
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.discover.ui.DiscoverDetailActivity;
import cn.evvinix.run.message.TimelineItem;

public class DiscoverItemClickListener implements View.OnClickListener{

    private BaseActivity activity;

    public DiscoverItemClickListener(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        if (object instanceof String){
            String url = (String) object;
            // A String-tagged view must be an ImageView, or this cast throws ClassCastException.
            ImageViewerActivity.open(activity, (ImageView) v, url);
        }else if (object instanceof TimelineItem){
            TimelineItem bean = (TimelineItem) object;
            Intent intent = new Intent(activity, DiscoverDetailActivity.class);
            intent.putExtra("timeline_bean", bean);
            activity.startActivity(intent);
        }
    }
}
