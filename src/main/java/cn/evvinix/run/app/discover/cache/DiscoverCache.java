/*
 * Persists a user's timeline list to a local file and reads it back. saveCache writes a count
 * followed by each item's serialized bytes on a background AsyncTask, replacing the file's
 * previous content. readCache reads the whole file on the calling thread, using the current
 * profile's user id, and parses it with TimelineItem.parseList. findById scans that result, and
 * errors are logged rather than thrown, so readers get an empty list when the file is absent or
 * unreadable.
 */
package cn.evvinix.run.app.discover.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DiscoverCache {

	public static void saveCache(final List<TimelineItem> items,
			final long userId) {
		LogUtil2.debug("DiscoverCache", "save timeline");
		// A null or empty list is ignored, which leaves any earlier cache file untouched.
		if (items == null || items.size() <= 0) {
			return;
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				OutputStream outputStream = null;
				try {
					String timelineListPath = LocalFileUtil
							.getTimelineListPath(userId);
					File file = new File(timelineListPath);
					if (file == null) {
						return null;
					}
					// Creates missing parent directories so that the file can be created and
					// opened below.
					file.getParentFile().mkdirs();

					if (!file.exists()) {
						LogUtil2.debug("DiscoverCache",
								"create new timeline cache file");
						file.createNewFile();
					}

					// FileOutputStream truncates existing content, so each save replaces the whole
					// cache.
					outputStream = new FileOutputStream(file);
					if (outputStream == null) {
						return null;
					}

					LogUtil2.debug("DiscoverCache", "[cache size] = "
							+ items.size());
					// File layout: an int count written by ByteBuffer2, then each item's bytes in
					// list order, matching what readCache parses.
					ByteBuffer2.writeInt(outputStream, items.size());
					for (TimelineItem bean : items) {
						bean.write(outputStream);
					}
				} catch (Throwable t) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error("DiscoverCache", "cache timeline error",
								t);
					}
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							if (LogUtil2.isErrorEnabled()) {
								LogUtil2.error("DiscoverCache", "close error",
										e);
							}
						}
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Resolves the path from the current profile's user id rather than from a parameter.
	 */
	public static List<TimelineItem> readCache() {
		LogUtil2.debug("DiscoverCache", "read cache");
		List<TimelineItem> items = new ArrayList<TimelineItem>();
		String timelineListPath = LocalFileUtil
				.getTimelineListPath(MyApplication.getUserProfile().userid);
		if (LocalFileUtil.isFileExists(timelineListPath)) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(LocalFileUtil
						.getTimelineListPath(MyApplication.getUserProfile().userid));
				if (inputStream != null) {
					byte[] readBytes = IoUtil.readBytes(inputStream);
					// If reading or parsing fails, the empty list created above is returned.
					if (readBytes != null) {
						items = TimelineItem
								.parseList(new ByteBuffer2(readBytes));
					}
				}
			} catch (Throwable t) {
				LogUtil2.error("DiscoverCache", "read cache error", t);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LogUtil2.error("DiscoverCache", "close", e);
					}
				}
			}
		}

		LogUtil2.debug("DiscoverCache", "read cache size = " + items.size());
		return items;
	}

	/**
	 * Reads and parses the whole cache file on every call, then returns the first item with a
	 * matching id, or null.
	 */
	public static TimelineItem findById(long timelineID) {
		List<TimelineItem> readCache = readCache();
		if (readCache.size() > 0) {
			for (TimelineItem timelineItem : readCache) {
				if (timelineItem.timeLineID == timelineID) {
					return timelineItem;
				}
			}
		}
		return null;
	}

}
