/*
 * Reference-counted GL texture loaded from a path through EnterFrameRunner. textureId stays
 * negative while unloaded. The first retain starts an asynchronous load whose callback creates the
 * GL texture, and the last release gives the id back to the loader.
 */
package cn.evvinix.run.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import cn.evvinix.run.animation.EnterFrameRunner;
import cn.evvinix.run.animation.LoadTask;
import cn.evvinix.run.animation.ResourceLoadCallback;

public class GLTexture2D implements ResourceLoadCallback {
	public final String path;
	protected int textureId;
	public int width;
	public int height;
	private int refCount;
	public EnterFrameRunner loader;

	public GLTexture2D(final String path) {
		textureId = -1;
		width = 0;
		height = 0;
		refCount = 0;
		loader = null;
		this.path = path;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public Object onLoaded(final String path, final Object data, final boolean fromCache) {
		final Bitmap bitmap = (Bitmap) data;
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			final int[] textureIds = new int[1];
			GLES20.glGenTextures(1, textureIds, 0);
			textureId = textureIds[0];
			GLES20.glBindTexture(3553, textureId);
			GLES20.glTexParameteri(3553, 10241, 9729);
			GLES20.glTexParameteri(3553, 10240, 9729);
			GLES20.glTexParameteri(3553, 10242, 33071);
			GLES20.glTexParameteri(3553, 10243, 33071);
			GLUtils.texImage2D(3553, 0, bitmap, 0);
			bitmap.recycle();
			DepthBuffer.checkGlError("GLTexture2D.loaded()");
			return this;
		}
		return null;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Counts from 1 after any underflow, and requests a load whenever the texture is still
	 * unloaded.
	 */
	public synchronized void retain() {
		if (refCount <= 0) {
			refCount = 1;
		} else {
			++refCount;
		}
		if (isUnloaded()) {
			EnterFrameRunner.loadAsync(loader, path, this,
					LoadTask.LoadType.LoadTypeTexture);
		}
	}

	@Override
	public void onLoadFailed(final String path) {
	}

	public synchronized void release() {
		// Only a loaded texture whose count reaches zero hands its id to the loader and becomes
		// unloaded.
		if (--refCount <= 0 && !isUnloaded()) {
			loader.recordTexture(textureId);
			textureId = -1;
		}
	}

	public boolean isUnloaded() {
		return textureId < 0;
	}

	public synchronized void reload() {
		// Marks the texture unloaded, and requests a new load only while it is still referenced.
		textureId = -1;
		if (refCount > 0) {
			EnterFrameRunner.loadAsync(loader, path, this,
					LoadTask.LoadType.LoadTypeTexture);
		}
	}
}
