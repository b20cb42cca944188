/*
 * Turns the add-friend server reply into calls on AddFriendCallback. A timeout, a null reply or a
 * non-zero error code all go to onFailure with a fixed retry message. A successful reply first
 * stores both server versions in MyApplication, then posts a FriendInfoUpdatedEvent, and only then
 * calls onSuccess.
 */
package cn.evvinix.run.app.contact.d;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.contact.e.FriendInfoUpdatedEvent;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import de.greenrobot.event.EventBus;

public class AddFriendResListener extends TimeoutListener<AddFriendResponse> {

    private AddFriendCallback callback;

    public AddFriendResListener(Object container, AddFriendCallback callback) {
        super(container);
        this.callback = callback;
    }

    @Override
    public void onTimeout() {
        callback.onFailure(-1, "操作失败,请重试");
    }

    @Override
    public void onResponse(AddFriendResponse res) {
        if (null == res || res.getErrCode() != 0) {
            // A null reply is reported as -1, the same code onTimeout uses, so the code alone
            // can't tell the two apart.
            callback.onFailure(null == res ? -1 : res.getErrCode(), "操作失败,请重试");
            return;
        }

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("AddFriendResListener", "[AddFriendResponse] = " + res.toJson());
        }

        // The versions are saved before the event is posted, so a subscriber that reads them from
        // MyApplication sees the values the event carries.
        MyApplication.setRelationFriendServerVersion(res.getVersion());
        MyApplication.setPotentialFriendServerVersion(res.getContactListVersion());

        FriendInfoUpdatedEvent event = new FriendInfoUpdatedEvent(res.getVersion(), res.getContactListVersion());
        EventBus.getDefault().post(event);

        callback.onSuccess(res);

    }

    public interface AddFriendCallback {
        void onSuccess(AddFriendResponse res);

        void onFailure(int errCode, String failMsg);
    }
}
