/*
 * Wraps one SimpleUserInfoBean that is fixed at construction and exposed read-only. A null
 * argument is kept as null.
 */
package cn.evvinix.run.app.contact.e;

import cn.evvinix.run.message.SimpleUserInfoBean;

public class ContactDataWrapper {
    private SimpleUserInfoBean data;

    public ContactDataWrapper(SimpleUserInfoBean data) {
        this.data = data;
    }

    public SimpleUserInfoBean getData() {
        return data;
    }
}
