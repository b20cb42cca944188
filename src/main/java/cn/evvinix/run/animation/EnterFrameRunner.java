/*
 * Drives per-frame animation and resource loading for a GL renderer. One static worker thread,
 * shared by every instance, takes LoadTasks from a static queue and runs them. Tasks tied to a
 * runner are delivered later on that runner's render thread in renderFrame, and the rest on the
 * worker. Texture loads are deduplicated through a per-runner cache that holds the pending task or
 * the finished result. renderFrame also deletes recorded GL textures, ticks a snapshot of the
 * listeners, then draws.
 */
package cn.evvinix.run.animation;

import android.content.Context;
import android.opengl.GLES20;

import cn.evvinix.run.gl.DepthBuffer;
import cn.evvinix.run.gl.GLTexture2D;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EnterFrameRunner {

	
	/**
	 * Wall-clock milliseconds; every tick and play time uses this base.
	 */
	public static long now() {
		return System.currentTimeMillis();
	}
	
	private static Thread workerThread = null;
	private static LinkedList<LoadTask> loadQueue = new LinkedList<LoadTask>();
	private List<EnterFrameListener> listeners = new LinkedList<EnterFrameListener>();
	private ConcurrentHashMap<EnterFrameListener, Integer> listenerIndex = new ConcurrentHashMap<EnterFrameListener, Integer>();
	private LinkedList<LoadTask> completedTasks = new LinkedList<LoadTask>();
	private ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<String, Object>();
	private int textureCount = 0;
	/**
	 * GL texture names waiting for deletion on the render thread; the array doubles in size when
	 * full.
	 */
	private int[] textureIds = new int[8];
	public final DepthBuffer graphics = new DepthBuffer();

	/**
	 * Only the first runner constructed starts the worker and sets the task opener; the class lock
	 * keeps concurrent constructors from starting two.
	 */
	public EnterFrameRunner(Context context) {
		synchronized (EnterFrameRunner.class) {
			if (workerThread == null) {
				LoadTask.opener = LiveResourceManager.getInstance();
				workerThread = new Thread("ResLoadWorker") {
					@Override
					public void run() {
						try {
							workerLoop();
						} catch (Throwable e) {
						}
					}
				};
				workerThread.start();

			}
		}
	}

	/**
	 * Returns true only when a cached texture was handed to the callback synchronously on the
	 * calling thread. While a texture is pending, the cache holds its LoadTask so later callers
	 * wait on it; non-texture loads are always queued afresh.
	 */
	public static boolean loadAsync(EnterFrameRunner graphics, String path, ResourceLoadCallback callback, LoadTask.LoadType type) {
		LogUtil2.debug("EnterFrameRunner", "loadAsync");
		LogUtil2.debug("EnterFrameRunner", "[url] = " + path);
		if (type == LoadTask.LoadType.LoadTypeTexture) { // 纹理资源不重复加载
			if (graphics == null) {
				if (LogUtil2.isErrorEnabled()) {
					LogUtil2.error("EnterFrameRunner", "[异步加载纹理] [缺乏上下文] [" + path + "]");
				}
				return false;
			}
			synchronized (loadQueue) {
				LoadTask task;
				Object err = graphics.cache.get(path);
				// The path is queued anew when nothing is cached or the cached entry is this same
				// callback.
				if (err == null || err == callback) {
					// 如果缓存中没有完成加载的内容，则执行任务加入
					task = new LoadTask(graphics, path, callback, type);
					graphics.cache.put(path, task);
					loadQueue.add(task);
					loadQueue.notifyAll();
					return false;
				} else if (err instanceof LoadTask) {
					((LoadTask) err).addWaiter(callback);
					return false;
				} else { // 缓存中存在，直接在调用此方法的线程（如当前OpenGL.Thread）中[同步]地通知结果
					try {
						callback.onLoaded(path, err, true);
					} catch (Throwable e) {
						if (LogUtil2.isErrorEnabled()) {
							LogUtil2.error("EnterFrameRunner", "[异步加载纹理] [从缓存中获得] [异常] [" + path + "]", e);
						}
					}
					return true;
				}


			}
		} else { // 非纹理资源不做缓存
			LoadTask task = new LoadTask(graphics, path, callback, type);
			synchronized (loadQueue) {
				loadQueue.add(task);
				loadQueue.notifyAll();
			}
			return false;
		}
	}

	/**
	 * Waits on the queue monitor for a task, runs the load outside the lock so new requests are
	 * not blocked, then passes the task on. A load that throws is logged, followed by a 100 ms
	 * pause, and the task is still passed on.
	 */
	private static void workerLoop() {
		LoadTask task;
		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug("EnterFrameRunner", "[LoaderWorker] [启动]");
		}

		while (!workerThread.isInterrupted()) {
			synchronized (loadQueue) {
				if (loadQueue.isEmpty()) {
					try {
						loadQueue.wait();
					} catch (Throwable err) {
						if (LogUtil2.isErrorEnabled()) {
							LogUtil2.error("EnterFrameRunner", "[LoaderWorker] [等待队列异常] [" + loadQueue.size() + "]", err);
						}
						try {
							Thread.sleep(100);
						} catch (Throwable t) {
						}
					}
				}
				// The queue is checked again because wait can return with nothing added.
				task = loadQueue.isEmpty() ? null : loadQueue.removeFirst();
			}

			if (task == null) {
				continue;
			}


			// 在工作线程中完成[耗时]加载
			try {
				task.load();
				if (LogUtil2.isDebugEnabled()) {
					LogUtil2.debug("EnterFrameRunner", "exec task : "+ task.path);
				}
			} catch (Throwable err) {
				if (LogUtil2.isErrorEnabled()) {
					LogUtil2.error("EnterFrameRunner", "[LoaderWorker] [执行任务异常] [" + task.path + "]", err);
				}
				try {
					Thread.sleep(100);
				} catch (Throwable t) {
				}
			}

			// 如果存在上下文则在OpenGL.Thread中异步通知结果，否则（非纹理异步加载）在当前工作线程中同步通知
			if (task.cache != null) {
				synchronized (task.cache.completedTasks) {
					task.cache.completedTasks.add(task);
				}
			} else {
				try {
					task.deliver();
				} catch (Throwable err) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error("EnterFrameRunner", "[LoaderWorker] [无上下文完成加载] [异常] [" + task.path + "]", err);
					}
				}
			}
		}
	}

	/**
	 * Uses the completedTasks lock, the same one renderFrame holds while deleting, so ids recorded
	 * from any thread are deleted on the next frame.
	 */
	public void recordTexture(int glTextureId) {
		synchronized (completedTasks) {
			if (textureIds.length <= textureCount) {
				int[] oldTetureIds = textureIds;
				textureIds = new int[textureIds.length * 2];
				System.arraycopy(oldTetureIds, 0, textureIds, 0, oldTetureIds.length);
			}
			textureIds[textureCount++] = glTextureId;
		}
	}

	public void setViewport(int width, int height) {
		graphics.setViewSize(width, height);
	}

	/**
	 * Duplicate adds are ignored; listenerIndex keeps each listener's list position so removal can
	 * find it.
	 */
	public synchronized void addListener(EnterFrameListener listener) {
		if (listenerIndex.get(listener) == null) {
			listenerIndex.put(listener, listeners.size());
			listeners.add(listener);
			listener.onAttach(this);
		}
	}

	/**
	 * Stored under the loadQueue lock so it cannot race loadAsync's lookup; afterwards loadAsync
	 * answers this path synchronously from the texture.
	 */
	public void putCache(String path, GLTexture2D texture) {
		synchronized (loadQueue) {
			cache.put(path, texture);
			if (texture != null) {
				texture.loader = this; // 记录缓存中对应的上下文
			}
		}
	}

	/////////////////////////////////////////////////////////////
	//
	// OpenGL 主渲染线程
	//
	/////////////////////////////////////////////////////////////


	public void renderFrame(float[] modelViewMatrix) {
		// Runs on the render thread: pending deletions and completed-task deliveries come first,
		// so the callbacks can use GL state.
		synchronized (completedTasks) {
			if (textureCount > 0) {
				GLES20.glDeleteTextures(textureCount, textureIds, 0);
				DepthBuffer.checkGlError("glDeleteTextures");
				textureCount = 0;
			}
			Iterator<LoadTask> it = completedTasks.iterator();
			while (it.hasNext()) {
				LoadTask task = it.next();
				try {
					task.deliver(); // 在OpenGL线程中运行
				} catch (Throwable err) {
					if (LogUtil2.isErrorEnabled()) {
						LogUtil2.error("EnterFrameRunner", "[完成加载任务] [异常] [" + task.path + "]", err);
					}
				}
			}
			completedTasks.clear();
		}

		List<EnterFrameListener> enterFrameListenerList;
		long now = now();
		// Listeners are copied under the instance lock, so a tick can add or remove listeners
		// without disturbing this loop; a listener that throws is logged and the rest still tick.
		synchronized (this) {
			enterFrameListenerList = new ArrayList<EnterFrameListener>(listeners);
		}
		Iterator<EnterFrameListener> it = enterFrameListenerList.iterator();
		while (it.hasNext()) {
			EnterFrameListener o = (EnterFrameListener) it.next();
			try {
				o.tick(now);
			} catch (Throwable err) {
				if (LogUtil2.isErrorEnabled()) {
					LogUtil2.error("EnterFrameRunner", "[运行帧] [执行动画] [" + o + "] [异常]", err);
				}
			}
		}

		try {
			this.graphics.beginFrame();
			this.graphics.draw(modelViewMatrix);
		} catch (Throwable err) {
			if (LogUtil2.isErrorEnabled()) {
				LogUtil2.error("EnterFrameRunner", "[运行帧] [更新与绘制] [异常]", err);
			}
		}
	}

	/**
	 * Reloads each cached texture after the depth buffer is reset; entries that are still pending
	 * tasks are left alone.
	 */
	public void resetCache() {
		graphics.reset();
		// 缓存中的纹理重新加载
		synchronized (loadQueue) {
			Collection<Object> cached = cache.values();
			Iterator<Object> it = cached.iterator();
			while (it.hasNext()) {
				Object item = it.next();
				if (item instanceof GLTexture2D) {
					((GLTexture2D) item).reload();
				}
			}
		}
	}

	/**
	 * Removes by stored position, then renumbers the later listeners, whose positions drop by one:
	 * removing position 1 of 4 updates the entries that were at 2 and 3.
	 */
	public synchronized void removeListener(EnterFrameListener listener) {
		Integer index = listenerIndex.get(listener);
		if (index != null) {
			int position = index;
			listenerIndex.remove(listener);
			listeners.remove(position);
			int size = listeners.size();
			while (position < size) {
				listenerIndex.put(listeners.get(position), position);
				++position;
			}
			listener.onDetach(this);
		}
	}

	/**
	 * Clears queued loads and every listener without calling onDetach, and interrupts the shared
	 * worker; a runner created afterwards starts a new one.
	 */
	public void  releaseAll(){
		LogUtil2.debug("EnterFrameRunner","release");
		loadQueue.clear();
		listenerIndex.clear();
		listeners.clear();
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
	}
}
