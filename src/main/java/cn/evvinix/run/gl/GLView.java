/*
 * GLSurfaceView that sets up an OpenGL ES 2 context on a transparent surface and installs a
 * GLRenderer. Its add and remove methods forward sprites and animation players to the renderer as
 * frame listeners, and onFrame is an empty hook that the renderer calls each frame.
 */
package cn.evvinix.run.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.evvinix.run.animation.AnimationPlayer;
import cn.evvinix.run.render.sprite.TextureSprite;

public class GLView extends GLSurfaceView {
	private GLRenderer renderer;

	public GLView(final Context context) {
		super(context);
		initView(context);
	}

	public GLView(final Context context, final AttributeSet attr) {
		super(context, attr);
		initView(context);
	}

	public void onFrame() {
	}

	void initView(final Context context) {
		setEGLContextClientVersion(2);
		// Requests eight bits for each colour and alpha channel, a 16-bit depth buffer and no
		// stencil.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		renderer = new GLRenderer(context, this);
		setRenderer(renderer);
	}

	public void addSprite(final TextureSprite s) {
		renderer.addNode(s);
	}

	public void requestFrame() {
		renderer.refresh();
	}

	public void addCommand(final AnimationPlayer s) {
		renderer.addNode(s);
	}

	public void removeSprite(final TextureSprite s) {
		renderer.removeNode(s);
	}

	public void removeCommand(final AnimationPlayer s) {
		renderer.removeNode(s);
	}
}
