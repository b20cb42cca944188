/*
 * Drives a fading comment box for one moment at a time. show2 stores the target item, fades the
 * panel in and raises the keyboard. postComment sends the trimmed text to the presenter, and hide
 * fades the panel out. The host must route the mask and post-button clicks, which arrive at the
 * listener passed in, back to postComment or hide.
 */
package cn.evvinix.run.app.moments.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.moments.presenter.BaseMomentPresenter;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.customviews.EmotionPlayer;
import cn.evvinix.run.utils.KeyboardUtils;

public class CommentPanel {
    private final BaseMomentPresenter presenter;
    private final View panelView;
    private final TextView commentInput;
    private final Context context;
    /**
     * Set by show2 and cleared only by hide(true), so a draft survives closing and reopening the
     * panel on the same moment.
     */
    private TimelineItem currentMoment;

    public CommentPanel(View parentView, BaseMomentPresenter presenter, View.OnClickListener listener) {
        View panelView = parentView.findViewById(R.id.ll_comment_panel);
        panelView.findViewById(R.id.v_mask_layer).setOnClickListener(listener);
        panelView.findViewById(R.id.btn_post_comment).setOnClickListener(listener);
        EditText inputView = (EditText) panelView.findViewById(R.id.et_comment);
        TextView limitView = (TextView) panelView.findViewById(R.id.tv_limit);
        InputFilter emotionPlayer = new EmotionPlayer(limitView, AppConfig.screenHeight, Color.RED);
        // setFilters replaces any filters declared in the layout, so the EmotionPlayer is the
        // input's only filter.
        inputView.setFilters(new InputFilter[]{emotionPlayer});
        this.panelView = panelView;
        this.commentInput = inputView;
        this.context = parentView.getContext();
        this.presenter = presenter;
    }

    public void postComment() {
        String content = commentInput.getText().toString().trim();
        // Empty or whitespace-only input leaves the panel open and only drops the keyboard.
        if (content.isEmpty()) {
            Toast.makeText(context, "评论信息不能空", Toast.LENGTH_SHORT).show();
            KeyboardUtils.forceHideKeyboard(context);
        } else {
            presenter.postComment(context, currentMoment, content);
            hide(true);
        }
    }

    public void show2(TimelineItem item) {
        // Clears the draft only when switching to a different moment. item must be non-null once a
        // moment has been stored.
        if (currentMoment != null && item.timeLineID != currentMoment.timeLineID) {
            commentInput.setText(null);
        }
        currentMoment = item;
        panelView.setVisibility(View.VISIBLE);
        panelView.animate().alpha(1f).setDuration(400).start();
        KeyboardUtils.focusAndShowKeyboard(panelView, context);
        commentInput.requestFocus();
    }

    public boolean hide(boolean postDelayed) {
        View panelView = this.panelView;
        // A null tag means no fade-out is running. The tag is 1 for the 400 ms fade and is cleared
        // in the end action, so a second call during the fade returns false and starts nothing.
        boolean blocked = panelView.getTag() == null;
        boolean visible = panelView.getVisibility() == View.VISIBLE;
        if (blocked && visible) {
            panelView.setTag(1);
            KeyboardUtils.forceHideKeyboard(context);
            panelView.animate().alpha(0).setDuration(400).withEndAction(new Runnable() {
                @Override
                public void run() {
                    panelView.setVisibility(View.GONE);
                    panelView.setTag(null);
                }
            }).start();
            // true is passed after a successful post and discards the sent text and its target.
            // false keeps both for the next show2.
            if (postDelayed) {
                commentInput.setText(null);
                currentMoment = null;
            }
            return true;
        }
        return false;
    }
}
