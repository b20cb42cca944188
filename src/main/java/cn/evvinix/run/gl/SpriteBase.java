/*
 * Holds one textured quad as 20 floats, five per corner, with corner positions written by
 * updateVertices and texture coordinates written by setRect or setVertices. Setters for position,
 * bounds and scale recompute the cached scaled sizes and corner positions at once, while setAnchor
 * only stores values for a subclass to use. A DepthBuffer holds the sprite between onAdded and
 * onRemoved, and during that time the current texture carries one retain. getOrder pushes the quad
 * into that buffer when the texture is loaded, and texture swaps through onAttach keep the retain
 * count balanced.
 */
package cn.evvinix.run.gl;

import java.util.Random;

public class SpriteBase implements Renderable {
	/**
	 * Corner k occupies indices 5k to 5k+4: its x and y sit at 5k and 5k+1, and its texture u and
	 * v at 5k+3 and 5k+4.
	 */
	private final float[] vertices = new float[20];
	protected float posX = 0, posY = 0;
	protected int priority = 0, sortKey = 0, offsetX = 0, offsetY = 0, width = 0, height = 0;
	protected int scaledOffsetX = 0, scaledOffsetY = 0, scaledWidth = 0, scaledHeight = 0;
	protected float angle = 0, scale = 1f, anchorX = 0f, anchorY = 0f;
	protected double cos = 1.0, sin = 0.0;
	/**
	 * attached is true only between onAdded and onRemoved, and it gates every retain and release
	 * of the texture.
	 */
	protected boolean attached = false, rotated = false, mirrored = false;
	protected int randomShift;
	protected GLProgram shader;
	protected BlendMode blend;
	protected GLTexture2D texture;
	protected DepthBuffer parent = null;
	
	public SpriteBase(GLProgram shader, BlendMode mode, GLTexture2D texture) {
		randomShift = new Random().nextInt(1024);
		this.shader = shader;
		blend = mode;
		// Runs while attached is still false, so the texture is stored without a retain; onAdded
		// takes that retain later.
		onAttach(texture);
	}
	
	@Override
	public int compareTo(Object o) {
		// Orders by priority alone; an object that is not a SpriteBase compares as equal (0).
		int ret = 0;
		if (o instanceof SpriteBase) {
			SpriteBase other = (SpriteBase) o;
			ret = priority - other.priority;
		}
		return ret;
	}
	
	@Override
	public int getOrder() {
		// Submits this quad to the parent buffer and reports one quad, or reports 0 when there is
		// no texture or it has been unloaded; parent is only set once onAdded has run.
		if (texture != null && !texture.isUnloaded()) {
			parent.queueQuad(texture, shader, blend);
			parent.appendVertices(vertices, 1);
			return 1;
		} else {
			return 0;
		}
	}
	
	@Override
	public void onAdded(DepthBuffer parent) {
		this.parent = parent;
		attached = true;
		// Takes the retain that the constructor and onAttach skip while the sprite is detached.
		if (texture != null) {
			texture.retain();
		}
	}
	
	@Override
	public void onRemoved() {
		parent = null;
		// Releases the texture while attached is still true; clearing attached first would skip
		// the release and leave one retain behind.
		onAttach((GLTexture2D) null);
		attached = false;
	}
	
	public float getPosX() {
		return posX;
	}
	
	public void setX(float x) {
		// Vertices are rebuilt only when the coordinate actually changes.
		if (posX != x) {
			posX = x;
			updateVertices();
		}
	}
	
	public float getPosY() {
		return posY;
	}
	
	public void setY(float y) {
		if (posY != y) {
			posY = y;
			updateVertices();
		}
	}
	
	public boolean isAttached() {
		return attached;
	}
	
