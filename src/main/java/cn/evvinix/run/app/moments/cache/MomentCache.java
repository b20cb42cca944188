/*
 * Keeps a per-user copy of the moments timeline on disk, plus timeline counters and timestamps in
 * preferences. saveTimeline writes on a background AsyncTask, while loadTimeline reads the whole
 * file on the calling thread. Saving takes its user id as an argument, but loading, clearing and
 * the existence check take the path from the current user profile, so a saved file is found only
 * when those ids match. The other methods are setter and getter pairs over preference keys.
 */
package cn.evvinix.run.app.moments.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MomentCache {
	private static final String TAG = "MomentCache";
	
	/**
	 * Null or empty lists return before any task starts, so they leave an existing cache file
	 * untouched rather than clearing it.
	 */
	public static void saveTimeline(final List<TimelineItem> timelineList, final long userId) {
		LogUtil2.debug(TAG, "save timeline");
		if (timelineList != null && timelineList.size() > 0) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					OutputStream os = null;
					try {
						String path = LocalFileUtil.getTimelineListPath(userId);
						File f = new File(path);
						if (f == null) {
							return null;
						}
						else {
							f.getParentFile().mkdirs();
						}
						
						if (!f.exists()) {
							//新建cache文件
							LogUtil2.debug(TAG, "create new timeline cache file");
							f.createNewFile();
						}
						
						// FileOutputStream opens in truncating mode, so each save replaces the old
						// file content instead of appending to it.
						os = new FileOutputStream(f);
						if (os != null) {
							LogUtil2.debug(TAG, "[cache size] = " + timelineList.size());
							// Layout is a count int followed by each item in list order;
							// loadTimeline hands the whole byte content to TimelineItem.parseList.
							ByteBuffer2.writeInt(os, timelineList.size());
							for (TimelineItem item : timelineList) {
								item.write(os);
							}
						}
						else {
							return null;
						}
					} 
					catch (Throwable e) {
						if (LogUtil2.isErrorEnabled()) {
							LogUtil2.error(TAG, "cache timeline error", e);
						}
						return null;
					}
					finally {
						if (os != null) {
							try {
								os.close();
							} 
							catch (IOException e) {
								if (LogUtil2.isErrorEnabled()) {
									LogUtil2.error(TAG, "close error", e);
								}
							}
						}
					}
					
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * A missing file, a null read, or an error thrown while reading or parsing all leave the
	 * initial empty list as the result.
	 */
	public static List<TimelineItem> loadTimeline() {
		LogUtil2.debug(TAG, "read cache");
		List<TimelineItem> timelineList = new ArrayList<TimelineItem>();
		if (LocalFileUtil.isFileExists(LocalFileUtil.getTimelineListPath(MyApplication.getUserProfile().userid))) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(LocalFileUtil.getTimelineListPath(MyApplication.getUserProfile().userid));
				if (is != null) {
					byte[] content = IoUtil.readBytes(is);
					if (content != null) {
						ByteBuffer2 ps = new ByteBuffer2(content);
						timelineList = TimelineItem.parseList(ps);
					}
				}
			} 
			catch (Throwable e) {
				LogUtil2.error(TAG, "read cache error", e); 
			} 
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtil2.error(TAG, "close", e);
					}
				}
			}
		}
		LogUtil2.debug(TAG, "read cache size = " + timelineList.size());
		return timelineList;
	}

	/**
	 * Only the current user's timeline file is deleted; the preference values below keep their
	 * stored values.
	 */
	public static void clearCache() {
		LocalFileUtil.deleteFileIfExists(LocalFileUtil.getTimelineListPath(MyApplication.getUserProfile().userid));
	}

	/**
	 * Uses a different key from setTimelineUpdateTime, so the two timestamps are stored and read
	 * back separately.
	 */
	public static void setTimelineCheckTime(long timelineCheckTime) {
		PreferenceUtil.putLong(PreferenceUtil.timelineRelevantMsgTsServerKey, timelineCheckTime);
	}
	
	public static void setCacheTime(long cacheTime) {
		PreferenceUtil.putLong(PreferenceUtil.lastLeaveTimelineTimeKey, cacheTime);
	}
	
	public static void setUserId(String userId) {
		PreferenceUtil.putString(PreferenceUtil.timelineRelevantMsgFromAvatarKey, userId);
	}
	
	public static void setTimelineCount(int count) {
		PreferenceUtil.putInt(PreferenceUtil.timelineNewInfoCountKey, count);
	}
	
	public static void setUnreadCount(int unreadCount) {
		PreferenceUtil.putInt(PreferenceUtil.timelineRelevantMsgCountKey, unreadCount);
	}
	
	public static void setTimelineUpdateTime(long timelineUpdateTime) {
		PreferenceUtil.putLong(PreferenceUtil.timelineRelevantMsgTsKey, timelineUpdateTime);
	}
	
	/**
	 * Checks presence only; age is judged separately by isCacheValid2.
	 */
	public static boolean isCacheExist2() {
		boolean rtn = LocalFileUtil.isFileExists(LocalFileUtil.getTimelineListPath(MyApplication.getUserProfile().userid));
		LogUtil2.debug(TAG, "isCacheExist() returned: " + rtn);
		return rtn;
	}
	
	public static boolean isCacheValid2() {
		// Valid for 90000 ms after the time stored through setCacheTime: stored 1,000,000 with now
		// at 1,080,000 gives 80,000, valid; now at 1,100,000 gives 100,000, expired.
		boolean rtn = TimeHelper.currentMillis() - getCacheTime() < 90000L;
		LogUtil2.debug(TAG, "isCacheValid() returned: " + rtn);
		return rtn;
	}
	
	private static long getCacheTime() {
		return PreferenceUtil.getLong(PreferenceUtil.lastLeaveTimelineTimeKey);
	}
	
	public static String getUserId() {
		return PreferenceUtil.getString(PreferenceUtil.timelineRelevantMsgFromAvatarKey);
	}
	
	public static int getTimelineCount() {
		return PreferenceUtil.getInt(PreferenceUtil.timelineNewInfoCountKey);
	}
	
	public static int getUnreadCount() {
		// Caps the stored count at 99 on read: 150 comes back as 99 and 5 as 5, while the stored
		// value is unchanged.
		return Math.min(PreferenceUtil.getInt(PreferenceUtil.timelineRelevantMsgCountKey), 99);
	}
	
	public static long getTimelineUpdateTime() {
		return PreferenceUtil.getLong(PreferenceUtil.timelineRelevantMsgTsKey);
	}
	
	public static long getTimelineCheckTime() {
		return PreferenceUtil.getLong(PreferenceUtil.timelineRelevantMsgTsServerKey);
	}
}
