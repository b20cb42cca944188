/*
 * Receives load results; onLoaded may return a converted object in place of the raw one.
 */
package cn.evvinix.run.animation;

import java.io.UnsupportedEncodingException;

public interface ResourceLoadCallback {
	public Object onLoaded(String path, final Object result, boolean isCached)
			throws UnsupportedEncodingException;

	public void onLoadFailed(String path);
}
