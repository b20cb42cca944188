/*
 * Holds a list of MedalItem as one object; the list reference is stored as given, not copied.
 */
package cn.evvinix.run.app.medal.event;

import cn.evvinix.run.app.medal.model.MedalItem;

import java.util.List;

public class MedalItemListHolder {
    public MedalItemListHolder(List<MedalItem> medals) {
        this.medalItems = medals;
    }

    public List<MedalItem> medalItems;
}
