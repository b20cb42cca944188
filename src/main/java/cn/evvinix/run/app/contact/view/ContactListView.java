/*
 * Declares view callbacks on top of ViewActions for showing contacts and activity summary info and
 * for hiding loading.
 */
package cn.evvinix.run.app.contact.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.ActivityBestBean;
import cn.evvinix.run.message.ActivitySummery;

import java.util.List;

public interface ContactListView extends ViewActions {

    void showContacts(List<ActivityBestBean> contacts);

    void showContactInfo(ActivitySummery info);

    void hideLoading();
    void getClassName();
}
