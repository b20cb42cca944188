/*
 * View contract for the run detail screen: the lifecycle callbacks plus showing messages, a
 * loading state, map readiness, closing the page and the share dialog.
 */
package cn.evvinix.run.app.record.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;

public interface RunDetailView extends LifecycleListener{

    void showMessage(final String message, final String title);

    void setLoading(boolean state);
	boolean isLoading();

    boolean isMapReady();

	void finishPage();

    void dismissShareDialog(final Context context);

    void showShareDialog(final Context context);
}
