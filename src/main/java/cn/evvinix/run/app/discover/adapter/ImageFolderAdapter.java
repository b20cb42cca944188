/*
 * Lists image folders, one row per DiscoverItemInfo, with a thumbnail, a name and an image count.
 * setFolders replaces the list and refreshes the view. getView recycles rows through FolderHolder,
 * whose bind fills the three views. All thumbnails share one DisplayImageOptions instance.
 */
package cn.evvinix.run.app.discover.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.discover.model.DiscoverItemInfo;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

public class ImageFolderAdapter extends BaseAdapter {
    private List<DiscoverItemInfo> folders;
    /**
     * Resets the view before each load so a recycled row never shows an old thumbnail. Images fade
     * in over 800 ms, with FadeInBitmapDisplayer's flags limiting the animation to loads from
     * disk. Decoded bitmaps are cached in memory only.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(800, false, true, false))
            .cacheInMemory(true).cacheOnDisk(false).build();

    public void setFolders(List<DiscoverItemInfo> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list is null until the first setFolders call, and null counts as empty.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderHolder holder;
        if (convertView == null) {
            convertView = ViewUtil.inflateLayout(parent, R.layout.adapter_image_folder);
            holder = new FolderHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FolderHolder) convertView.getTag();
        }
        holder.bind(folders.get(position));
        return convertView;
    }

    private class FolderHolder {
        private final ImageView thumb;
        private final TextView nameView;
        private final TextView countView;

        public FolderHolder(View view) {
            thumb = (ImageView) view.findViewById(R.id.iv_thumb);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            countView = (TextView) view.findViewById(R.id.tv_count);
        }

        public void bind(DiscoverItemInfo info) {
            String hash = info.getKeywordHash();
            // A null keyword hash marks the all-images entry, which gets a fixed label instead of
            // a name.
            nameView.setText(hash == null ? "所有图片" : hash);
            countView.setText(countView.getContext().getString(R.string.image_amount, Integer.valueOf(info.getCount())));
            String filePath = "file://" + info.getLabel();
            MyApplication.displayScaled(filePath, thumb, 1f, displayOptions);
        }
    }
}
