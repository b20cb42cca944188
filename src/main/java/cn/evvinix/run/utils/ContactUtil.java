/*
 * Collects helpers for showing and finding contacts. The name methods prefer a memo name, either
 * from PreferenceUtil keyed by user id or from the bean's own fields, and fall back to the
 * nickname. readPhoneContacts turns the device's phone rows into ContactInfoBean entries. The two
 * send methods build a FriendSearchRequest by id or by name, and send it through the given
 * BaseActivity with a ContactListListener that wraps the caller's callback.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.listener.ContactListListener;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.FriendSearchRequest;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.UserBaseInfoBean;

import java.util.ArrayList;
import java.util.List;

public class ContactUtil {

    /**
     * 根据用户的userID获取备注名,没有备注时返回传入的名称
     */
    public static String getRemarkOrName(long uid, String name) {
        // The memo name is looked up by user id; an empty or missing value means no memo, so the
        // passed name is returned.
        String memoName = PreferenceUtil.getUserPreferenceString(uid);
        LogUtil2.debug("ContactUtil", "[memo name] = " + memoName + " [userid] = " + uid);

        if (!TextUtils.isEmpty(memoName)) {
            return memoName;
        } else {
            return name;
        }
    }

    /**
     * 获取显示名称:有备注时取备注,否则取nickname
     */
    public static String getDisplayName(SimpleUserInfoBean user) {
        return TextUtils.isEmpty(user.memoName) ? user.nickname : user.memoName;
    }

    /**
     * 通过这个方法来获取备注,备注为空时返回用户的nickname
     */
    public static String getRemarkOrNameOfUser(UserBaseInfoBean user) {
        String memoName = PreferenceUtil.getUserPreferenceString(user.userid);
        LogUtil2.debug("ContactUtil", "[memo name] = " + memoName + " [userid] = " + user.userid);

        if (!TextUtils.isEmpty(memoName)) {
            return memoName;
        } else {
            return user.nickname;
        }
    }

    /**
     * 查询所有手机中的联系人
     */
    public static List<ContactInfoBean> readPhoneContacts(Context context) {

        List<ContactInfoBean> phoneContactList = new ArrayList<ContactInfoBean>();

        Cursor phoneCursor = null;

        String contactId = "";
        String contactName = "";
        String phoneNumber = "";

        try {
            // Queries phone-number rows, not contacts, so a contact with two numbers gives two
            // entries.
            phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);

            LogUtil2.debug("ContactUtil", "[phone count] = " + phoneCursor.getCount());

            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    //得到手机号码
                    contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    contactName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // Rows missing a display name or a number are skipped.
                    if (!TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(phoneNumber)) {
                        //加入到List中
                        ContactInfoBean phoneContactBean = new ContactInfoBean(phoneNumber, contactName, (byte) 0);
                        phoneContactList.add(phoneContactBean);
                    }
                }
            }
        } catch (Throwable ex) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("ContactUtil", "read contact error", ex);
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return phoneContactList;
    }

    public static void sendMessageById(BaseActivity activity, long uid, ContactListListener.Callback2 callback) {

        // Search by id: the name argument is null.
        FriendSearchRequest req = new FriendSearchRequest("", uid, null);
        req.setListener(new ContactListListener(activity.getClass().getSimpleName(), callback));
        activity.sendRequest(req);
    }

    public static void sendMessageByName(BaseActivity activity, String distinctedName, ContactListListener.Callback2 callback) {
        // Search by name: the id is -1L.
        FriendSearchRequest req = new FriendSearchRequest("", -1L, distinctedName);
        req.setListener(new ContactListListener(activity.getClass().getSimpleName(), callback));
        activity.sendRequest(req);
    }

    /**
     * Builds the shown name from memoName, else nickname, adding defaultMemoName in parentheses
     * when it is non-empty and differs. The locals are named differently from the fields they
     * read. Examples: no memo, nickname "Tom", default "T" gives "Tom(T)". Memo "Bob" with default
     * "Bob" gives "Bob".
     */
    public static String getFullName(SimpleUserInfoBean contact) {
        StringBuilder sb = new StringBuilder();
        String realName = contact.nickname;
        String nickName = contact.defaultMemoName;
        String userName = contact.memoName;
        if (TextUtils.isEmpty(userName)) {
            if (TextUtils.isEmpty(nickName) || realName.equals(nickName)) {
                sb.append(realName);
            } else {
                sb.append(realName).append("(").append(nickName).append(")");
            }
        } else {
            if (TextUtils.isEmpty(nickName)) {
                sb.append(userName);
            } else if (userName.equals(nickName)) {
                sb.append(userName);
            } else {
                sb.append(userName).append("(").append(nickName).append(")");
            }
        }
        return sb.toString();
    }

}
