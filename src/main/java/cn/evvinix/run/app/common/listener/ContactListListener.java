/*
 * Turns a friend search response into a single user, or null, and passes it to the callback.
 */
package cn.evvinix.run.app.common.listener;

import cn.evvinix.run.message.FriendSearchResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.net.TimeoutListener;

public class ContactListListener extends TimeoutListener<FriendSearchResponse> {

    private Callback2 callback;

    public ContactListListener(Object owner, Callback2 cb) {
        super(owner);
        this.callback = cb;
    }

    @Override
    public void onTimeout() {
        callback.onResult(null);
    }

    @Override
    public void onResponse(FriendSearchResponse msg) {
        // The first item wins and is cast to SimpleUserInfoBean. A null message, a nonzero error
        // code, an empty item list or a timeout all yield null, so the callback must handle null.
        if (msg != null && msg.getErrCode() == 0 && msg.getItems() != null && msg.getItems().size() > 0) {
            callback.onResult((SimpleUserInfoBean) msg.getItems().get(0));
        } else {
            callback.onResult(null);
        }
    }

    public interface Callback2 {
        public void onResult(SimpleUserInfoBean user);
    }
}
