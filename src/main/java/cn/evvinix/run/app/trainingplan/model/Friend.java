/*
 * Mutable record for one selectable friend. FriendsPresenter makes type 0 entries from server
 * users and type 1 entries from phone contacts, and groups them by the first letter of sortKey.
 */
package cn.evvinix.run.app.trainingplan.model;

public class Friend {

    public long id;
    public String name;
    public String phone;
    public String sortKey;
    public String email;

    public int type;
    public String getSortKey() {
        return sortKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
