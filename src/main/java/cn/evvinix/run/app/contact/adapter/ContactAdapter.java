/*
 * Feeds a sectioned contact list. One flat list of SimpleUserInfoBean holds both the header rows
 * and the contact rows, and a second list of indices marks which positions are headers. getView
 * inflates one of two layouts by that marker: a letter for headers, and a name plus thumbnail for
 * contacts. The same object is the list's click listener, which opens the profile, and its
 * long-click listener, which offers a memo-name dialog. setData swaps both lists together and
 * refreshes, so the indices must always belong to the contact list they were built for.
 */
package cn.evvinix.run.app.contact.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.contact.ui.SetMemoActivity;
import cn.evvinix.run.customviews.PinnedSectionListView;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 通讯录adapter
 */
public class ContactAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PinnedSectionListView.PinnedSection {
    /**
     * Starts empty so getCount works before any data arrives; a null argument to the constructor
     * or to setData keeps the current list.
     */
    private List<SimpleUserInfoBean> contacts = new ArrayList<SimpleUserInfoBean>();
    /**
     * Positions in contacts that render as section headers; each one must be a valid index into
     * contacts.
     */
    private List<Integer> sectionPositions = new ArrayList<Integer>();
    private Context context;


    public ContactAdapter(Context context, List<SimpleUserInfoBean> contacts, List<Integer> sectionPositions) {
        this.context = context;
        if (contacts != null) {
            this.contacts = contacts;
        }
        if (sectionPositions != null) {
            this.sectionPositions = sectionPositions;
        }
    }

    /**
     * Static so other code can format a contact's name the same way this list does.
     */
    public static String getDisplayName(SimpleUserInfoBean friend) {
        return ContactUtil.getFullName(friend);
    }

    public SimpleUserInfoBean getContact(int position) {
        return contacts.get(position);
    }

    public void setData(List<SimpleUserInfoBean> contacts, List<Integer> sectionPositions) {
        if (contacts != null) {
            this.contacts = contacts;
        }
        if (sectionPositions != null) {
            this.sectionPositions = sectionPositions;
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        // Only the first row is reported as pinnable to PinnedSectionListView.
        return position == 0;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 is a contact. For example, with sectionPositions [0, 4],
        // position 4 returns 0 and position 5 returns 1. contains scans the whole list, so the
        // cost grows with the number of sections.
        return sectionPositions.contains(position) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only the holder that matches the row type gets filled; the other one stays null and is
        // never touched below.
        ContactViewHolder holder = null;
        SectionViewHolder sectionHolder = null;
        int type = getItemViewType(position);

        // Because getViewTypeCount returns 2, the list only hands back a recycled view of the same
        // type, so the tag casts in the else branch always match.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.section_row_view, parent, false);
                    sectionHolder = new SectionViewHolder();
                    sectionHolder.titleView = (TextView) convertView.findViewById(R.id.row_title);
                    convertView.setTag(sectionHolder);
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_contact, parent, false);
                    holder = new ContactViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.iv_avatar);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    sectionHolder = (SectionViewHolder) convertView.getTag();
                    break;
                case 1:
                    holder = (ContactViewHolder) convertView.getTag();
                    break;
            }
        }
        SimpleUserInfoBean friend = contacts.get(position);
        if (getItemViewType(position) == 1) {
            holder.nameView.setText(getDisplayName(friend));
            MyApplication.displayThumbnail(friend.iconUrl, holder.avatarView);
        } else {
            // The header title is the first character of the bean's spelling, upper-cased in the
            // default locale, so "zhang" becomes "Z". The spelling must be non-empty.
            sectionHolder.titleView.setText(friend.spelling.substring(0, 1).toUpperCase(Locale.getDefault()));
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so the list does not deliver taps on them and shows no press state
        // for them.
        return getItemViewType(position) == 1;
    }

    //点击查看事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the item up through the list's own adapter, so the position still matches if the
        // list wraps this adapter. The type check then skips anything that is not a user.
        Object data = parent.getAdapter().getItem(position);
        if (data != null && data instanceof SimpleUserInfoBean) {
            SimpleUserInfoBean user = (SimpleUserInfoBean) data;
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("intent_uid", user.userId);
            context.startActivity(intent);
            // Logs an analytics event each time a profile is opened from this list.
            AnalyticsReporter.logEventId(context, "contactRunCycle");
        }
    }

    //长按设置备注名称事件
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, final long id) {
        // Shows a choice list built from R.array.operation_set_memo_name. Only choice index 0 is
        // handled: it opens SetMemoActivity with the whole bean as an extra. Any other choice just
        // closes the dialog.
        DialogUtil.showAlertDialog(context, R.array.operation_set_memo_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Object data = parent.getAdapter().getItem(position);
                        if (data != null && data instanceof SimpleUserInfoBean) {
                            SimpleUserInfoBean user = (SimpleUserInfoBean) data;
                            Intent intent = new Intent(context, SetMemoActivity.class);
                            intent.putExtra("simpleuserinfobean", user);
                            context.startActivity(intent);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        //我们这里不想触发点击事件
        return true;
    }


    /**
     * Holders cache the child views looked up once at inflation and are stored as the row's tag.
     */
    public static class ContactViewHolder {
        TextView nameView;
        RoundedImageView avatarView;
    }

    public static class SectionViewHolder {
        TextView titleView;
    }
}
