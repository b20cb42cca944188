/*
 * Loads one resource by path, either decoded into a Bitmap or read fully into a ByteBuffer2, and
 * hands the result to a primary callback. load() reads through the static opener and sets loaded
 * only if it finishes without throwing. deliver() runs afterwards and reports failure if loaded is
 * still false. For textures, the primary callback turns the bitmap into a GLTexture2D, which is
 * put in the EnterFrameRunner cache and passed on to callbacks registered with addWaiter.
 */
package cn.evvinix.run.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.evvinix.run.gl.GLTexture2D;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.utils.LogUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class LoadTask {

	public enum LoadType {

		LoadTypeByteArray,
		LoadTypeTexture,
		
	}
	
	public static interface StreamOpener {
	
		InputStream open2(String path) throws IOException;
		
	}
	
	/**
	 * Shared by every task, so it must be set before any load() call.
	 */
	public static StreamOpener opener;

	public final EnterFrameRunner cache;

	public final String path;

	public final LoadType type;

	public final ResourceLoadCallback loader;

	private boolean loaded;

	/**
	 * Extra callbacks for the same path; the list is created on the first addWaiter call, and
	 * deliver() notifies it only for textures.
	 */
	private LinkedList<ResourceLoadCallback> waiters = null;

	private Bitmap bitmap = null;

	private ByteBuffer2 data = null;

	public LoadTask(EnterFrameRunner cache, String path, ResourceLoadCallback loader, LoadType loadType) {
		this.cache = cache;
		this.path = path;
		this.loader = loader;
		this.type = loadType;
		this.loaded = false;
	}

	public void load() throws IOException {
		switch (type) {
		case LoadTypeTexture: {
			bitmap = BitmapFactory.decodeStream(opener.open2(path));
			loaded = true;
		}
			break;
		default: {
			InputStream stream = opener.open2(path);
			// The one spare slot lets the loop detect more data than available() reported; e.g.
			// available 10 gives 11 bytes, and a full read of 11 doubles the buffer to 22.
			byte[] buf = new byte[stream.available() + 1];
			int readed = 0;
			int offset = 0;
			// read everything, doubling the buffer whenever it fills up
			while ((readed = stream.read(buf, offset, buf.length - offset)) > 0) {
				offset += readed;
				if (offset >= buf.length) {
					byte[] copy = new byte[buf.length * 2];
					System.arraycopy(buf, 0, copy, 0, buf.length);
					buf = copy;
				}
			}
			data = new ByteBuffer2(buf);
			loaded = true;
		}
			break;
		}
	}

	/**
	 * Skips the primary loader and any callback already queued, so each callback is notified at
	 * most once.
	 */
	protected void addWaiter(ResourceLoadCallback loader) {
		if (loader != this.loader) {
			if (waiters == null) {
				waiters = new LinkedList<ResourceLoadCallback>();
			} else if (waiters.contains(loader)) {
				return;
			}
			waiters.add(loader);
		}
	}

	public void deliver() throws UnsupportedEncodingException {
		if (!loaded) {
			loader.onLoadFailed(path);
		} else {
			switch (type) {
			case LoadTypeTexture: {
				GLTexture2D tex = null;
				try {
					// The primary callback's return value is taken as the texture; if it throws,
					// tex stays null.
					tex = (GLTexture2D) loader.onLoaded(path, bitmap, false);
				} catch (final Throwable ex) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error("LoadTask", "[完成任务] [加载纹理异常] [" + path + "]", ex);
					}
				}

				// The cache entry is written even when tex is null.
				cache.putCache(path, tex);
				if (waiters != null) {
					if (tex == null) {
						for (final ResourceLoadCallback l : waiters) {
							l.onLoadFailed(path);
						}
					} else {
						for (final ResourceLoadCallback l : waiters) {
							l.onLoaded(path, tex, false);
						}
					}
				}
			}
				break;

			default:
				loader.onLoaded(path, data, false);
				break;
			}
		}
	}

}
