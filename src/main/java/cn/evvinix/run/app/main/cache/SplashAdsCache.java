/*
 * Keeps the splash advertisement list in one local file and reads it back. saveCache deletes that
 * file at once for a null or empty list. Otherwise it writes the file on an AsyncTask background
 * thread: an int count, then each bean's own writeTo output. readCache loads the whole file and
 * hands the bytes to AdvertisingInfoBean.parseList. Because the write is asynchronous, a readCache
 * issued right after saveCache can still see the previous contents. Errors are only logged, so
 * callers never get an exception from either method.
 */
package cn.evvinix.run.app.main.cache;

import android.os.AsyncTask;

import cn.evvinix.run.message.AdvertisingInfoBean;
import cn.evvinix.run.message.ByteBuffer2;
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

public class SplashAdsCache {
	public static final String TAG = "SplashAdsCache";

	public static void saveCache(final List<AdvertisingInfoBean> list) {
		LogUtil2.debug(TAG, "save timeline");

		// An empty list is stored as no file at all, and readCache then returns an empty list.
		if (list == null || list.isEmpty()) {
			File file = new File(LocalFileUtil.getAdsSplashBeanPath());
			if (file.exists()) {
				file.delete();
				LogUtil2.debug(TAG, "cache is null or empty, delete cache file");
			}

			return;
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				OutputStream out = null;
				try {
					File file = new File(LocalFileUtil.getAdsSplashBeanPath());
					File parentFile = file.getParentFile();
					// Creates the cache directory on first use; without it the createNewFile and
					// FileOutputStream calls below would fail.
					parentFile.mkdirs();
					if (!file.exists()) {
						LogUtil2.debug(TAG, "create new splashADs cache file");
						file.createNewFile();
					}
					// FileOutputStream truncates an existing file, so the new list replaces the
					// old one instead of being appended to it.
					out = new FileOutputStream(file);

					// 写缓存 Bytes 数组
					LogUtil2.debug(TAG, "[cache size] = " + list.size());
					// The count prefix lets the parser know how many bean records follow, e.g. 3
					// followed by three writeTo blocks.
					ByteBuffer2.writeInt(out, list.size());
					for (AdvertisingInfoBean x : list) {
						x.writeTo(out);
					}
				} catch (Throwable e) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error(TAG, "cache splashADs error", e);
					}
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							if (LogUtil2.isErrorEnabled()) {
								LogUtil2.error(TAG, "close error", e);
							}
						}
					}
				}

				return null;
			}

		}.execute();
	}

	public static List<AdvertisingInfoBean> readCache() {
		LogUtil2.debug(TAG, "read cache");

		// This empty list is what gets returned when the file is absent, readBytes gives null, or
		// reading or parsing throws.
		List<AdvertisingInfoBean> list = new ArrayList<AdvertisingInfoBean>();

		if (LocalFileUtil.isFileExists(LocalFileUtil.getAdsSplashBeanPath())) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(LocalFileUtil.getAdsSplashBeanPath());
				byte[] datas = IoUtil.readBytes(in);

				if (datas != null) {
					ByteBuffer2 buffer = new ByteBuffer2(datas);
					list = AdvertisingInfoBean.parseList(buffer);
				}
			} catch (Throwable e) {
				LogUtil2.error(TAG, "read cache error", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LogUtil2.error(TAG, "close", e);
					}
				}
			}
		}

		LogUtil2.debug(TAG, "read cache size = " + list.size());
		return list;
	}
}
