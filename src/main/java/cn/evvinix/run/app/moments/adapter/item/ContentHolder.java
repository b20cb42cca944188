/*
 * Renders timeline items of type 6 and 10 as text plus an ImageLayout of badge images. Type 6 rows
 * are display-only and record the selected thumbnail in the item's data2 bean, so the choice
 * survives rebinding. Type 10 rows make the text and images open the training class detail screen
 * for data10.group. MomentHolder supplies the like and comment panel, and bindContent here sets
 * the delete button and like icon.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.app.moments.widget.ImageLayout;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassDetailActivity;
import cn.evvinix.run.customviews.CollapsedTextView;
import cn.evvinix.run.message.TimeLineAlterNickBean;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLineTrainPlanInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.FormatUtils;

public class ContentHolder extends MomentHolder implements ImageLayout.ThumbnailListener {

    private CollapsedTextView textView;
    private ImageLayout imageLayout;
    private View.OnClickListener imageClickListener;

    private ContentHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.adapter_moment_content_images);
        itemView.setOnClickListener(this);
    }

    private void bindTrainingContent(TimeLinePhotosBean data) {
        bindText(data.comment);
        // Disabling text clicks and removing the image listener keeps openTrainingClass, which
        // reads data10, from running on a type 6 row.
        textView.setClickable(false);
        imageLayout.setOnImageClickListener(null);

        TimeLineAlterNickBean alter = moment.data2;
        if (alter != null) {
            // The selected thumbnail index is kept as a string in beforeNickname. A missing bean
            // selects 0, and 0 is also the fallback argument for a value that does not parse.
            // Example: "2" selects the third image.
            int selected = FormatUtils.parseIntOr(alter.beforeNickname, 0);
            imageLayout.setImages(data.photoLayout.badgeURLs, selected);
        } else {
            imageLayout.setImages(data.photoLayout.badgeURLs, 0);
        }
    }

    private void bindClassContent(TimeLineTrainPlanInfoBean data) {
        bindText(data.comment);
        textView.setClickable(true);
        imageLayout.setOnImageClickListener(imageClickListener);
        imageLayout.setImages(data.photoLayout.badgeURLs, 0);
    }

    private void bindText(String words) {
        // Empty or null text hides the view instead of leaving a blank line.
        textView.setVisibility(TextUtils.isEmpty(words) ? View.GONE : View.VISIBLE);
        textView.setText(FormatUtils.highlightMarked(words));
    }

    private void openTrainingClass() {
        // Reached only through the text and image listeners, which bindClassContent enables.
        TimeLineTrainPlanInfoBean data = moment.data10;

        Intent intent = new Intent(context, TrainingClassDetailActivity.class);
        intent.putExtra("intent_training_class_id", data.group);
        context.startActivity(intent);

        // The analytics report runs after the activity is started and carries the same class id.
        AnalyticsReporter.reportIntOp616(data.group);
    }

    @Override
    public void onThumbnailSelected(int index) {
        TimeLineAlterNickBean alter = moment.data2;
        if (alter == null) {
            // Creates the bean on the first selection, so later binds of the same item restore
            // this index.
            moment.data2 = new TimeLineAlterNickBean(String.valueOf(index), null);
        } else {
            alter.beforeNickname = String.valueOf(index);
        }
    }

    @Override
    void bindViews(View contentView) {
        // Must run first so MomentHolder finds the action buttons and interaction panel in the
        // same content view.
        super.bindViews(contentView);

        textView = (CollapsedTextView) contentView.findViewById(R.id.tv_words);
        imageLayout = (ImageLayout) contentView.findViewById(R.id.il_images);
        imageLayout.setThumbnailListener(this);
        imageLayout.setClickable(true);

        imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTrainingClass();
            }
        };

        // The text shares the image listener. bindTrainingContent switches it off by making the
        // text unclickable.
        textView.setOnClickListener(imageClickListener);
    }

    @Override
    protected void bindContent(TimelineItem data) {
        // The delete button shows only when the author's id equals the value from
        // MyApplication.getSyncedAtUnused().
        boolean showDeleteBtn = data.authUserid == MyApplication.getSyncedAtUnused();
        deleteBtn.setVisibility(showDeleteBtn ? View.VISIBLE : View.GONE);
        updateLikeState(data);
    }

    @Override
    public void bindMoment(TimelineItem data, int position) {
        // The superclass stores moment and position, which onThumbnailSelected and
        // openTrainingClass read. It then calls bindContent and refreshes the like and comment
        // panel.
        super.bindMoment(data, position);

        // Types other than 6 and 10 bind only the header and the interaction panel.
        switch (data.timelineType) {
            case 6:
                bindTrainingContent(data.data6);
                break;
            case 10:
                bindClassContent(data.data10);
                break;
        }
    }

    public static class ContentHolderFactory implements ViewHolderFactory {

        @Override
        public BaseListAdapter.ViewHolder createHolder(int type, ViewGroup parent, Context context) {
            return new ContentHolder(context, parent);
        }
    }
}
