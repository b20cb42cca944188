/*
 * Adapter for a sectioned friend picker that lets the user tick up to a fixed number of friends.
 * The constructor chooses the mode: mode 0 takes preset numeric ids and allows 2 picks, and mode 1
 * takes preset name strings and allows 3. setData supplies one list holding both header and friend
 * entries, plus the positions that are headers. A header row shows the first character of the
 * sortKey of the Friend at its position. setData also preselects friends matching the presets.
 * onItemClick, which the adapter provides as the list's click listener, adds or removes a friend
 * from the selection and redraws its check mark.
 */
package cn.evvinix.run.app.trainingplan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingplan.model.Friend;
import cn.evvinix.run.customviews.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PinnedSectionListView.PinnedSection {
    private List<Friend> friends = new ArrayList<>();
    /**
     * Positions in friends that are headers rather than friends; getItemViewType searches this
     * list with contains on every call.
     */
    private List<Integer> sectionPositions = new ArrayList<>();
    private long[] presetIds;
    private String[] presetNames;
    /**
     * Keeps friends in the order they were selected. Membership uses contains and remove, so it
     * depends on how Friend defines equals.
     */
    private List<Friend> selectedFriends = new ArrayList<>();
    private final int maxCount;
    /**
     * 0 selects the id presets and the friend layout with an avatar; 1 selects the name presets
     * and the layout with an index letter and number.
     */
    private int mode = 0;

    public FriendSelectAdapter(long[] presetIds) {
        mode = 0;
        this.presetIds = presetIds;
        maxCount = 2;
    }

    public FriendSelectAdapter(String[] presetNames) {
        mode = 1;
        this.presetNames = presetNames;
        maxCount = 3;
    }

    /**
     * Builds the message from the current mode and maxCount; for any other mode no toast is shown.
     */
    private void showLimitToast(Context context) {
        String msg = null;
        if (mode == 0) {
            msg = "最多可以选择" + maxCount + "个阿甘跑友!";

        } else if (mode == 1) {
            msg = "最多可以选择" + maxCount + "个通讯录好友!";
        }
        if (msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateCheckState(FriendViewHolder holder, Friend friend) {
        // Background level 1 on the check view marks a selected friend and level 0 an unselected
        // one.
        holder.checkView.getBackground().setLevel(isSelected(friend) ? 1 : 0);
    }

    private boolean isSelected(Friend friend) {
        return selectedFriends.contains(friend);
    }

    public List<Friend> getSelectedFriends() {
        // Returns the live list, not a copy, so callers see later changes and can edit the
        // selection directly.
        return selectedFriends;
    }

    /**
     * A null argument keeps the current list, so passing null for one of them replaces only the
     * other. The lists are stored by reference, not copied. Presets only add to the selection:
     * friends already selected stay selected, and the preselection adds every match without
     * applying maxCount.
     */
    public void setData(List<Friend> friends, List<Integer> sectionPositions) {
        if (friends != null) {
            this.friends = friends;
        }
        if (sectionPositions != null) {
            this.sectionPositions = sectionPositions;
        }
        if(mode == 0) {
            if (presetIds != null) {
                for (Friend f : this.friends) {
                    for (long id : presetIds) {
                        // For example, presetIds {7, 9} selects every entry whose id is 7 or 9;
                        // the break stops scanning the ids once one matches.
                        if (f.id == id) {
                            if (!selectedFriends.contains(f)) {
                                selectedFriends.add(f);
                            }
                            break;
                        }
                    }
                }
            }
        } else if(mode == 1) {
            if(presetNames != null) {
                for(Friend f : this.friends) {
                    for (String str : presetNames) {
                        // Mode 1 compares each preset with the name and email joined with no
                        // separator. A friend named Ann with email 123 matches only the preset
                        // Ann123.
                        if(str.equals(f.name + f.email)) {
                            if(!selectedFriends.contains(f)) {
                                selectedFriends.add(f);
                            }
                            break;
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        // Only position 0 is reported as pinned, whatever its view type.
        return position == 0;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a section header and 1 is a friend; this numbering must agree with
        // getViewTypeCount and with the switch cases in getView.
        return sectionPositions.contains(position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so the list does not deliver clicks for them to onItemClick.
        return getItemViewType(position) == 1;
    }

    public static class SectionViewHolder {
        TextView titleView;
    }

    public static class FriendViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        TextView nameIndexView;
        TextView numberView;
        View checkView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the holder matching the row type is filled; the other stays null, and the binding
        // step checks for null before using it.
        SectionViewHolder sectionHolder = null;
        FriendViewHolder friendHolder = null;
        Context context;
        int type = getItemViewType(position);
        if (convertView == null) {
            context = parent.getContext();
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.section_row_view, parent, false);
                    sectionHolder = new SectionViewHolder();
                    sectionHolder.titleView = (TextView) convertView.findViewById(R.id.row_title);
                    convertView.setTag(sectionHolder);
                    break;
                case 1:
                    // Each mode inflates its own friend layout and its holder fills only the views
                    // that layout has. Mode 0 leaves nameIndexView and numberView null, and mode 1
                    // leaves avatarView null.
                    if(mode == 0) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.adapter_plan_agan_friend, parent, false);
                        friendHolder = new FriendViewHolder();
                        friendHolder.avatarView = (ImageView) convertView.findViewById(R.id.iv_agan_friend_avatar);
                        friendHolder.nicknameView = (TextView) convertView.findViewById(R.id.tv_agan_friend_nickname);
                        friendHolder.checkView = (View) convertView.findViewById(R.id.v_select);
                        convertView.setTag(friendHolder);
                        convertView.setBackgroundResource(R.drawable.choose_close_friends_selector);
                    } else if(mode == 1) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.adapter_plan_phone_friend, parent, false);
                        friendHolder = new FriendViewHolder();
                        friendHolder.nameIndexView = (TextView) convertView.findViewById(R.id.tv_phone_friend_nameindex);
                        friendHolder.nicknameView = (TextView) convertView.findViewById(R.id.tv_phone_friend_nickname);
                        friendHolder.numberView = (TextView) convertView.findViewById(R.id.tv_phone_friend_number);
                        friendHolder.checkView = (View) convertView.findViewById(R.id.v_select);
                        convertView.setTag(friendHolder);
                        convertView.setBackgroundResource(R.drawable.choose_close_friends_selector);
                    }
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    sectionHolder = (SectionViewHolder) convertView.getTag();
                    break;
                case 1:
                    friendHolder = (FriendViewHolder) convertView.getTag();
                    break;
            }
        }
        // Header positions also index into friends, so every header row needs a Friend entry there
        // with a non-empty sortKey.
        Friend friend = friends.get(position);
        if (getItemViewType(position) == 1) {
            if (friendHolder != null) {
                if(mode == 0) {
                    // In mode 0 the avatar thumbnail is loaded from the friend's phone field.
                    MyApplication.displayThumbnail(friend.phone, friendHolder.avatarView);
                    friendHolder.nicknameView.setText(friend.name);
                    updateCheckState(friendHolder, friend);
                } else if(mode == 1) {
                    // Mode 1 shows the first sortKey character as an index letter, then the name,
                    // then the email field in parentheses.
                    friendHolder.nameIndexView.setText(String.valueOf(friend.sortKey.charAt(0)));
                    friendHolder.nicknameView.setText(friend.name);
                    friendHolder.numberView.setText(String.format("(%s)", friend.email));
                    updateCheckState(friendHolder, friend);
                }
            }
        } else {
            if (sectionHolder != null) {
                // Shows the first sortKey character in upper case for the default locale, so a
                // sortKey of zhang gives Z.
                sectionHolder.titleView.setText(friend.sortKey.substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Friend friend = (Friend) getItem(position);
        FriendViewHolder friendHolder = (FriendViewHolder) view.getTag();
        if (isSelected(friend)) {
            selectedFriends.remove(friend);
        } else {
            if(selectedFriends.size() == maxCount) {
                showLimitToast(parent.getContext());
            } else if(!selectedFriends.contains(friend)) {
                selectedFriends.add(friend);
            }
        }
        updateCheckState(friendHolder, friend);
    }
}
