/*
 * Sprite whose texture is loaded asynchronously by name once it is attached to an
 * EnterFrameRunner. onAttach(EnterFrameRunner) moves the sprite between runners' graphics, adopts
 * the runner's default program and starts a texture load when no usable texture is present.
 * onLoaded then sizes the sprite from the texture and installs it. The quad is placed around an
 * anchor given as a fraction of its size.
 */
package cn.evvinix.run.render.sprite;

import cn.evvinix.run.animation.EnterFrameListener;
import cn.evvinix.run.animation.EnterFrameRunner;
import cn.evvinix.run.animation.ResourceLoadCallback;
import cn.evvinix.run.animation.LoadTask;
import cn.evvinix.run.gl.animation.animator.Animator2;
import cn.evvinix.run.gl.animation.animator.AnimationTarget;
import cn.evvinix.run.gl.BlendMode;
import cn.evvinix.run.gl.GLTexture2D;
import cn.evvinix.run.gl.SpriteBase;
import cn.evvinix.run.utils.LogUtil2;

public class TextureSprite extends SpriteBase implements AnimationTarget, EnterFrameListener, ResourceLoadCallback {
	private EnterFrameRunner host = null;
	private Animator2 renderTask = null;
	private final String name;
	
	public TextureSprite(String name) {
		// Shader and texture start null; the shader comes from the runner and the texture from the
		// load.
		super(null, BlendMode.PREMULTIPLIED_ALPHA, null);
		this.name = name;
	}
	
	@Override
	public Object onLoaded(String path, Object data, boolean isDone) {
		GLTexture2D tex = null;
		if (data instanceof GLTexture2D) {
			tex = (GLTexture2D) data;
		} else {
			// Raw data is wrapped in a new texture, which is then loaded from that data.
			tex = new GLTexture2D(path);
			tex.onLoaded(path, data, isDone);
		}
		if (tex != null) {
			// Texture size is used only when no bounds were set, so explicit bounds take
			// precedence.
			if (getWidth() <= 0 || getHeight() <= 0) {
				setBounds(0, 0, tex.getWidth(), tex.getHeight());
			}
			// Maps the whole texture, 0 to 1 on both axes.
			setRect(0, 0, 1, 1);
		}
		// The texture is installed only while the sprite is held by a depth buffer; otherwise it
		// is only returned to the loader.
		if (isAttached()) {
			onAttach(tex);
		}
		return tex;
	}
	
	@Override
	public void onLoadFailed(String path) {
		if (LogUtil2.isWarnEnabled()) {
			LogUtil2.warn("RASprite", "[加载纹理] [失败] [" + path + "]");
		}
	}
	
	@Override
	public void commit() {
		if (renderTask != null) {
			renderTask.detach();
		}
		renderTask = null;
	}
	
	@Override
	public boolean isFinished() {
		// True exactly while a runner is attached.
		return host != null;
	}
	
	@Override
	public void onAttach(EnterFrameRunner host) {
		if (this.host != host) {
			if (this.host != null) {
				this.host.graphics.removeItem(this);
			}
			this.host = host;
			if (this.host != null) {
				setShader(this.host.graphics.defaultProgram);
				this.host.graphics.addItem(this);
				// A load starts only when there is no texture or the current one has been
				// unloaded.
				if (getTexture() == null || getTexture().isUnloaded()) {
					EnterFrameRunner.loadAsync(this.host, name, this, LoadTask.LoadType.LoadTypeTexture);
				}
			}
		}
	}
	
	@Override
	public void onDetach(EnterFrameRunner host) {
		if (this.host != null) {
			this.host.graphics.removeItem(this);
		}
		this.host = null;
	}
	
	@Override
	public void tick(long timeElapsed) {
		if (renderTask != null && renderTask.isRunning()) {
			renderTask.update();
		}
	}
	
	@Override
	public void updateVertices() {
		// Offsets are recomputed from the anchor on every update, replacing those passed to
		// setBounds: anchor 0.5 with width 64 and scale 2 gives offsetX -32, scaledOffsetX -64 and
		// scaledWidth 128, which centres the quad on posX. setAnchor does not call this, so a new
		// anchor appears only after the next position, bounds or scale change.
		offsetX = (int) (-anchorX * width);
		offsetY = (int) (-anchorY * height);
		scaledOffsetX = (int) (scale * offsetX);
		scaledOffsetY = (int) (scale * offsetY);
		scaledWidth = (int) (scale * width);
		scaledHeight = (int) (scale * height);
		super.updateVertices();
	}
	
	public String getName() {
		return name;
	}
}
