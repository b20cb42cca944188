/*
 * Lists the device's photo folders for picking images. On each resume, if external storage is
 * mounted, a background FolderScanTask queries MediaStore for JPEG and PNG rows and lists each
 * distinct parent folder on disk. It builds one entry per folder, plus a leading entry with a null
 * keyword that covers every image found, and hands the combined file list to ImageChooseActivity
 * through setSelectedFiles. Back on the main thread the entries fill the adapter and the loading
 * view is removed. A row click, or the arrival of the leading entry, reports the folder path (null
 * for all images) to the OnFolderSelectListener.
 */
package cn.evvinix.run.app.discover.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.discover.adapter.ImageFolderAdapter;
import cn.evvinix.run.app.discover.model.DiscoverItemInfo;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选图文件夹列表
 */
public class ImageFolderFragment extends BaseFragment {
  private static final String TAG = ImageFolderFragment.class.getSimpleName();
  private FolderScanTask loadTask;
  private ImageFolderAdapter folderAdapter;
  /**
   * Set only by newInstance; it receives a folder path, or null for the all-images entry.
   */
  private OnFolderSelectListener folderSelectListener;

  public static ImageFolderFragment newInstance(OnFolderSelectListener listener) {
    assert listener != null;
    ImageFolderFragment f = new ImageFolderFragment();
    f.folderSelectListener = listener;
    return f;
  }

  public interface OnFolderSelectListener extends Serializable {
    void onFolderSelected(String folderPath);
  }

  /**
   * Runs on the main thread from onPostExecute with a non-empty list, and uses getView() to find
   * the loading view. When the first entry is the all-images one, the listener is told null at
   * once, so that choice is made without a tap.
   */
  private void onFoldersLoaded(List<DiscoverItemInfo> folders) {
    folderAdapter.setFolders(folders);
    View loadingView = getView().findViewById(R.id.loading_view);
    ViewUtil.removeFromParent(loadingView);
    if (this.hasAllImagesEntry(folders)) {
      folderSelectListener.onFolderSelected(null);
    }
  }

