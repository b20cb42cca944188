/*
 * Marker view contract for the medal grid; it adds nothing to ViewActions.
 */
package cn.evvinix.run.app.medal.callback;

import cn.evvinix.run.app.base.ViewActions;

public interface MedalGridView extends ViewActions {
}
