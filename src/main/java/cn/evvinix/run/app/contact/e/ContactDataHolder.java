/*
 * Exposes a single SimpleUserInfoBean through a read-only getter.
 */
package cn.evvinix.run.app.contact.e;

import cn.evvinix.run.message.SimpleUserInfoBean;

public class ContactDataHolder {
    private SimpleUserInfoBean data;

    public SimpleUserInfoBean getData() {
        return data;
    }
}
