/*
 * GLSurfaceView callback that hands frame work to an EnterFrameRunner. On surface creation it
 * resets the runner's cache and sets a transparent clear colour. On each size change it rebuilds
 * the matrix passed to renderFrame, and each frame it clears, calls the view's onFrame hook, then
 * renders.
 */
package cn.evvinix.run.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import cn.evvinix.run.animation.EnterFrameListener;
import cn.evvinix.run.animation.EnterFrameRunner;

public class GLRenderer implements GLSurfaceView.Renderer {
	private final GLView view;
	private final EnterFrameRunner batch;
	private final float[] mvpMatrix;
	private final float[] orthoMatrix;
	private final float[] viewMatrix;

	public GLRenderer(final Context context, final GLView view) {
		mvpMatrix = new float[16];
		orthoMatrix = new float[16];
		viewMatrix = new float[16];
		this.view = view;
		batch = new EnterFrameRunner(context);
	}

	public void refresh() {
		batch.releaseAll();
	}

	public void addNode(final EnterFrameListener node) {
		batch.addListener(node);
	}

	public void removeNode(final EnterFrameListener node) {
		batch.removeListener(node);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		GLES20.glClear(16640);
		view.onFrame();
		batch.renderFrame(mvpMatrix);
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		batch.setViewport(width, height);
		GLES20.glViewport(0, 0, width, height);
		// The projection spans x from 0 to width and y from -height to 0. The eye sits at z = -3
		// with up (0, -1, 0), so the z = 0 plane lies at distance 3, the near bound.
		Matrix.orthoM(orthoMatrix, 0, 0f, width, -height, 0f, 3f, 7f);
		Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, -3f, 0.0f, 0.0f, 0.0f, 0.0f, -1f, 0.0f);
		Matrix.multiplyMM(mvpMatrix, 0, orthoMatrix, 0, viewMatrix, 0);
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		batch.resetCache();
		GLES20.glClearColor(0f, 0f, 0f, 0f);
	}
}
