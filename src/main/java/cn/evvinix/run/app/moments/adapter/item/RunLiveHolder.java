/*
 * Renders a timeline entry for a running live broadcast from the item's data7 bean. bindMoment
 * lets the base holder bind the shared parts first, then fills the state badge and announcement,
 * the distance, pace and duration figures, and the music line. bindViews looks up and caches the
 * views, so it has to run before any bind call. The nested Factory is how the list adapter creates
 * these holders.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.message.MusicBean;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

public class RunLiveHolder extends MomentHolder {

    private TextView stateText;
    private TextView announceText;
    private TextView musicText;
    private TextView distanceText;
    private TextView paceText;
    private TextView durationText;

    public RunLiveHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.adapter_moment_content_runlive);
    }

    /**
     * Picks the badge text, badge background level and announcement colour from the numeric state,
     * and always sets the announcement text first.
     */
    private void bindState(TimeLineStartActivityBean liveBean) {
        byte state = liveBean.state;
        Resources resources = context.getResources();
        announceText.setText(liveBean.comment);

        // States 1 and 3 both count as in progress, 2 as finished, and every other value,
        // including 0, falls to the not-started branch.
        switch (state) {
        // 跑步直播正在进行中
        case 1:
        case 3:
            // A live bean with a non-empty currentRainID is shown as training rather than live,
            // both while running and once finished.
            if (isTraining(liveBean)) {
                stateText.setText(R.string.training);
            } else {
                stateText.setText(R.string.living);
            }

            announceText.setTextColor(resources.getColor(R.color.Cm));
            // The background drawable's level is switched instead of the drawable itself: level 1
            // for in progress and not started, level 2 for finished.
            stateText.getBackground().setLevel(1);

            break;

        case 2:
            if (isTraining(liveBean)) {
                stateText.setText(R.string.train_finished);
            } else {
                stateText.setText(R.string.live_finished);
            }

            // Finished entries use a fixed grey colour instead of the R.color.Cm colour used by
            // the other states.
            announceText.setTextColor(0xFF647887);
            stateText.getBackground().setLevel(2);

            break;

        // 未开始
        default:
            stateText.setText("未开始");
            stateText.getBackground().setLevel(1);
            announceText.setTextColor(resources.getColor(R.color.Cm));
            break;
        }
    }

    private void bindStats(TimeLineStartActivityBean liveBean) {
        distanceText.setText(FormatUtils.formatFloat(liveBean.distance));
        // Pace is derived from the bean's speed here, whereas the result card derives it from
        // duration and distance.
        paceText.setText(FormatUtils.formatPaceFromSpeed(liveBean.speed));
        durationText.setText(TimeHelper.formatDurationPadded(liveBean.duration));
    }

    /**
     * A null or empty currentRainID means an ordinary live run, because TextUtils.isEmpty treats
     * both as empty.
     */
    private static boolean isTraining(TimeLineStartActivityBean liveBean) {
        return !TextUtils.isEmpty(liveBean.currentRainID);
    }

    @Override
    void bindViews(View view) {
        super.bindViews(view);
        stateText = (TextView) view.findViewById(R.id.tv_live_state);
        announceText = (TextView) view.findViewById(R.id.tv_live_announce);
        musicText = (TextView) view.findViewById(R.id.tv_music);
        distanceText = (TextView) view.findViewById(R.id.tv_distance);
        paceText = (TextView) view.findViewById(R.id.tv_pace);
        durationText = (TextView) view.findViewById(R.id.tv_duration);
        // Only the three number views get the custom typeface.
        FontUtils.applyTypeface(distanceText, paceText, durationText);
        // The casts assume the like and comment buttons are ImageViews in this layout, and a
        // ClassCastException is thrown otherwise.
        ViewUtil.enableTouchDim((ImageView) likeBtn);
        ViewUtil.enableTouchDim((ImageView) commentBtn);
    }

    @Override
    protected void bindContent(TimelineItem moment) {
        // The delete button's parent container is shown only when the moment's author id equals
        // the value from MyApplication.getSyncedAtUnused(), so the whole container is hidden for
        // other users.
        boolean isOwner = moment.authUserid == MyApplication
                .getSyncedAtUnused();
        ((View) deleteBtn.getParent())
                .setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindMoment(TimelineItem moment, int position) {
        // The base bind runs first so the shared header and actions are set before the
        // live-specific parts.
        super.bindMoment(moment, position);
        TimeLineStartActivityBean liveBean = moment.data7;
        bindState(liveBean);
        bindStats(liveBean);
        bindMusic(liveBean);
    }

    private void bindMusic(TimeLineStartActivityBean liveBean) {
        MusicBean music = liveBean.music;
        // With music, the line reads title, a space, then artist; without it, the view is hidden.
        if (music != null) {
            musicText.setText(music.title + " " + music.artist);
        } else {
            musicText.setVisibility(View.GONE);
        }
    }

    public static class Factory implements ViewHolderFactory {
        @Override
        public BaseListAdapter.ViewHolder createHolder(int id,
                ViewGroup viewGroup, Context context) {
            // The view type id is ignored, so every call builds a new live holder.
            return new RunLiveHolder(context, viewGroup);
        }
    }
}
