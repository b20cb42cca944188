/*
 * Shows a grid of images to pick from: one folder's images, or, when the folder path is null, the
 * combined list that ImageChooseActivity already holds. The folder path and the count of images
 * picked earlier arrive as fragment arguments and are read on each resume, which also creates the
 * adapter. Done returns the selected paths with RESULT_OK, and the cancel menu ends with
 * RESULT_CANCELED. Back hands control to OnSelectBackListener instead.
 */
package cn.evvinix.run.app.discover.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.discover.adapter.ImageSelectAdapter;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.ViewUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageSelectFragment extends BaseFragment implements ImageSelectAdapter.SelectionListener {

  private GridView gridView;
  private TextView selectedCountView;
  private ImageSelectAdapter adapter;
  /**
   * Images picked before this screen, read from the arguments and added to the adapter's selection
   * count wherever the total is shown.
   */
  private int pickedCount;
  private OnSelectBackListener listener;

  /**
   * A null imageFolderPath selects the all-images list, and an empty one makes the screen show a
   * notice and close.
   */
  public static ImageSelectFragment newInstance(String imageFolderPath, int selectedCount, OnSelectBackListener listener) {
    Bundle args = new Bundle();
    args.putString("args_folder_path", imageFolderPath);
    args.putInt("args_picked_count", selectedCount);
    ImageSelectFragment f = new ImageSelectFragment();
    f.listener = listener;
    f.setArguments(args);
    return f;
  }

  public interface OnSelectBackListener {
    void onBack();
  }

  /**
   * Keeps files whose path ends in .jpg, .png or .jpeg and that BitmapUtil.isImageFile accepts,
   * the same test the folder scan uses. It then sorts newest first: for times 300 and 100 the
   * difference is 200, so compare returns -1 and the 300 file comes first.
   */
  private void loadFolderImages(String folderPath) {
    File dir = new File(folderPath);
    File[] files = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (!pathname.exists())
          return false;

        String path = pathname.getAbsolutePath();
        if ((path.endsWith(".jpg") || path.endsWith(".png") || path
            .endsWith(".jpeg")) && BitmapUtil.isImageFile(path)) {
          return true;
        }
        return false;
      }
    });

    Arrays.sort(files, new Comparator() {

      @Override
      public int compare(Object file1, Object file2) {
        return compareByLastModified((File) file1, (File) file2);
      }

      private int compareByLastModified(File file1, File file2) {
        long diff = file1.lastModified() - file2.lastModified();
        return diff == 0 ? 0 : (diff < 0 ? 1 : -1);
      }
    });
    adapter.addFiles(files);
  }

  @Override
  protected void initViews(View rootView, Bundle savedInstanceState) {
    gridView = (GridView) rootView.findViewById(R.id.image_grid);
    selectedCountView = (TextView) rootView.findViewById(R.id.tv_image_selected);
    TextView tvDone = (TextView) rootView.findViewById(R.id.btn_complete);
    tvDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent data = new Intent();
        // The caller receives the adapter's selected paths under the result_selected_paths key.
        data.putStringArrayListExtra("result_selected_paths", adapter.getSelectedPaths());

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
      }
    });

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String imgUrl = "file://" + adapter.getFile(position).getAbsolutePath();
        ImageView imageView = adapter.thumbOf(view);

        ImageViewerActivity.open(getActivity(),
            imageView,
            imgUrl);
      }
    });

    // 顶部为标题栏预留空白
    gridView.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {

          @Override
          public boolean onPreDraw() {
            // Removed on the first call so the padding is set only once, after the title bar has
            // been measured; returning true lets that frame draw.
            gridView.getViewTreeObserver().removeOnPreDrawListener(this);
            gridView.setPadding(0, titleBar.getMeasuredHeight(), 0, 0);

            return true;
          }
        });
  }

  @Override
  public void onSelectionChanged(ImageSelectAdapter adapter) {
    // The total adds the earlier picks: 2 chosen here with pickedCount 3 shows 5.
    selectedCountView.setText(getString(R.string.photo_selected, this.adapter
        .getSelectedCount() + pickedCount));
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_image_select;
  }

  @Override
  protected void onStart2() {
    // Back defers to the listener instead of finishing, while the cancel menu ends the whole
    // activity.
    titleBar.setLeftViewAsBack(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onBack();
      }
    });
    titleBar.setTitle(R.string.select_photos);
    titleBar.setMenuAction(R.menu.menu_cancel, new Toolbar.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
        return true;
      }
    });
    titleBar.setBackgroundResource(R.color.Cb_73);
    ViewCompat.setElevation(titleBar, ViewUtil.dipToPx(getContext(), 5.0F));
  }

  @Override
  protected void onResume2() {
    Bundle args = getArguments();
    String folderPath = args.getString("args_folder_path");
    // Read before the branches, so the count is current for the selection callback and the header
    // text.
    pickedCount = args.getInt("args_picked_count");
    if (folderPath == null) {
      // The null path comes from the all-images row, and its files were stored on the activity by
      // the folder scan.
      List<File> selectedImages = ((ImageChooseActivity) getActivity()).getSelectedFiles();
      selectedCountView.setText(getString(R.string.photo_selected, pickedCount));
      adapter = new ImageSelectAdapter(this);
      gridView.setAdapter(adapter);
      adapter.setExtraCount(pickedCount);
      adapter.addFiles(selectedImages);
    } else if ("".equals(folderPath)) {
      // folder no longer exists
      showToast(R.string.image_folder_not_exist);
      // Waits one second so the toast can be seen before the activity closes.
      gridView.postDelayed(new Runnable() {

        @Override
        public void run() {
          getActivity().setResult(Activity.RESULT_CANCELED);
          getActivity().finish();
        }
      }, 1000L);
    } else {
      selectedCountView.setText(getString(R.string.photo_selected, pickedCount));
      adapter = new ImageSelectAdapter(this);
      gridView.setAdapter(adapter);
      adapter.setExtraCount(pickedCount);
      loadFolderImages(folderPath);
    }
  }

  @Override
  public void onClick(View v) {
  }
}
