/*
 * Keeps timeline relevant messages for the current user in a local file. saveCache merges newly
 * received messages ahead of those already cached and rewrites the file on a background AsyncTask.
 * readCache parses the whole file on the calling thread, and clearCache deletes a file. Read and
 * write failures are logged, not thrown.
 */
package cn.evvinix.run.app.discover.cache;

import android.os.AsyncTask;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.TimeLineRelevantBean;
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

public class RelevantMsgCache {
	public static void saveCache(final List<TimeLineRelevantBean> msgs) {
		LogUtil2.debug("RelevantMsgCache", "save timeline revelant msg");
		if (msgs == null || msgs.size() <= 0) {
			return;
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				OutputStream outputStream = null;
				try {
					// String literals are interned, so every save locks the same monitor;
					// concurrent saves therefore run one at a time, and each read-merge-write sees
					// the result of the one before.
					synchronized ("RelevantMsgCache") {
						// The existing messages are read before the file is opened for writing,
						// because opening it truncates the file.
						List<TimeLineRelevantBean> relevantMsgs = readCache();
						String timelineListPath = LocalFileUtil
								.getTimelineRevelantMsgPath(MyApplication
										.getUserProfile().userid);
						File file = new File(timelineListPath);
						if (file == null) {
							return null;
						}

						file.getParentFile().mkdirs();

						if (!file.exists()) {
							LogUtil2.debug("RelevantMsgCache",
									"create new timeline revelant msg cache file");
							file.createNewFile();
						}

						outputStream = new FileOutputStream(file);
						if (outputStream != null) {
							// New messages come first, then the cached ones, and the caller's list
							// is changed in place; 3 new and 5 cached give a count of 8 with the 3
							// new first, and duplicates are kept.
							msgs.addAll(relevantMsgs);
							// Same layout that readCache parses: an int count, then each message's
							// bytes.
							ByteBuffer2.writeInt(outputStream, msgs.size());
							LogUtil2.debug("RelevantMsgCache",
									"[save cache size] = " + msgs.size());
							for (TimeLineRelevantBean msg : msgs) {
								msg.writeTo(outputStream);
							}
						}
					}

				} catch (Throwable t) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error("RelevantMsgCache",
								"cache timeline revelant msg error", t);
					}
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							if (LogUtil2.isErrorEnabled()) {
								LogUtil2.error("RelevantMsgCache",
										"close error", e);
							}
						}
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns an empty list when the file is missing, empty or fails to parse.
	 */
	public static List<TimeLineRelevantBean> readCache() {
		List<TimeLineRelevantBean> msgs = new ArrayList<TimeLineRelevantBean>();
		FileInputStream inputStream = null;
		try {
			String timelineListPath = LocalFileUtil
					.getTimelineRevelantMsgPath(MyApplication.getUserProfile().userid);
			if (LocalFileUtil.isFileExists(timelineListPath)) {
				inputStream = new FileInputStream(timelineListPath);
				if (inputStream != null) {
					byte[] readBytes = IoUtil.readBytes(inputStream);
					// An empty file is skipped, so the list stays empty.
					if (readBytes != null && readBytes.length > 0) {
						msgs = TimeLineRelevantBean.parseList(new ByteBuffer2(
								readBytes));
					}
				} else {
					LogUtil2.error("RelevantMsgCache", "read cache error");
				}
			} else {
				// no cache file yet: return the empty list without logging
				return msgs;
			}
		} catch (Throwable t) {
			LogUtil2.error("RelevantMsgCache", "read cache error", t);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtil2.error("RelevantMsgCache", "close", e);
				}
			}
		}

		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug("RelevantMsgCache",
					"read cache size = " + msgs.size());
		}

		return msgs;
	}

	/**
	 * Deletes the file at the path getTimelineRevelantMsgPath gives for the value of
	 * MyApplication.getSyncedAtUnused().
	 */
	public static void clearCache() {
		String timelineListPath = LocalFileUtil
				.getTimelineRevelantMsgPath(MyApplication.getSyncedAtUnused());
		File file = new File(timelineListPath);
		if (file != null) {
			LocalFileUtil.deleteFile(file);
		}
	}
}
