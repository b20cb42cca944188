/*
 * Shows local image files in a grid, each with a selection toggle, and tracks which paths are
 * selected. Files accumulate through addFiles. getView binds each row's SelectorHolder to a file
 * path and marks it selected if that path is in selectedPaths. The adapter is the click listener
 * for every selector icon: onClick toggles the path, enforces a limit of nine images that also
 * counts extraCount, and reports back through SelectionListener. getSelectedPaths gives callers a
 * copy of the selection.
 */
package cn.evvinix.run.app.discover.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片选择显示数据适配器
 */
public class ImageSelectAdapter extends BaseAdapter implements View.OnClickListener {
    private List<File> files;
    /**
     * Resets recycled thumbnails before loading, fades them in over 800 ms, and keeps decoded
     * bitmaps in memory but not on disk.
     */
    private final DisplayImageOptions displayOptions;
    private List<String> selectedPaths;
    /**
     * The number of images already chosen elsewhere, counted against the limit of nine in onClick.
     */
    private int extraCount;
    private final SelectionListener listener;

    public ImageSelectAdapter(SelectionListener listener) {
        this.listener = listener;
        selectedPaths = new ArrayList<String>();
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(800, false, true, false))
                .cacheInMemory(true).cacheOnDisk(false).build();
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    /**
     * Valid only for views created by getView, whose tag is a SelectorHolder.
     */
    public ImageView thumbOf(View view) {
        return ((SelectorHolder) view.getTag()).thumb;
    }

    public File getFile(int position) {
        return files.get(position);
    }

    public void addFiles(List<File> fileList) {
        if (files == null) {
            // The list is created on the first add. Later calls append to it, so files are never
            // replaced or removed.
            files = new ArrayList<File>(0);
        }
        files.addAll(fileList);
        notifyDataSetChanged();
    }

    public void addFiles(File[] fileArray) {
        if (files == null) {
            files = new ArrayList<File>(0);
        }
        Collections.addAll(files, fileArray);
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        // Returns a new list, so callers can change it without touching the adapter's selection.
        ArrayList<String> list = new ArrayList<String>(selectedPaths.size());
        for (String path : selectedPaths) {
            list.add(path);
        }
        return list;
    }

    public void setExtraCount(int count) {
        extraCount = count;
    }

    @Override
    public int getCount() {
        return FormatUtils.sizeOrZero(files);
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectorHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_image_select, parent, false);
            holder = new SelectorHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SelectorHolder) convertView.getTag();
        }
        holder.bind(files.get(position).getAbsolutePath());
        return convertView;
    }

    private class SelectorHolder {
        private final ImageView thumb;
        private final ImageView selector;
        private String path;

        public SelectorHolder(View view) {
            thumb = (ImageView) view.findViewById(R.id.iv_photo);
            selector = (ImageView) view.findViewById(R.id.iv_selector);
            // One listener serves every row. onClick finds the holder again through the selector's
            // tag.
            selector.setOnClickListener(ImageSelectAdapter.this);
        }

        public void bind(String path) {
            this.path = path;
            String filePath = "file://" + path;
            // Thumbnails are decoded at a fixed 100 x 100 size.
            MyApplication.displayFixedSize(filePath, thumb, 100, 100, displayOptions);
            // Selection is keyed by absolute path, so a recycled row shows the state of the file
            // it now holds.
            setSelected(selectedPaths.contains(path));
            selector.setTag(this);
        }

        void setSelected(boolean flag) {
            // Image level 1 draws the selected state and level 0 the unselected state.
            selector.setImageLevel(flag ? 1 : 0);
        }
    }

    @Override
    public void onClick(View view) {
        SelectorHolder holder = (SelectorHolder) view.getTag();
        String path = holder.path;
        // Removing is always allowed, but adding needs selected plus extraCount to stay below 9.
        // With extraCount 3, five selected still allow a sixth (5 + 3 = 8), but a seventh is
        // refused (6 + 3 = 9). The listener is told even when an add was refused.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            holder.setSelected(false);
        } else if (getSelectedCount() + extraCount < 9) {
            selectedPaths.add(path);
            holder.setSelected(true);
        }
        listener.onSelectionChanged(this);
    }

    public interface SelectionListener {
        void onSelectionChanged(ImageSelectAdapter adapter);
    }
}
