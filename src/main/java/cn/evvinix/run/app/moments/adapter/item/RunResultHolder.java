/*
 * Renders a finished run as a timeline card from the item's data8 result: the comment text, a
 * snapshot image with distance, pace and duration, and a strip of shared photos. Tapping the
 * outline opens the run detail screen for that activity. The chosen cover photo moves in a loop:
 * bindPhotos reads it from moment.data2.beforeNickname and passes it to ImageLayout, and
 * onThumbnailSelected writes the tapped position back into the same field. Because of that loop, a
 * choice survives rebinding of the same moment object. bindViews must run before binding, and the
 * private constructor leaves Factory as the only way to create the holder.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.app.moments.widget.ImageLayout;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.customviews.CollapsedTextView;
import cn.evvinix.run.message.RunDetail;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineAlterNickBean;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.TimeHelper;

import java.util.List;

public class RunResultHolder extends MomentHolder
        implements
            ImageLayout.ThumbnailListener {

    private ImageView snapshotView;
    private TextView distanceText;
    private TextView paceText;
    private TextView durationText;
    private CollapsedTextView wordsText;
    private ImageLayout imagesLayout;

    private RunResultHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.adapter_moment_content_runresult);
    }

    /**
     * The view is hidden for a null or empty comment, but the highlighted text is still set in
     * both cases.
     */
    private void bindWords(TimeLineActivityResult act) {
        wordsText.setVisibility(TextUtils.isEmpty(act.comment)
                ? View.GONE
                : View.VISIBLE);
        wordsText.setText(FormatUtils.highlightMarked(act.comment));
    }

    /**
     * Chooses the snapshot from photoLayout.badgeURLs: with two pictures, act.visibility is used
     * as the index, with one picture that one is used, and a missing layout, a null list or any
     * other count falls back to the img_a_gan drawable.
     */
    private void bindImages(TimeLineActivityResult act) {
        if (act.photoLayout != null) {
            List<TimeLinePicInfoBean> pictures = act.photoLayout.badgeURLs;

            if (pictures != null) {
                int count = pictures.size();

                if (count == 2) {
                    // act.visibility picks between the two pictures, so a value of 0 shows the
                    // first and 1 the second.
                    TimeLinePicInfoBean picture = pictures.get(act.visibility);
                    MyApplication.displayDefault(picture.thumbURL,
                            snapshotView);
                } else if (count == 1) {
                    TimeLinePicInfoBean picture = pictures.get(0);
                    MyApplication.displayDefault(picture.thumbURL,
                            snapshotView);
                } else {
                    snapshotView.setImageResource(R.drawable.img_a_gan);
                }
            } else {
                snapshotView.setImageResource(R.drawable.img_a_gan);
            }
        } else {
            snapshotView.setImageResource(R.drawable.img_a_gan);
        }

        // The run figures are read from runDetailInfo without a null check, so a result without
        // run detail throws here.
        RunDetail runDetail = act.runDetailInfo;
        distanceText.setText(
                FormatUtils.formatFloat(runDetail.currentDistance));
        // Pace comes from the duration divided over the distance, not from a stored speed.
        paceText.setText(FormatUtils
                .formatPace(runDetail.currentDuration, runDetail.currentDistance));
        durationText.setText(TimeHelper.formatDurationPadded(runDetail.currentDuration));
    }

    /** 点击 ll_outline 进入跑步结果页 */
    private void showExpectPrompt() {
        TimeLineActivityResult act = moment.data8;
        long activityID = act.activityID;
        long userID = moment.authUserid;
        // The detail screen is told to blur when visibility is 1, the same value that selects the
        // second snapshot picture.
        boolean blurStatus = act.visibility == 1;
        String liveID = act.liveID;
        RunDetailActivity.start(context, activityID, false, userID, blurStatus,
                liveID);
    }

    /**
     * Photos come only from userShareInfo.photoLayout; passing null and 0 when either is missing
     * clears the strip.
     */
    private void bindPhotos(TimeLineActivityResult act) {
        if (act.userShareInfo != null
                && act.userShareInfo.photoLayout != null) {
            TimeLineAlterNickBean extra2 = moment.data2;
            // A missing data2 or an unparsable beforeNickname gives cover index 0; for example, a
            // stored "3" gives cover 3.
            int coverId = extra2 != null
                    ? FormatUtils.parseIntOr(extra2.beforeNickname, 0)
                    : 0;

            List<TimeLinePicInfoBean> pictures = act.userShareInfo.photoLayout.badgeURLs;
            imagesLayout.setImages(pictures, coverId);
        } else {
            imagesLayout.setImages(null, 0);
        }
    }

    @Override
    public void onThumbnailSelected(int pos) {
        TimeLineAlterNickBean extra2 = moment.data2;
        if (extra2 == null) {
            // The first selection on a moment creates its data2 bean, with the second constructor
            // argument left null.
            moment.data2 = new TimeLineAlterNickBean(String.valueOf(pos), null);
        } else {
            extra2.beforeNickname = String.valueOf(pos);
        }
    }

    @Override
    void bindViews(View view) {
        super.bindViews(view);
        wordsText = (CollapsedTextView) view.findViewById(R.id.tv_words);
        View outLine = view.findViewById(R.id.ll_outline);
        outLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpectPrompt();
            }
        });
        // The snapshot and number views are looked up inside the outline, so they belong to the
        // area that opens the detail screen.
        snapshotView = (ImageView) outLine.findViewById(R.id.iv_snapshot);
        distanceText = (TextView) outLine.findViewById(R.id.tv_distance);
        paceText = (TextView) outLine.findViewById(R.id.tv_pace);
        durationText = (TextView) outLine.findViewById(R.id.tv_duration);
        FontUtils.applyTypeface(distanceText, paceText, durationText);

        imagesLayout = (ImageLayout) view.findViewById(R.id.il_images);
        // Registers the holder to receive thumbnail taps from the image strip.
        imagesLayout.setThumbnailListener(RunResultHolder.this);
    }

    @Override
    protected void bindContent(TimelineItem moment) {
        long userid = MyApplication.getSyncedAtUnused();

        // Unlike the live card, this hides the delete button itself rather than its parent, and it
        // refreshes the like state here.
        deleteBtn.setVisibility(moment.authUserid == userid
                ? View.VISIBLE
                : View.GONE);

        updateLikeState(moment);
    }

    @Override
    public void bindMoment(TimelineItem moment, int position) {
        // The base bind runs first, then the words, the snapshot and figures, and the photo strip,
        // all from data8.
        super.bindMoment(moment, position);
        TimeLineActivityResult act = moment.data8;
        bindWords(act);
        bindImages(act);
        bindPhotos(act);
    }

    public static class Factory implements ViewHolderFactory {

        @Override
        public BaseListAdapter.ViewHolder createHolder(int id,
                ViewGroup viewGroup, Context context) {
            return new RunResultHolder(context, viewGroup);
        }
    }
}
