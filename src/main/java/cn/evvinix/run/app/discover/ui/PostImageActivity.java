/*
 * Lets the user compose a timeline post of text plus up to nine photos, then uploads the photos
 * and publishes the post. Photos come from the camera or from ImageChooseActivity through
 * onActivityResult into PhotoGridAdapter. The adapter holds the local paths and renders them in a
 * four-column grid with a trailing add cell. Publishing runs in a fixed order: the menu action
 * shows a progress dialog and calls uploadImages, and PhotoPathHandler receives the uploaded
 * paths. createPhotoItems then pairs those paths with grid image sizes, and publishTimeline sends
 * the request, posts a RefreshEvent and closes the page.
 */
package cn.evvinix.run.app.discover.ui;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.moments.presenter.RefreshEvent;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.PostTimeLinePhotosRequest;
import cn.evvinix.run.message.TimeLinePicInfoBean;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.SimpleTextWatcher;
import cn.evvinix.run.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PostImageActivity extends BaseActivity {

    private static final String TAG = "PostImageActivity";

    private EditText editContent;
    private TextView counterView;
    private TextView imageNotifier;
    private PhotoGridAdapter photoAdapter;
    private String cameraImagePath;

    /**
     * The second clause alone decides the result, so this returns true exactly when at least one
     * photo is picked. Typed text with no photos gives false, so the publish action shows the
     * empty-content toast and back exits without asking.
     */
    private boolean hasContent() {
        boolean hasText = editContent.getText().length() > 0;
        boolean hasPictures = photoAdapter.getPhotoCount() > 0;

        return (hasText && hasPictures) || hasPictures;
    }

    /**
     * 退出页面前先确认
     */
    private void confirmExit() {
        // The quit confirmation appears only when photos would be lost; its single action closes
        // the page, and dismissing it leaves the page open.
        if (hasContent()) {
            DialogUtil.showSingleActionDialog(this, getString(R.string.ask_quit_post_timeline),
                    getString(R.string.ok), new DialogUtil.OnActionClickListener() {
                        @Override
                        public void onActionClick(View view, int action) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * Hands every picked local path to FileUploadUtil, and the result arrives later on
     * PhotoPathHandler. If starting the upload throws, the progress dialog opened by the publish
     * action is closed here and a retry toast is shown.
     */
    private void uploadImages() {
        try {
            FileUploadUtil.uploadMultipleFiles(photoAdapter.getPhotoPaths(), new PhotoPathHandler(this));
        } catch (Exception ex) {
            DialogUtil.dismissProgress();
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * 显示选取图片源弹出项
     */
    private void showPickDialog() {
        DialogUtil.showListDialogFromArrayResource(this, "选取图片的方式", R.array.choose_pic, new DialogUtil.OnActionClickListener() {
            @Override
            public void onActionClick(View view, int action) {
                if (action == 0) {
                    // The path is kept in a field because onActivityResult adds this saved value
                    // for request code 101 and does not read the returned Intent for that code.
                    cameraImagePath = CameraPictureUtil.takePhoto(PostImageActivity.this);
                } else {
                    openImageChooser();
                }
            }
        });

        KeyboardUtils.hideKeyboard(PostImageActivity.this);
    }

    /**
     * 打开图片选择
     */
    private void openImageChooser() {
        Intent chooser = new Intent(PostImageActivity.this, ImageChooseActivity.class);
        // Passes the current photo count to the chooser under intent_picked_count; its result
        // returns under request code 100 and is handled in onActivityResult.
        chooser.putExtra("intent_picked_count", photoAdapter.getPhotoCount());
        startActivityForResult(chooser, 100);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_img;
    }

    /**
     * 将图片路径列表封装为图片对象列表
     *
     * @param paths 多张图片对应的路径
     * @return 图片对象列表
     */
    public List<TimeLinePicInfoBean> createPhotoItems(String[] paths) {
        // Returns null, not an empty list, when paths is null or empty. Entry i takes its width
        // and height from grid cell i, so the uploaded paths must be in the same order as the grid
        // photos. Both path fields get the same uploaded path, and the pixel sizes are narrowed to
        // short.
        List<TimeLinePicInfoBean> pictures = null;
        if (paths != null && paths.length > 0) {
            pictures = new ArrayList<>(paths.length);
            String path;
            int width;
            int height;
            for (int i = 0; i < paths.length; i++) {
                path = paths[i];
                width = photoAdapter.getItemWidth(i);
                height = photoAdapter.getItemHeight(i);
                pictures.add(new TimeLinePicInfoBean(
                        path, path,
                        (short) width, (short) height));
            }
        }

        return pictures;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        editContent = (EditText) findViewById(R.id.et_content);
        counterView = (TextView) findViewById(R.id.tv_counter);
        imageNotifier = (TextView) findViewById(R.id.tv_image_notifier);
        XGridView photoLayout = (XGridView) findViewById(R.id.photo_layout);

        // The counter starts at zero and is updated by the watcher below to the current text
        // length on every edit.
        counterView.setText(String.format(Locale.getDefault(), "%d/%d", 0, DiscoverFragment.MAX_COMMENT_LENGTH));
        editContent.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(AppConfig.screenWidth)
        });
        editContent.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    int length = s.length();
                    counterView.setText(String.format(Locale.getDefault(),
                            "%d/%d", length, DiscoverFragment.MAX_COMMENT_LENGTH));
                }
            }
        });
        // Four columns; getCount never exceeds nine cells, so the grid has at most three rows.
        photoLayout.setLayoutManager(new XGridView.GridLayoutManager(this, 4));
        photoAdapter = new PhotoGridAdapter();
        photoLayout.setDataSource(photoAdapter);

        // Shows how many more photos may be added; it starts at 9 because the adapter is empty,
        // and onActivityResult recomputes it after each addition.
        imageNotifier.setText(getString(R.string.limit_of_image_count, 9 - photoAdapter.getPhotoCount()));
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.post_timeline);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        titleBar.setMenuAction(R.menu.menu_publish, new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The progress dialog opened here is closed by whichever branch ends the flow: the
                // upload failure in uploadImages, the null-message branch of PhotoPathHandler, or
                // the publish response or timeout.
                if (hasContent()) {
                    //显示图片上传提示信息
                    KeyboardUtils.hideKeyboard(PostImageActivity.this);
                    DialogUtil.showProgressWithMessage(PostImageActivity.this,
                            getString(R.string.uploading_picture), true);

                    uploadImages();
                } else {
                    showToast(R.string.empty_content);
                }

                return true;
            }
        });
        ViewCompat.setElevation(titleBar, ViewUtil.dipToPxInt(this, 5));
    }

    @Override
    protected void initData() {

    }

    @Override
    public void finish() {
        // Hides the soft keyboard on every exit path, including the confirm dialog and the publish
        // response, before the activity closes.
        KeyboardUtils.hideKeyboard(this);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored. Code 101 adds the saved camera path, and code 100 appends
        // all paths from the chooser's result_selected_paths list; both refresh the
        // remaining-count notice.
        if (resultCode == RESULT_OK) {
            PhotoGridAdapter adapter = photoAdapter;
            if (requestCode == 101) {
                if (!TextUtils.isEmpty(cameraImagePath)) {
                    adapter.addPhoto(cameraImagePath);
                    imageNotifier.setText(getString(R.string.limit_of_image_count,
                            9 - adapter.getPhotoCount()));
                }
            } else if (requestCode == 100) {
                if (data != null) {
                    List<String> paths = data.getStringArrayListExtra(
                            "result_selected_paths");
                    adapter.addPhotos(paths);
                    imageNotifier.setText(getString(R.string.limit_of_image_count,
                            9 - adapter.getPhotoCount()));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Called by PhotoPathHandler once the upload finishes. The request carries the typed text and
     * the picture list, with the first two arguments fixed at 0L and 1. On a response,
     * RefreshEvent is posted on the default EventBus and the page closes. On a timeout, the page
     * stays open so the user can publish again.
     */
    public void publishTimeline(List<TimeLinePicInfoBean> picInfoList) {
        LogUtil2.debug(TAG, "postTimeLinePhoto");

        DialogUtil.showProgress(this);
        PostTimeLinePhotosRequest postTimeLinePhotosRequest = new PostTimeLinePhotosRequest(
                0L,
                (byte) 1,
                editContent.getText().toString(),
                picInfoList);
        postTimeLinePhotosRequest.setListener(new TimeoutListener<PagedTimelineResponse>(TAG) {
            @Override
            public void onTimeout() {
                DialogUtil.dismissProgress();
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(PagedTimelineResponse response) {
                DialogUtil.dismissProgress();
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[PagedTimelineResponse] = "
                            + response.toJson());
                }
                EventBus.getDefault().post(new RefreshEvent());

                finish();
            }
        });

        unregisterEvent(postTimeLinePhotosRequest);
    }

    /**
     * 上传多张图片的后续处理者
     */
    private static class PhotoPathHandler extends Handler {

        /**
         * Held weakly so a pending upload callback does not keep a closed activity in memory;
         * messages that arrive after the activity is collected are dropped.
         */
        private WeakReference<PostImageActivity> activityRef;

        public PhotoPathHandler(PostImageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                if (msg != null) {
                    // msg.obj is read as one String of uploaded paths separated by newlines. For
                    // example, "a.jpg\nb.jpg" gives two entries, which createPhotoItems matches by
                    // index to grid cells 0 and 1.
                    String[] paths = ((String) msg.obj).split("\n");
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "msg.obj = " + Arrays.toString(paths));
                    }
                    PostImageActivity activity = activityRef.get();
                    activity.publishTimeline(activity.createPhotoItems(paths));
                } else {
                    // A null message counts as an upload failure: the progress dialog is closed
                    // and a retry toast is shown.
                    DialogUtil.dismissProgress();
                    activityRef.get().showToast(R.string.toast_operation_fail_try_again);
                }
            }
        }
    }


    /**
     * 图片网格适配器
     */
    private class PhotoGridAdapter extends XGridView.GridDataSource {

        /**
         * 存放要发布的图片路径
         */
        private List<String> photoPaths = new ArrayList<>();

        /**
         * 是否是添加按钮
         */
        private boolean isAddButton(int position) {
            // The add cell sits just after the last photo and exists only while fewer than nine
            // photos are picked. With 3 photos, position 3 is the add cell; with 9 photos, no
            // position is.
            int pictureCount = photoPaths.size();
            return pictureCount < 9 && position == pictureCount;
        }

        /**
         * 查看图片
         *
         * @param pos 位置
         */
        private void previewImage(int pos) {
            List<ImageViewerActivity.ImageSource> imgSources
                    = new ArrayList<>();

            // Grid child i is taken to show photo i, since photos fill positions 0 to count-1 and
            // the add cell comes last. Each ImageSource pairs the file URI with that view.
            XGridView view = getGridView();
            ImageView iv;
            for (int i = 0; i < getPhotoCount(); i++) {
                iv = (ImageView) view.getChildAt(i);
                imgSources.add(new ImageViewerActivity.ImageSource(
                        "file://" + photoPaths.get(i), iv));
            }
            ImageViewerActivity.open(PostImageActivity.this, imgSources, pos);
        }

        @Override
        public int getCount() {
            // One extra cell for the add button until nine photos exist: 0 photos give 1 cell, 8
            // give 9, and 9 give 9.
            int count = photoPaths.size();
            if (count < 9) {
                return count + 1;
            }

            return 9;
        }

        @Override
        public void bindView(final View view, int position) {
            if (isAddButton(position)) {
                ((ImageView) view).setImageResource(R.drawable.img_add_img);
            } else {
                // Photo cells load the local file through the app's default image loader; position
                // is below the photo count here because the add cell is handled above.
                MyApplication.displayDefault("file:///" + photoPaths.get(position), (ImageView) view);
            }
        }

        public void addPhoto(String path) {
            photoPaths.add(path);
            notifyDataSetChanged();
        }

        public void addPhotos(List<String> paths) {
            photoPaths.addAll(paths);
            notifyDataSetChanged();
        }

        @Override
        public boolean isItemClickable(int position) {
            return true;
        }

        /**
         * 获取照片数量
         * @return 照片数量
         */
        public int getPhotoCount() {
            // Capped at nine, so the remaining-count notice never goes below zero even if the list
            // holds more than nine paths.
            int count = photoPaths.size();
            return count < 9 ? count : 9;
        }

        /**
         * 获取网格内项目的宽度
         *
         * @param position 位置
         * @return 项目宽度（单位px）
         */
        public int getItemWidth(int position) {
            // Reads the intrinsic size of the drawable currently set in that grid cell, so the
            // value reflects what the image loader displayed. Positions at or past getCount give
            // 0.
            return position < getCount() ?
                    ((ImageView) getChild(position)).getDrawable().getIntrinsicWidth() :
                    0;
        }

        public int getItemHeight(int position) {
            return position < getCount() ?
                    ((ImageView) getChild(position)).getDrawable().getIntrinsicHeight() :
                    0;
        }

        /**
         * 获取要发布的照片本地路径
         *
         * @return 照片本地路径
         */
        public List<String> getPhotoPaths() {
            // Returns the live list rather than a copy, so the uploader works on the same list the
            // grid shows.
            return photoPaths;
        }

        @Override
        public boolean onItemLongClick2(View view, final int position) {
            boolean handled = false;
            if (!isAddButton(position)) {
                DialogUtil.showSingleActionDialog(PostImageActivity.this, "移除当前图片?",
                        "移除", new DialogUtil.OnActionClickListener() {
                            @Override
                            public void onActionClick(View view, int action) {
                                photoPaths.remove(position);
                                notifyDataSetChanged();
                            }
                        });

                handled = true;
            }

            return handled;
        }

        @Override
        public void onClick(View view, int position) {
            // Tapping the add cell opens the source picker; tapping a photo opens the full-screen
            // viewer starting at that photo.
            if (isAddButton(position)) {
                showPickDialog();
            } else {
                previewImage(position);
            }

        }
    }
}
