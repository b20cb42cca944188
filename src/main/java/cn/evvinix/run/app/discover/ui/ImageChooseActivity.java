/*
 * Lets the user pick images in two steps. initData places a folder grid fragment in the container.
 * Choosing a folder adds an image-select fragment on top of it and hides the grid. A non-null
 * previewFragment marks that the second step is showing, and back then closes it instead of
 * leaving. The list of selected files is kept here through setSelectedFiles and getSelectedFiles.
 */
package cn.evvinix.run.app.discover.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.util.List;

public class ImageChooseActivity extends BaseActivity {

    private static final String TAG = ImageChooseActivity.class.getSimpleName();
    private ImageFolderFragment gridFragment;
    private ImageSelectFragment previewFragment;

    private List<File> selectedFiles;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_choose;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    public void setSelectedFiles(List<File> files){
        selectedFiles = files;
    }

    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void initData() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The handler is an inner class, so folder selection can reach this activity's fragment
        // manager, intent and fields.
        gridFragment = ImageFolderFragment.newInstance(new PickedImageHandler());
        transaction.replace(R.id.fragment_container, gridFragment);
        transaction.commit();
    }

    public List<File> getSelectedFiles(){
        return selectedFiles;
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the image list to the folder grid; only when no preview is open
        // does it leave the activity.
        if (previewFragment != null){
            closePreview();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    private class PickedImageHandler implements ImageFolderFragment.OnFolderSelectListener{

        @Override
        public void onFolderSelected(String folder) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The count of images already picked comes from the caller's "intent_picked_count"
            // extra, defaults to 0, and is handed to the select fragment.
            int pickedCount = getIntent().getIntExtra("intent_picked_count",0);
            if (LogUtil2.isDebugEnabled()){
                LogUtil2.debug(TAG, "image picked count = "+pickedCount);
            }
            // The fragment's own back callback and the back key both end in closePreview, so the
            // two paths leave the same state.
            previewFragment = ImageSelectFragment.newInstance(folder, pickedCount,new ImageSelectFragment.OnSelectBackListener(){
                @Override
                public void onBack() {
                    closePreview();
                }
            });
            // Show the image preview on top of the hidden folder grid
            transaction.setTransition(4097);
            transaction.add(R.id.fragment_container,previewFragment);
            transaction.show(previewFragment);
            // The grid is hidden rather than removed, so closePreview can show it again exactly as
            // it was.
            transaction.hide(gridFragment);

            transaction.commit();
        }
    }

    /**
     * Expects a preview to be present. Clearing previewFragment after the commit makes the next
     * back press finish the activity.
     */
    private void closePreview(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Remove the preview and show the folder grid again
        transaction.setTransition(4097);
        transaction.remove(previewFragment);
        transaction.show(gridFragment);
        transaction.commit();
        previewFragment = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Universal Image Loader's memory cache once the screen is destroyed, releasing
        // bitmaps it still holds in memory.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
    }
}
