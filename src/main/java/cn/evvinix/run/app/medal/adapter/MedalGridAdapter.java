/*
 * Backs a grid of medals and handles taps on its cells. Each cell shows the medal image and shows
 * a marker when the medal is highlighted. For the image URL it uses getImageUrl when the medal is
 * obtained and getDescription otherwise. A tap opens MedalGalleryActivity on the whole list at
 * that position, posts a MedalTimestamp event for highlighted medals and reports an analytics
 * event. The list is held by reference and handed back to callers through getMedals.
 */
package cn.evvinix.run.app.medal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.medal.event.MedalTimestamp;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.medal.ui.MedalGalleryActivity;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class MedalGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private List<MedalItem> medals = new ArrayList<>();

    private static class ViewHolder {
        ImageView icon;
        ImageView newMark;
    }


    /**
     * A null list keeps the empty default, so getCount returns 0 and no cell is drawn.
     */
    public MedalGridAdapter(Context ctx, List<MedalItem> medals) {
        if (medals != null)
            this.medals = medals;
        this.context = ctx;
    }

    /**
     * No bounds check is made here; positions outside 0..size-1 throw from List.get.
     */
    public MedalItem getMedal(int position) {
        return medals.get(position);
    }

    public List<MedalItem> getMedals(){
        return medals;
    }

    @Override
    public int getCount() {
        return medals.size();
    }

    @Override
    public Object getItem(int position) {
        return getMedal(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the medal, so two medals with the same medal id share an item id.
        return getMedal(position).getMedalId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A view is inflated only when no recycled view is offered. A recycled view already
        // carries its ViewHolder as tag, which spares the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_medal, null);

            holder.icon = (ImageView) convertView.findViewById(R.id.iv_medal);
            holder.newMark = (ImageView) convertView.findViewById(R.id.iv_new_medal_mark);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MedalItem medalItem = getMedal(position);

        LogUtil2.debug("MedalGridAdapter", " name = " + medalItem.getTime()
                + " type = " + medalItem.getType() + " isNewlyOnline " + medalItem.isHighlighted()
                + " priority = " + medalItem.getProgress()
                + " url bright= " + medalItem.getImageUrl()
                + "url gray = " + medalItem.getDescription());

        if (medalItem.isHighlighted()) {
            holder.newMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space the marker takes.
            holder.newMark.setVisibility(View.INVISIBLE);
        }

        if (medalItem.isObtained()) {
            MyApplication.displayImage(medalItem.getImageUrl(), holder.icon, MyApplication.getNoPlaceholderOptions());
        } else {
            // For unobtained medals the description field serves as the image URL, matching the
            // "url gray" label in the log above.
            MyApplication.displayImage(medalItem.getDescription(), holder.icon, MyApplication.getNoPlaceholderOptions());
        }

        LogUtil2.debug("MedalGridAdapter", "isObtained = " + medalItem.isObtained() + " priority = " + medalItem.getProgress());

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes medals directly, so it must be the adapter position of a cell in this
        // grid.
        MedalGalleryActivity.start(context, medals, position);
        MedalItem medal = medals.get(position);
        // Only highlighted medals post the event, which carries the medal id and type.
        if(medal.isHighlighted()){
            EventBus.getDefault().post(new MedalTimestamp(medal.getMedalId(), medal.getType()));
        }
        AnalyticsReporter.reportShortOp316();
    }

}