  /**
   * Runs on the worker thread and returns null if the query gives no cursor. Otherwise it returns
   * the folder entries, newest cover first, with the all-images entry at index 0 when any image
   * was found. Folders come from MediaStore rows, but the images and counts come from listing each
   * folder on disk.
   */
  private static List<DiscoverItemInfo> scanImageFolders(ImageChooseActivity act) {
    DiscoverItemInfo itemInfo;
    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    ContentResolver cr = MyApplication.getInstance().getContentResolver();
    Cursor cursor = cr.query(mImageUri, null,
        MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=?",
        new String[]{"image/jpeg", "image/png"},
        MediaStore.Images.Media.DATE_MODIFIED);

    if (cursor == null) {
      return null;
    }

    List<File> selectedImages = new ArrayList<File>();
    // Folder paths already handled, so each folder is listed once however many cursor rows point
    // into it.
    Set<String> set = new HashSet<String>(0);
    List<DiscoverItemInfo> folders = new ArrayList<DiscoverItemInfo>(cursor.getCount());
    File lastModifiedFile = null;
    while (cursor.moveToNext()) {
      String path = cursor.getString(cursor
          .getColumnIndex(MediaStore.Images.Media.DATA));
      File imgFile = new File(path);
      File folderFile = imgFile.getParentFile();

      // A path with no parent directory has no folder to group under.
      if (folderFile == null)
        continue;

      String folderPath = folderFile.getAbsolutePath();
      if (!set.contains(folderPath)) {
        set.add(folderPath);
        // 一个文件夹只显示最新一张照片
        File[] imgs = folderFile.listFiles(new FileFilter() {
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

        // A folder where no file passes the filter gets no entry, and because its path is already
        // in the set it is not tried again.
        if (FormatUtils.isEmptyArray(imgs))
          continue;

        // The newest file becomes the cover, and the strict < means a tie keeps the earlier file;
        // for times 5, 9, 9 the file at index 1 wins. Every listed file also joins the all-images
        // list.
        int firstIndex = 0;
        File coverImg = imgs[firstIndex];
        for (int i = 0; i < imgs.length; ++i) {
          if (coverImg.lastModified() < imgs[i].lastModified())
            coverImg = imgs[i];
          selectedImages.add(imgs[i]);
        }

        // Tracks the newest cover across all folders, which is the newest image overall and
        // becomes the all-images cover.
        if (lastModifiedFile == null || lastModifiedFile.lastModified() < coverImg.lastModified())
          lastModifiedFile = coverImg;

        itemInfo = new DiscoverItemInfo();
        itemInfo.setKeyword(folderPath);
        itemInfo.setCount(imgs.length);
        itemInfo.setLabel(coverImg.getAbsolutePath());
        itemInfo.setTime(coverImg.lastModified());
        folders.add(itemInfo);
      }
    }
    cursor.close();
    // Sorts newest first: for times 100 and 200 the difference is -100, so compare returns 1 and
    // the 200 entry goes ahead. Returning a sign instead of the long difference keeps the result
    // within int.
    Collections.sort(folders, new Comparator() {
      @Override
      public int compare(Object itemInfo1, Object itemInfo2) {
        return compareByTime((DiscoverItemInfo) itemInfo1, (DiscoverItemInfo) itemInfo2);
      }

      private int compareByTime(DiscoverItemInfo itemInfo1, DiscoverItemInfo itemInfo2) {
        long diff = itemInfo1.getTime() - itemInfo2.getTime();
        return diff == 0 ? 0 : (diff < 0 ? 1 : -1);
      }
    });

    // The all-images entry is inserted after the sort, so it stays at index 0 whatever its time,
    // which is never set. Its null keyword is what hasAllImagesEntry checks and what the click
    // handler passes on.
    int allImageCount = selectedImages.size();
    if (allImageCount > 0 && lastModifiedFile != null) {
      itemInfo = new DiscoverItemInfo();
      itemInfo.setKeyword(null);
      itemInfo.setCount(allImageCount);
      itemInfo.setLabel(lastModifiedFile.getAbsolutePath());
      folders.add(0, itemInfo);

      // Same newest-first order, so the all-images grid starts with the latest photo.
      Collections.sort(selectedImages, new Comparator() {

        @Override
        public int compare(Object file1, Object file2) {
          return compareByLastModified((File) file1, (File) file2);
        }

        private int compareByLastModified(File file1, File file2) {
          long diff = file1.lastModified() - file2.lastModified();
          return diff == 0 ? 0 : (diff < 0 ? 1 : -1);
        }
      });
      act.setSelectedFiles(selectedImages);
    }
    return folders;
  }

  /**
   * True only when the list is non-empty and begins with the null-keyword all-images entry.
   */
  private boolean hasAllImagesEntry(List<DiscoverItemInfo> folders) {
    return !FormatUtils.isEmptyList(folders) && folders.get(0).getKeyword() == null;
  }

  /**
   * Called from every onResume2, so each return to the fragment starts a new scan. With no mounted
   * storage only a toast is shown and the list is left as it was.
   */
  private void loadFolders() {
    if (!LocalFileUtil.isExternalStorageMounted()) {
      showToast(R.string.sd_nonecard);
    } else {
      loadTask = new FolderScanTask(this);
      loadTask.execute();
    }
  }

  @Override
  protected void initViews(View rootView, Bundle savedInstanceState) {
    ListView folderList = (ListView) rootView.findViewById(R.id.lv_image_folders);
    folderAdapter = new ImageFolderAdapter();
    folderList.setAdapter(folderAdapter);
    folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        // The keyword is the folder path, or null for the all-images row.
        DiscoverItemInfo folder = (DiscoverItemInfo) folderAdapter.getItem(position);
        folderSelectListener.onFolderSelected(folder.getKeyword());
      }

    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_image_folders;
  }

  @Override
  protected void onStart2() {
    // Back ends the whole picker as cancelled rather than leaving only this fragment.
    titleBar.setLeftViewAsBack(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
      }
    });
    titleBar.setTitle(getString(R.string.select_albums));
    ViewCompat.setElevation(titleBar, ViewUtil.dipToPx(getContext(), 5.0F));
  }

  @Override
  protected void onResume2() {
    loadFolders();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling stops a scan that is still running, and AsyncTask then calls onCancelled instead
    // of onPostExecute, so no result reaches the destroyed fragment.
    if (loadTask != null)
      loadTask.cancel(true);
  }

  /**
   * Static, and it holds the fragment only through a WeakReference, so a pending scan does not
   * keep the fragment reachable.
   */
  private static class FolderScanTask extends AsyncTask<Void, Void, List<DiscoverItemInfo>> {

    private WeakReference<ImageFolderFragment> hostRef;

    private FolderScanTask(ImageFolderFragment hostFragment) {
      hostRef = new WeakReference<ImageFolderFragment>(hostFragment);
    }

    @Override
    protected List<DiscoverItemInfo> doInBackground(Void... arg0) {
      // The fragment's activity is cast to ImageChooseActivity because the scan stores the
      // combined file list on it.
      ImageChooseActivity act = (ImageChooseActivity) hostRef.get().getActivity();
      return scanImageFolders(act);
    }

    @Override
    protected void onCancelled(List<DiscoverItemInfo> folders) {
      // AsyncTask's default onCancelled(result) calls onCancelled(), so this path logs twice.
      super.onCancelled(folders);
      LogUtil2.debug(TAG, "onCancelled with result.");
    }

    @Override
    protected void onPostExecute(List<DiscoverItemInfo> folders) {
      super.onPostExecute(folders);
      // A null or empty result is only logged: the loading view stays in place and the listener is
      // not called. Delivery is also skipped once the fragment has been collected.
      if (folders != null && folders.size() > 0) {
        if (hostRef.get() != null) {
          LogUtil2.debug(TAG, "图片文件夹个数: " + folders.size());
          hostRef.get().onFoldersLoaded(folders);
        }
      } else {
        LogUtil2.debug(TAG, "图片文件夹未找到");
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      LogUtil2.debug(TAG, "onCancelled");
    }

  }
}