	public void setPriority(int p) {
		if (priority != p) {
			priority = p;
			sortKey = priority << (randomShift + 10);
		}
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getScaledWidth() {
		return scaledWidth;
	}
	
	public int getScaledHeight() {
		return scaledHeight;
	}
	
	public void setAnchor(float ancX, float ancY) {
		anchorX = ancX;
		anchorY = ancY;
	}
	
	/**
	 * Offsets and sizes are truncated after scaling: scale 1.5 with width 33 gives a scaledWidth
	 * of 49.
	 */
	public void setBounds(int ofsx, int ofsy, int w, int h) {
		offsetX = ofsx;
		offsetY = ofsy;
		width = w;
		height = h;
		scaledOffsetX = (int) (scale * offsetX);
		scaledOffsetY = (int) (scale * offsetY);
		scaledWidth = (int) (scale * width);
		scaledHeight = (int) (scale * height);
		updateVertices();
	}
	
	public void setScale(float s) {
		// Any nonzero difference counts as a change, so only an identical scale is skipped.
		if (Math.abs(scale - s) > Float.MIN_VALUE) {
			scale = s;
			scaledOffsetX = (int) (scale * offsetX);
			scaledOffsetY = (int) (scale * offsetY);
			scaledWidth = (int) (scale * width);
			scaledHeight = (int) (scale * height);
			updateVertices();
		}
	}
	
	/**
	 * Texture coordinates follow the same corner order that updateVertices uses for positions:
	 * (rx,ry), (rx,ry+rh), (rx+rw,ry+rh), (rx+rw,ry).
	 */
	public void setRect(float rx, float ry, float rw, float rh) {
		vertices[3] = rx;
		vertices[4] = ry;
		vertices[8] = rx;
		vertices[9] = ry + rh;
		vertices[13] = rx + rw;
		vertices[14] = ry + rh;
		vertices[18] = rx + rw;
		vertices[19] = ry;
	}
	
	/**
	 * Uses the same slots as setRect, for non-rectangular texture regions; the corner order must
	 * match updateVertices.
	 */
	public void setVertices(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
		vertices[3] = x0;
		vertices[4] = y0;
		vertices[8] = x1;
		vertices[9] = y1;
		vertices[13] = x2;
		vertices[14] = y2;
		vertices[18] = x3;
		vertices[19] = y3;
	}
	
	public void setShader(GLProgram s) {
		shader = s;
	}
	
	public void onAttach(GLTexture2D tex) {
		// Setting the same texture again does nothing, so the count is not bumped twice; the old
		// texture is released before the new one is retained, and neither step happens while
		// detached.
		if (texture != tex) {
			if (texture != null && attached) {
				texture.release();
			}
			texture = tex;
			if (texture != null && attached) {
				texture.retain();
			}
		}
	}
	
	public GLTexture2D getTexture() {
		return texture;
	}
	
	// Recomputes the quad's corner positions (x at 0/5/10/15, y at 1/6/11/16)
	public void updateVertices() {
		float x0, y0, x1, y1;
		// Each rotated corner is posX/posY plus the offset vector (ox, oy) rotated by the cached
		// cos and sin: x = ox*cos - oy*sin and y = ox*sin + oy*cos; mirroring subtracts the x term
		// from posX instead of adding it and leaves y unchanged.
		if (rotated) {
			double leftX, topSin, bottomSin, rightX;
			float bottom, right;
			if (mirrored) {
				leftX = posX - scaledOffsetX * cos;
				topSin = scaledOffsetY * sin;
				bottom = scaledHeight + scaledOffsetY;
				bottomSin = bottom * sin;
				right = scaledWidth + scaledOffsetX;
				rightX = posX - right * cos;
			} else {
				leftX = scaledOffsetX * cos + posX;
				topSin = -scaledOffsetY * sin;
				bottom = scaledHeight + scaledOffsetY;
				bottomSin = -bottom * sin;
				right = scaledWidth + scaledOffsetX;
				rightX = right * cos + posX;
			}
			double leftY = scaledOffsetX * sin + posY;
			double topCos = scaledOffsetY * cos;
			double bottomCos = bottom * cos;
			double rightY = right * sin + posY;
			vertices[0] = (float) (leftX + topSin);
			vertices[1] = (float) (leftY + topCos);
			vertices[5] = (float) (leftX + bottomSin);
			vertices[6] = (float) (leftY + bottomCos);
			vertices[10] = (float) (bottomSin + rightX);
			vertices[11] = (float) (rightY + bottomCos);
			vertices[15] = (float) (rightX + topSin);
			vertices[16] = (float) (rightY + topCos);
		} else {
			// Unrotated example: with posX 100, scaledOffsetX -16 and scaledWidth 32, x spans 84
			// to 116; when mirrored, x0 is 116 and x1 is 84, so the corners flip horizontally.
			if (mirrored) {
				x0 = posX - scaledOffsetX;
				x1 = x0 - scaledWidth;
			} else {
				x0 = posX + scaledOffsetX;
				x1 = x0 + scaledWidth;
			}
			y0 = posY + scaledOffsetY;
			y1 = y0 + scaledHeight;
			vertices[0] = x0;
			vertices[1] = y0;
			vertices[5] = x0;
			vertices[6] = y1;
			vertices[10] = x1;
			vertices[11] = y1;
			vertices[15] = x1;
			vertices[16] = y0;
		}
	}
}
