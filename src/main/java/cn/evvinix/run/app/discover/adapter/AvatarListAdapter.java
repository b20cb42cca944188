/*
 * Shows a row of avatars for a list of LiveMessageBean entries, each with an emotion tag, and
 * opens a user page when one is tapped. The adapter is also the item-click listener, so getView
 * and onItemClick both read the same list through getUser. Rows are recycled by storing an
 * AvatarHolder as the view's tag.
 */
package cn.evvinix.run.app.discover.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.LiveResourceManager;

import java.util.List;

public class AvatarListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<LiveMessageBean> users;
    private BaseActivity activity;

    public AvatarListAdapter(BaseActivity activity, List<LiveMessageBean> list) {
        this.activity = activity;
        if (list != null) users = list;
    }

    public LiveMessageBean getUser(int position) {
        return users.get(position);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the message's liveMsgID rather than the position.
        return users.get(position).liveMsgID;
    }

    private class AvatarHolder {
        RoundedImageView avatar;
        ImageView tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AvatarHolder holder;
        if (convertView == null) {
            holder = new AvatarHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_avatar_with_tag, parent, false);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tag = (ImageView) convertView.findViewById(R.id.iv_tag);
            // This tag is what lets the else branch reuse the holder of a recycled row.
            convertView.setTag(holder);
        } else {
            holder = (AvatarHolder) convertView.getTag();
        }
        LiveMessageBean user = getUser(position);
        MyApplication.displayAvatar(user.senderIconUrl, holder.avatar);

        int index = 1;
        try {
            // content holds the emotion index as text. For example, "3" shows emotion 3, while
            // non-numeric or null content keeps the default of 1.
            index = Integer.valueOf(user.content);
        } catch (NumberFormatException ignored) {

        }
        LiveResourceManager.showEmotionIcon(holder.tag, index);

        // Applied on every bind, so a recycled tag view always ends with no background and
        // FIT_CENTER scaling.
        holder.tag.setBackgroundResource(0);
        holder.tag.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LiveMessageBean msg = getUser(position);
        // A sender id of 0, or one equal to MyApplication.getSyncedAtUnused(), opens
        // UserTimelineActivity with the "uid" extra. Any other id opens ProfileActivity with the
        // "intent_uid" extra.
        if (msg.senderUserid == 0 || msg.senderUserid == MyApplication.getSyncedAtUnused()) {
            Intent intent = new Intent(activity, UserTimelineActivity.class);
            intent.putExtra("uid", msg.senderUserid);
            activity.startActivity(intent);

        } else {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("intent_uid", msg.senderUserid);
            activity.startActivity(intent);
        }
    }
}
