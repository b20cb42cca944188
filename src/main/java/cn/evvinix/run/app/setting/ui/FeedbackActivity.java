/*
 * Collects a feedback text, a phone number and up to three gallery pictures, then sends them as
 * one feedback request. Picture slots live in picContainer and mirror picPaths by index: slots 0
 * to n-1 show the n picked pictures, and while n is below three one trailing slot shows the add
 * image. onActivityResult, onClick, previewPic and deletePic all keep that mapping in step.
 * Submitting first uploads any pictures through FileUploadUtil, whose result reaches
 * SubmitHandler, which joins the returned paths and calls submitFeedback. Without pictures,
 * submitFeedback is called directly with an empty string.
 */
package cn.evvinix.run.app.setting.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.message.FeedbackRequest;
import cn.evvinix.run.message.FeedbackResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
    private static final String TAG = "FeedbackActivity";

    private EditText feedbackEdit;
    private EditText phoneEdit;
    private LinearLayout picContainer;
    private TextView qqText;
    /**
     * Local file paths of the picked pictures, in the same order as the filled slots in
     * picContainer; a slot's index is the index of its path here.
     */
    private List<String> picPaths;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
        phoneEdit = (EditText) findViewById(R.id.et_phone_num);
        picContainer = (LinearLayout) findViewById(R.id.ll_feedback_pics);
        qqText = (TextView) findViewById(R.id.tv_feedback_qq);

        // Starts with one empty slot so the user has something to tap to pick the first picture.
        picContainer.addView(createPicItem());
        // The activity is the click listener for the submit button and for every slot child;
        // onClick tells them apart by id and by child position.
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("提交反馈");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Another screen can pass a starting text under this extra to prefill the feedback box.
        if (getIntent().hasExtra("intent_pre_topic")) {
            feedbackEdit.setText(getIntent().getStringExtra("intent_pre_topic"));
        }
        // Capacity three matches the most slots the container ever holds.
        picPaths = new ArrayList<String>(3);
        // Html.fromHtml renders the font tag so the contact part of the hint shows in colour.
        qqText.setText(Html.fromHtml(
                "*您也可以直接联系示例客服<font color='#f87f40'>（QQ:123450000）</font>，备注意见反馈，更快解决疑问"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only results with request code 100 are treated as picked pictures; any other code, and
        // any result that is not RESULT_OK, is ignored.
        if (requestCode == 100) {
            if (null != data) {
                String uri = CameraPictureUtil.getImageFromGallery2(this, data);
                // A path already in the list is rejected with a toast, so the same picture cannot
                // fill two slots.
                if (!picPaths.contains(uri)) {
                    picPaths.add(uri);

                    int size = picPaths.size();

                    // The new picture goes into the slot at size - 1, which was the trailing empty
                    // slot before this call; for example, with one picture already, size becomes 2
                    // and slot 1 is filled.
                    ViewGroup layout = (ViewGroup) picContainer.getChildAt(size - 1);
                    ImageView imageView = (ImageView) layout.getChildAt(0);
                    View deleteView = layout.getChildAt(1);
                    deleteView.setVisibility(View.VISIBLE);
                    MyApplication.displayWithDefaults("file://" + uri, imageView);
                    // A new empty slot is appended only while fewer than three pictures exist, so
                    // after the third picture the container holds three filled slots and no add
                    // slot.
                    if (size < 3) {
                        picContainer.addView(createPicItem());
                    }
                } else {
                    showToastMessage("图片已存在");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            checkAndSubmit();
        } else {
            // Any other clicked view is a child of a slot, so its parent is the slot, and the
            // slot's position in the container is the picture index.
            ViewGroup layout = (ViewGroup) v.getParent();
            int index = picContainer.indexOfChild(layout);
            // Child 0 is the image and child 1 is the delete view, as set up in createPicItem.
            if (layout.indexOfChild(v) == 0) {
                previewPic(index);
            } else {
                deletePic(v, index);
            }
        }
    }

    private void previewPic(int i) {
        int size = picPaths.size();
        // An index at or past the number of pictures means the trailing add slot was tapped, so
        // the picker opens instead of the viewer.
        if (size <= 0 || i >= size || TextUtils.isEmpty(picPaths.get(i))) {
            openImagePicker();
            return;
        }

        // Every picture is handed to the viewer together with its ImageView, and the viewer opens
        // at the tapped index i.
        List<ImageViewerActivity.ImageSource> sources = new ArrayList<ImageViewerActivity.ImageSource>(size);
        for (int j = 0; j < size; j++) {
            String path = picPaths.get(j);
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            ViewGroup layout = (ViewGroup) picContainer.getChildAt(j);
            ImageView view = (ImageView) layout.getChildAt(0);

            sources.add(new ImageViewerActivity.ImageSource("file://" + path, view));
        }

        ImageViewerActivity.open(this, sources, i);
    }

    private void deletePic(final View v, final int i) {
        final int size = picPaths.size();
        // Taps on the add slot, or on any index without a picture, do nothing.
        if (size <= 0 || i >= size || TextUtils.isEmpty(picPaths.get(i))) {
            return;
        }

        // A one-item dialog confirms the deletion; nothing changes unless that item is chosen.
        new android.support.v7.app.AlertDialog.Builder(this).setItems(new String[] {"删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // i and size were captured when the dialog opened, so the removed path is the one
                // at the tapped slot's index at that moment.
                picPaths.remove(i);

                // When the container holds a single slot, that slot is reset to the add image with
                // its delete view hidden instead of being removed.
                if (picContainer.getChildCount() == 1) {
                    ImageView view = (ImageView) ((ViewGroup) v.getParent()).getChildAt(0);
                    view.setImageResource(R.drawable.img_add_img);
                    v.setVisibility(View.GONE);
                } else {
                    ViewGroup layout = (ViewGroup) v.getParent();
                    // Removing the slot shifts later slots down by one, which keeps them aligned
                    // with the shifted picPaths.
                    picContainer.removeView(layout);

                    // With three pictures there was no add slot, so one is appended; deleting from
                    // 3 leaves 2 pictures plus a new add slot. With fewer than three, the add slot
                    // already exists.
                    if (size == 3) {
                        picContainer.addView(createPicItem());
                    }
                }
            }
        }).create().show();
    }

    private View createPicItem() {
        // Inflating against picContainer without attaching gives the item the container's layout
        // params; the caller adds it.
        FrameLayout layout = (FrameLayout) getLayoutInflater().inflate(
                R.layout.layout_feedback_pic, picContainer, false);
        ImageView imageView = (ImageView) layout.getChildAt(0);
        imageView.setImageResource(R.drawable.img_add_img);
        // Both children of the slot send clicks to onClick, which uses the child position to
        // choose preview or delete.
        imageView.setOnClickListener(this);

        View deleteView = layout.getChildAt(1);
        deleteView.setOnClickListener(this);
        // A fresh slot is empty, so its delete view stays hidden until a picture is placed in it.
        deleteView.setVisibility(View.GONE);

        return layout;
    }

    private void openImagePicker() {
        CameraPictureUtil.pickImage(this);
    }

    private void checkAndSubmit() {
        String feedback = feedbackEdit.getText().toString();
        // The feedback text is required; the phone number is checked later in submitFeedback.
        if (TextUtils.isEmpty(feedback)) {
            showToastMessage("请输入反馈的内容");
            return;
        }

        boolean hasPic = false;
        for (String s : picPaths) {
            if (!TextUtils.isEmpty(s)) {
                hasPic = true;
                break;
            }
        }

        // Pictures force an upload first; submitFeedback then runs from SubmitHandler with the
        // returned paths.
        if (hasPic) {
            uploadPics();
        } else {
            submitFeedback("");
        }
        KeyboardUtils.hideKeyboard(this);
    }

    private void uploadPics() {
        try {
            DialogUtil.showProgress(this);
            // The whole picPaths list is uploaded, and the result is delivered to SubmitHandler as
            // a Message.
            FileUploadUtil.uploadMultipleFiles(picPaths, new SubmitHandler(this));
        } catch (Exception e) {
            // If starting the upload throws, the progress dialog opened just before is closed and
            // a retry toast is shown.
            DialogUtil.dismissProgress();
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * Holds the activity weakly so a late upload result does not keep a finished activity alive;
     * results that arrive after it is collected are dropped.
     */
    private static class SubmitHandler extends Handler {
        private WeakReference<FeedbackActivity> activityRef;

        public SubmitHandler(FeedbackActivity activity) {
            activityRef = new WeakReference<FeedbackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                // A null obj is taken as a failed upload and only shows a retry toast.
                if (msg.obj != null) {
                    // uploaded paths arrive newline-separated and are submitted comma-separated
                    String[] a = ((String) msg.obj).split("\n");
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "msg.obj = " + Arrays.toString(a));
                    }
                    StringBuilder sb = new StringBuilder();
                    if (a.length > 0) {
                        int i = 0;
                        // Appends every element but the last with a trailing comma; the loop
                        // leaves i at a.length - 1, so the last element is appended bare, turning
                        // "p1\np2\np3" into "p1,p2,p3".
                        for (i = 0; i < a.length - 1; i++) {
                            sb.append(a[i]).append(',');
                        }
                        sb.append(a[i]);
                        activityRef.get().submitFeedback(sb.toString());
                    } else {
                        activityRef.get().submitFeedback("");
                    }
                } else {
                    activityRef.get().showToast(R.string.toast_operation_fail_try_again);
                }
            }
        }
    }

    /**
     * imgPath is the comma-joined uploaded paths, or an empty string when no picture was chosen.
     */
    private void submitFeedback(String imgPath) {
        if (!NetworkUtils.isNetworkAvailable()) {
            showToast(R.string.toast_no_network);
            return;
        }

        String phoneNum = phoneEdit.getText().toString();
        // The phone number must pass PhoneInputActivity.isValidPhone before anything is sent.
        if (!PhoneInputActivity.isValidPhone(phoneNum)) {
            showToast(R.string.toast_invalide_phone_num);
            return;
        }

        DialogUtil.showProgress(this);
        FeedbackRequest request = new FeedbackRequest(imgPath, feedbackEdit.getText().toString(), phoneNum);
        // A timeout and a response are handled the same way: the dialog closes, a thank-you toast
        // shows and the screen finishes.
        request.setListener(new TimeoutListener<FeedbackResponse>(TAG) {

            @Override
            public void onTimeout() {
                DialogUtil.dismissProgress();
                showToastMessage("谢谢您的反馈");
                finish();
            }

            @Override
            public void onResponse(FeedbackResponse response) {
                DialogUtil.dismissProgress();
                showToastMessage("谢谢您的反馈");
                finish();
            }
        });
        unregisterEvent(request);
    }
}
