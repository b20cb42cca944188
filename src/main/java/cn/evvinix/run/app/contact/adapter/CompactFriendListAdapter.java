/*
 * Reuses the row that FriendListAdapter inflates and binds, then hides the gender icon, signature,
 * action button and info text. Each row shows only the avatar and name, and click handling stays
 * with the parent.
 */
package cn.evvinix.run.app.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.evvinix.run.message.SimpleUserInfoBean;

import java.util.List;

public class CompactFriendListAdapter extends FriendListAdapter {

	public CompactFriendListAdapter(Context context,
			List<SimpleUserInfoBean> contacts) {
		super(context, contacts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);

		FriendViewHolder holder = (FriendViewHolder) convertView.getTag();
		// The parent always tags the row with a FriendViewHolder, so this cast and these fields
		// are safe to use here.
		holder.genderView.setVisibility(View.GONE);
		holder.signView.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.GONE); 
        holder.infoView.setVisibility(View.GONE);
		
		return convertView;
	}
}
