/*
 * Presents a bottom action sheet of sharing targets and turns each tap into an integer target code
 * for a ShareListener, then dismisses the sheet. The optional save-to-gallery row is either wired
 * to the click handler or hidden, and its label can be replaced. ShareAction is a ready-made
 * listener that holds one page's url, title, description and images. For a chosen code it calls
 * the matching social helper and then reports the share through AnalyticsReporter with both a
 * named event and a numeric code.
 */
package cn.evvinix.run.app.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;

public class ShareDialog implements View.OnClickListener {

    // Targets: 0 WeChat session, 1 WeChat timeline, 2 Weibo, 3 QQ, 4 save to gallery, 5 cancel
    public interface ShareListener {
        void onTargetSelected(int target);
    }

    final Dialog dialog;
    private ShareListener listener;
    private final TextView titleView;

    public ShareDialog(Context context, boolean showSaveToGallery) {
        this(context, showSaveToGallery, null);
    }

    /**
     * Inflates the layout with no parent and routes every row's clicks to this object's onClick.
     * When showSaveToGallery is false the save row is hidden, so code 4 can never be produced. A
     * null saveTipTitle keeps the layout's own label.
     */
    public ShareDialog(Context context, boolean showSaveToGallery, String saveTipTitle) {
        dialog = new ActionSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common_sharing, null);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        view.findViewById(R.id.tv_weibo).setOnClickListener(this);
        view.findViewById(R.id.tv_weixin).setOnClickListener(this);
        view.findViewById(R.id.tv_weixin_timeline).setOnClickListener(this);
        view.findViewById(R.id.tv_qq).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        if (showSaveToGallery) {
            view.findViewById(R.id.fl_save_to_gallery).setOnClickListener(this);
            if (saveTipTitle != null) {
                TextView saveTitle = (TextView) view.findViewById(R.id.tv_save_to_gallery_title);
                saveTitle.setText(saveTipTitle);
            }
        } else {
            View saveToGallery = view.findViewById(R.id.fl_save_to_gallery);
            saveToGallery.setVisibility(View.GONE);
        }
        dialog.setContentView(view);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Takes a string resource id, not text; titleView is bound in the constructor, so this can be
     * called at any time before or after show.
     */
    public void setTitleRes(int resId) {
        this.titleView.setText(resId);
    }

    /**
     * Without a listener, taps still dismiss the sheet but report nothing.
     */
    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the tapped view id to its code, e.g. the QQ row gives 3 and cancel gives 5. The dialog
     * is dismissed afterwards whether or not a listener is set, and an id outside the switch only
     * dismisses.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.tv_weibo:
                    listener.onTargetSelected(2);
                    break;
                case R.id.tv_weixin:
                    listener.onTargetSelected(0);
                    break;
                case R.id.tv_weixin_timeline:
                    listener.onTargetSelected(1);
                    break;
                case R.id.tv_qq:
                    listener.onTargetSelected(3);
                    break;
                case R.id.fl_save_to_gallery:
                    listener.onTargetSelected(4);
                    break;
                case R.id.tv_cancel:
                    listener.onTargetSelected(5);
                    break;
            }
        }
        dismissDialog();
    }

    /**
     * Listener that performs the share itself; all fields are fixed at construction, so one
     * instance serves one page. Only codes 0 to 3 start a share; 5 and any other code do nothing.
     */
    public static class ShareAction implements ShareListener {

        private final String title;
        private final String description;
        private final String url;
        private final Bitmap image;
        private final String imageUrl;
        private final Activity activity;

        public ShareAction(Activity activity, String url, String title, String description,
                           Bitmap image, String imageUrl) {
            this.activity = activity;
            this.title = title;
            this.description = description;
            this.url = url;
            this.image = image;
            this.imageUrl = imageUrl;
        }

        /**
         * Each share method sends through its helper first, then logs a named share event and a
         * numeric code passed to reportOp401 (3 here, 1 and 2 for the two WeChat methods, 4 for
         * QQ).
         */
        private void shareWeibo() {
            WeiboHelper.shareWebpage(activity, url, title, description, image);
            AnalyticsReporter.reportShare(activity, "Weibo", title);
            AnalyticsReporter.reportOp401(3, title);
        }

        private void shareWechatSession() {
            WeixinHelper.shareWebpageTimeline(url, title, description, image);
            AnalyticsReporter.reportShare(activity, "Wechat_session", title);
            AnalyticsReporter.reportOp401(1, title);
        }

        private void shareWechatTimeline() {
            WeixinHelper.shareWebpageSession(url, title, description, image);
            AnalyticsReporter.reportShare(activity, "Wechat_timeline", title);
            AnalyticsReporter.reportOp401(2, title);
        }

        /**
         * The Bitmap is not used here: with no imageUrl the plain webpage share is sent, otherwise
         * the image is passed as a URL.
         */
        private void shareQq() {
            if (imageUrl == null) {
                QqHelper.shareWebPageToQq(activity, url, title, description);
            } else {
                QqHelper.shareWebPageWithImageToQq(activity, url, title, description, imageUrl);
            }
            AnalyticsReporter.reportShare(activity, "QQ", title);
            AnalyticsReporter.reportOp401(4, title);
        }

        @Override
        public void onTargetSelected(int target) {
            switch (target) {
                case 1:
                    shareWechatTimeline();
                    break;
                case 0:
                    shareWechatSession();
                    break;
                case 2:
                    shareWeibo();
                    break;
                case 3:
                    shareQq();
                    break;
                case 5:
                    break;
            }
        }
    }
}
