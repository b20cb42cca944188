/*
 * Wraps a MedalInfo list in one object; MedalHomePresenter.onEvent receives it and reloads medals
 * from its list.
 */
package cn.evvinix.run.app.medal.event;

import cn.evvinix.run.message.MedalInfo;

import java.util.List;

public class MedalListHolder {
    public List<MedalInfo> medals;

    public MedalListHolder(List<MedalInfo> medals) {
        this.medals = medals;
    }
}
