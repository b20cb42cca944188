/*
 * Reuses CommentAdapter unchanged: the constructor passes the activity, message list and
 * MediaPlayUtil straight through, and no behavior is overridden.
 */
package cn.evvinix.run.app.discover.adapter;

import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.living.adapter.CommentAdapter;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.MediaPlayUtil;

import java.util.List;

/**
 * 评论数据适配器。
 */
public class DiscoverLivingAdapter extends CommentAdapter {

    public DiscoverLivingAdapter(BaseActivity activity, List<LiveMessageBean> list, MediaPlayUtil mediaPlayUtil) {
        super(activity, list, mediaPlayUtil);
    }

}
