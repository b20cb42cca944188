/*
 * Turns the contact-sync server reply into calls on SyncContactCallback. A timeout, a null reply
 * or a non-zero error code go to onFailure, with a message read from the app's string resources. A
 * successful reply stores the friend and contact-list versions in MyApplication, posts a
 * FriendInfoUpdatedEvent carrying the same two values, and then calls onSuccess.
 */
package cn.evvinix.run.app.contact.d;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.contact.e.FriendInfoUpdatedEvent;
import cn.evvinix.run.message.SyncContactResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import de.greenrobot.event.EventBus;

public class SyncContactResListener extends TimeoutListener<SyncContactResponse> {
    private SyncContactCallback callback;

    public SyncContactResListener(Object container, SyncContactCallback callback) {
        super(container);
        this.callback = callback;
    }

    @Override
    public void onTimeout() {
        callback.onFailure(-1, MyApplication.getInstance().getString(R.string.toast_operation_fail_try_again));
    }

    @Override
    public void onResponse(SyncContactResponse res) {
        if (null == res || res.getErrCode() != 0) {
            // Null replies get -1 as their code, matching onTimeout.
            callback.onFailure(null == res ? -1 : res.getErrCode(), MyApplication.getInstance().getString(R.string.toast_operation_fail_try_again));
            return;
        }

        // Unlike the add-friend listener, this log is not guarded by isDebugEnabled, so toJson
        // runs on every successful reply.
        LogUtil2.debug("SyncContactResListener", "[SyncContactResponse] = " + res.toJson());

        MyApplication.setRelationFriendServerVersion(res.getVersion());
        MyApplication.setPotentialFriendServerVersion(res.getContactListVersion());

        FriendInfoUpdatedEvent event = new FriendInfoUpdatedEvent(res.getVersion(), res.getContactListVersion());
        EventBus.getDefault().post(event);

        callback.onSuccess(res);

    }


    public interface SyncContactCallback {
        void onSuccess(SyncContactResponse res);

        void onFailure(int errCode, String failMsg);
    }
}
