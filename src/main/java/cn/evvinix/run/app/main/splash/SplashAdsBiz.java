/*
 * Picks the splash ad to show at launch and keeps the local ad set and its images in step with the
 * server. getCurrentAd reloads the cached list into ads and draws one ad by weighted random choice
 * among those inside their online window whose image is already on disk. requestAdsUpdate sends
 * the screen size and the stored last-update timestamp. On response it stores the newest
 * updateTime, merges the returned beans into ads, persists them through SplashAdsCache, then
 * downloads missing images one after another, copying each from a temp path to its publish path.
 * destroy drops the shared instance after a timeout or when the download chain ends, so the next
 * getInstance builds a fresh object with empty ads.
 */
package cn.evvinix.run.app.main.splash;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.main.cache.SplashAdsCache;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.message.AdvertisingInfoBean;
import cn.evvinix.run.message.CoopenAdvertisingRequest;
import cn.evvinix.run.message.CoopenAdvertisingResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SplashAdsBiz {
	public static final String TAG = "SplashAdsBiz";

	/**
	 * Created on demand by getInstance and set back to null by destroy, after which a later
	 * getInstance builds a new object.
	 */
	private static SplashAdsBiz instance;

	/**
	 * Working set: replaced from the cache file in getCurrentAd and edited in place by
	 * mergeUpdatedAds.
	 */
	private List<AdvertisingInfoBean> ads = new ArrayList<AdvertisingInfoBean>();

	private AdDownloader downloader = new AdDownloader();

	/**
	 * Set once a request is dispatched and cleared in onTimeout or onResponse; while true,
	 * requestAdsUpdate does nothing.
	 */
	private boolean requesting;

	public static SplashAdsBiz getInstance() {
		if (instance == null) {
			instance = new SplashAdsBiz();
		}

		return instance;
	}

	/**
	 * Example: updateTimes 100, 250, 180 store 250, which getLastUpdate then sends with the next
	 * request; a null or empty list gives -1 and leaves the preference untouched.
	 */
	private void saveLastUpdate(List<AdvertisingInfoBean> ads) {
		// find biggest timestamp in ads
		long last = -1;
		last = findLatestUpdate(ads);

		if (last != -1) {
			PreferenceUtil.putLong(PreferenceUtil.splashAdsLastUpdateTimeKey, last);
		}

		LogUtil2.debug(TAG, "last update timestamp = " + last);
	}

	/**
	 * First drops ads whose state is 0 or whose offlineTime has passed. For each kept ad the inner
	 * loop scans updateAds in order: a matching advertisingId replaces the ad, or removes it if
	 * the update's state is 0, and consumes that update; a non-matching update that is off or
	 * expired is removed and ends the scan for that ad. Leftover updates are appended. Example:
	 * ads [id 1], updates [id 1 state 1, id 2] gives [new id 1, id 2]. The caller's updateAds list
	 * is modified.
	 */
	private void mergeUpdatedAds(List<AdvertisingInfoBean> updateAds) {
		LogUtil2.debug(TAG, "resolveUpdatedAds");

		boolean result = updateAds != null && !updateAds.isEmpty();
		long now = System.currentTimeMillis();

		for (int i = 0; i < ads.size(); i++) {
			AdvertisingInfoBean x = ads.get(i);
			if (x.state == 0 || x.offlineTime < now) {
				// remove from ads
				ads.remove(i--);
				continue;
			}

			if (result) {
				for (int j = 0; j < updateAds.size(); j++) {
					AdvertisingInfoBean y = updateAds.get(j);
					if (x.advertisingId == y.advertisingId) {
						if (y.state == 0) {
							// remove from ads
							ads.remove(i--);
						} else {
							ads.set(i, y);
						}
						// Consuming the matched update keeps it out of the addAll below, so the
						// same id is not added twice.
						updateAds.remove(y);
						break;
					} else { // (x.advertisingId != y.advertisingId)
						if (y.state == 0 || y.offlineTime < now) {
							updateAds.remove(y);
							break;
						}
					}
				}
			}
		}

		// When updateAds was null or empty, the merge only prunes expired or disabled ads before
		// saving.
		if (result && !updateAds.isEmpty()) {
			ads.addAll(updateAds);
		}

		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug(TAG, "save cached ads size = " + ads.size());
		}

		// If every ad was pruned, this saves an empty list, which deletes the cache file.
		SplashAdsCache.saveCache(ads);
	}

	/**
	 * Weighted draw: each eligible ad's frequency is its weight. Example: frequencies 1 and 3 give
	 * sum 4 and key 0..3; key 0 picks the first, keys 1..3 become 0..2 after subtracting 1 and
	 * pick the second, so the odds are 1/4 and 3/4. Returns null if ads is empty or no ad
	 * qualifies.
	 */
	private SplashAd chooseBestAd() {
		SplashAd adInfoBean = null;

		if (ads == null || ads.isEmpty()) {
			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, "chooseTheBest null");
			}
		} else {
			long now = System.currentTimeMillis();
			List<AdvertisingInfoBean> availables = new ArrayList<AdvertisingInfoBean>();

			int sum = 0;
			for (AdvertisingInfoBean x : ads) {
				// An ad qualifies only if onlineTime <= now <= offlineTime and its image already
				// exists at the publish path.
				if (x.onlineTime > now || x.offlineTime < now
						|| !downloader.isImageCached(x.pictureUrl)) {
					continue;
				}
				sum += x.frequency;
				availables.add(x);
			}

			if (!availables.isEmpty()) {
				// Seeded with the current time in milliseconds, so the draw varies from launch to
				// launch.
				Random rand = new Random(now);
				int key = rand.nextInt(sum);
				for (AdvertisingInfoBean x : availables) {
					if (key < x.frequency) {
						adInfoBean = new SplashAd(x);
						if (LogUtil2.isDebugEnabled()) {
							LogUtil2.debug(TAG, "chooseTheBest ads.id = "
									+ x.advertisingId);
						}
						break;
					} else {
						key -= x.frequency;
					}
				}

				if (adInfoBean == null && LogUtil2.isDebugEnabled()) {
					LogUtil2.debug(TAG, "chooseTheBest null");
				}
			}
		}

		return adInfoBean;
	}

	public long findLatestUpdate(List<AdvertisingInfoBean> ads) {
		long last = -1;

		if (ads != null) {
			for (AdvertisingInfoBean x : ads) {
				if (x.updateTime > last) {
					last = x.updateTime;
				}
			}
		}

		return last;
	}

	private long getLastUpdate() {
		// Defaults to 0 when no update has been recorded yet.
		return PreferenceUtil.getLong(PreferenceUtil.splashAdsLastUpdateTimeKey, 0L);
	}

	/**
	 * Returns an ad only for an ACTION_MAIN intent while isRunningOrNeedRecover2 is false;
	 * otherwise it returns null and leaves ads untouched.
	 */
	public SplashAd getCurrentAd(Intent intent) {
		SplashAd adInfoBean = null;

		LogUtil2.debug(TAG, "getCurrentAvailableAds");

		String action = intent == null ? null : intent.getAction();
		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug(TAG, "intent action = "
					+ (action == null ? "null" : action));
		}

		// RUNNING is true exactly when isRunningOrNeedRecover2 returns false.
		final boolean RUNNING = RecoverActivityStore.isRunningOrNeedRecover2() ? false : true;
		final boolean MAIN_ACTION = Intent.ACTION_MAIN.equals(action) ? true
				: false;

		if (RUNNING && MAIN_ACTION) {
			List<AdvertisingInfoBean> snapshot = SplashAdsCache.readCache();
			if (snapshot != null) {
				if (LogUtil2.isDebugEnabled()) {
					LogUtil2.debug(TAG, "read size = " + snapshot.size());
				}

				// Replacing rather than merging makes the cache file the single source for this
				// draw.
				ads.clear();
				ads.addAll(snapshot);
			}

			adInfoBean = chooseBestAd();
		}

		return adInfoBean;
	}

	public void requestAdsUpdate() {
		LogUtil2.debug(TAG, "requestAdsUpdate");

		if (!requesting) {
			DisplayMetrics metrics = MyApplication.getInstance()
					.getResources().getDisplayMetrics();
			CoopenAdvertisingRequest coopenAdvertisingRequest = new CoopenAdvertisingRequest(
					metrics.widthPixels, metrics.heightPixels, getLastUpdate());

			if (LogUtil2.isDebugEnabled()) {
				LogUtil2.debug(TAG, coopenAdvertisingRequest.toString());
			}

			coopenAdvertisingRequest
					.setListener(new TimeoutListener<CoopenAdvertisingResponse>(
							TAG) {

						@Override
						public void onTimeout() {
							LogUtil2.debug(TAG, "requestAdsUpdate failed");
							requesting = false;
							// Only the timeout path calls destroy here; after a response, destroy
							// comes from the download callbacks.
							destroy();
						}

						@Override
						public void onResponse(
								CoopenAdvertisingResponse response) {
							List<AdvertisingInfoBean> updateAds = response
									.getAds();

							if (LogUtil2.isDebugEnabled()) {
								LogUtil2.debug(
										TAG,
										"requestAdsUpdate success, update size["
												+ (updateAds == null ? "-1"
														: updateAds.size())
												+ "]");
							}

							// Order matters: the merge must run before downloadUpdatedImages so
							// getUncachedImageUrls scans the merged ads.
							saveLastUpdate(updateAds);
							mergeUpdatedAds(updateAds);
							downloadUpdatedImages();

							requesting = false;
						}
					});
			MyApplication.getInstance().detachHandler(coopenAdvertisingRequest);
			requesting = true;
		}
	}

	private void downloadUpdatedImages() {
		List<String> needDownloads = getUncachedImageUrls();
		// When every image is already cached, no download starts and destroy is not called on this
		// path.
		if (needDownloads != null && needDownloads.size() != 0) {
			LogUtil2.debug(TAG, "need downloadUpdated");
			downloader.downloadAll(
					needDownloads.toArray(new String[needDownloads.size()]),
					new AuthListener.Adapter2() {

						@Override
						public void onUpdate(DownloadTask task) {
							LogUtil2.debug(TAG, "finish all downloads");
							destroy();
						}

						@Override
						public void onError(int res) {
							if (LogUtil2.isDebugEnabled()) {
								LogUtil2.debug(TAG, "downloadUpdated error = "
										+ res);
							}
							destroy();
						}
					});
		} else {
			LogUtil2.debug(TAG, "no need downloadUpdate");
		}
	}

	private void destroy() {
		LogUtil2.debug(TAG, "destroy");
		instance = null;
	}

	/**
	 * Duplicate URLs appear once per ad that references them.
	 */
	public List<String> getUncachedImageUrls() {
		List<String> uris = new ArrayList<String>();
		for (AdvertisingInfoBean x : ads) {
			if (!downloader.isImageCached(x.pictureUrl)) {
				uris.add(x.pictureUrl);
			}
		}

		return uris;
	}

	private interface FileCopyCallback {
		public void onCopied(File origin, File target, boolean success);
	}

	/**
	 * Local file names come from the last path part of the URL, so two URLs ending in the same
	 * file name share one temp and one publish file.
	 */
	private class AdDownloader {
		public void downloadFile(final String url, String tempPath,
				final AuthListener listener) {
			try {
				new DownloadTask(MyApplication.getInstance(), url, tempPath,
						listener).execute();
			} catch (MalformedURLException e) {
				// A malformed URL is reported through the same onError path as a failed download,
				// with code 3.
				listener.onError(3);
			}
		}

		public void downloadAll(final String[] urls,
				final AuthListener listener) {
			// Downloads run one at a time: index counts finished URLs, the next download starts
			// only after the copy callback, and the first error stops the chain. urls must hold at
			// least one element.
			downloadFile(urls[0], getTempPath(urls[0]), new AuthListener.Adapter2() {

				private int index = 0;

				@Override
				public void onUpdate(final DownloadTask task) {
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug(TAG,
								"image["
										+ LocalFileUtil
												.getFileNameFromPath(urls[index])
										+ "] download finish");
					}

					// The same listener, with its index, is reused for every later download in the
					// chain.
					final AuthListener.Adapter2 self = this;

					// move file
					File sourceFile = new File(getTempPath(urls[index]));
					File targetFile = new File(getLocalPath(urls[index]));
					new FileCopyTask(sourceFile, targetFile,
							new FileCopyCallback() {

								@Override
								public void onCopied(File origin, File target,
										boolean success) {
									// The temp file is deleted whether or not the copy succeeded.
									boolean deleted = origin.delete();
									if (LogUtil2.isDebugEnabled()) {
										String fileName = LocalFileUtil
												.getFileNameFromPath(urls[index]);
										LogUtil2.debug(TAG, "image["
												+ fileName + "] copied "
												+ success);
										LogUtil2.debug(TAG, "temp image["
												+ fileName + "] deleted "
												+ deleted);
									}

									// go next ?
									index++;
									// After the last URL, the caller's onUpdate gets the task of
									// the final download.
									if (index == urls.length) {
										listener.onUpdate(task);
									} else {
										downloadFile(urls[index],
												getTempPath(urls[index]), self);
									}
								}

							}).execute();
				}

				@Override
				public void onError(int res) {
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug(TAG,
								"image["
										+ LocalFileUtil
												.getFileNameFromPath(urls[index])
										+ "] download failed, abort queue");
					}
					listener.onError(res);
				}

				@Override
				public void onSuccess(DownloadTask task) {
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug(TAG,
								"image["
										+ LocalFileUtil
												.getFileNameFromPath(urls[index])
										+ "] = " + task.getProgress() + "%");
					}
				}
			});
		}

		public boolean isImageCached(String url) {
			return LocalFileUtil.isFileExists(getLocalPath(url));
		}

		public String getTempPath(String url) {
			String fileName = LocalFileUtil.getFileNameFromPath(url);
			return LocalFileUtil.getAdsSplashImageTempPath(fileName);
		}

		public String getLocalPath(String url) {
			String fileName = LocalFileUtil.getFileNameFromPath(url);
			return LocalFileUtil.getAdsSplashImagePublishPath(fileName);
		}
	}

	/**
	 * AsyncTask runs copyFile on a background thread, and onPostExecute delivers the result to the
	 * callback on the main thread.
	 */
	private class FileCopyTask extends AsyncTask<Void, Void, Boolean> {

		private File source;
		private File target;

		private FileCopyCallback callback;

		public FileCopyTask(File source, File target, FileCopyCallback callback) {
			this.source = source;
			this.target = target;
			this.callback = callback;
		}

		protected Boolean doInBackground(Void... params) {
			return copyFile();
		}

		protected void onPostExecute(Boolean result) {
			notifyResult(result);
		}

		/**
		 * A missing target is created, with its parent directories if needed, and then filled; a
		 * failed creation or an IOException gives false. An existing target is overwritten through
		 * copyFileSafely and is deleted if that fails.
		 */
		protected Boolean copyFile() {
			Boolean result = true;

			if (!target.exists()) {
				// create file
				try {
					File parentFile = target.getParentFile();
					if (parentFile.exists()) {
						result = target.createNewFile();
						LocalFileUtil.copyFile(source, target);
						if (result) {
							LocalFileUtil.copyFile(source, target);
						}
					} else {
						result = parentFile.mkdirs();
						if (result) {
							result = target.createNewFile();
							if (result) {
								LocalFileUtil.copyFile(source, target);
							}
						}
					}
				} catch (IOException e) {
					result = false;
				}
			} else {
				result = LocalFileUtil.copyFileSafely(source, target);
				if (!result) {
					// delete target
					target.delete();
				}
			}

			return result;
		}

		protected void notifyResult(Boolean result) {
			super.onPostExecute(result);

			if (callback != null) {
				callback.onCopied(source, target, result);
			}
		}
	}

	/**
	 * Display data for one chosen ad; imagePath points at the publish copy, which chooseBestAd has
	 * already checked exists.
	 */
	public class SplashAd {
		public final long adId;
		public String imagePath;
		public String link;
		public int type;
		public int duration;

		public SplashAd(AdvertisingInfoBean adInfo) {
			imagePath = downloader.getLocalPath(adInfo.pictureUrl);
			link = adInfo.jumpUrl;
			type = adInfo.stayTime;
			duration = adInfo.open;
			adId = adInfo.advertisingId;
		}
	}
}
