/*
 * Batches textured quads into one shared vertex array and a fixed quad index pattern, then replays
 * them with one indexed draw per run of quads that share the same state. A frame starts with
 * beginFrame, which resets the quad cursor and the command cursor; appendVertices and queueQuad
 * then add quads, and draw uploads the vertices when a rebuild is pending and walks the command
 * list from rootCommand. Each DrawCommand holds a texture, blend or program change and the quad
 * index from which it applies. draw clears each node after use, so the list is reused frame after
 * frame. Items added through addItem live in a list and a position map guarded by one lock.
 */
package cn.evvinix.run.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DepthBuffer {
	/**
	 * Linked-list node reused across frames; a non-null texture, blend or program is a state
	 * change that applies from quad quadIndex onward.
	 */
	public static class DrawCommand {
		public static int nextId = 0;
		int batchIndex;
		int quadIndex;
		GLTexture2D texture;
		BlendMode blend;
		GLProgram program;
		CommandType commandType;
		/**
		 * originX, originY and scale feed the rttMatrix that draw builds for a glCommandTypeRTT
		 * node.
		 */
		float originX;
		float paddingX;
		float originY;
		float paddingY;
		float scale;
		DrawCommand next;

		public DrawCommand() {
			commandType = null;
			texture = null;
			blend = null;
			program = null;
			batchIndex = 0;
			quadIndex = 0;
			originX = 0;
			paddingX = 0;
			originY = 0;
			paddingY = 0;
			scale = 0;
			next = null;
		}
	}

	/**
	 * The offscreen pass in draw tests only for glCommandTypeRTT, and it resets such a node to
	 * glCommandTypeNormal once handled.
	 */
	public static enum CommandType {
		glCommandTypeNormal, glCommandTypeRTT, glCommandTypeUseRTT, glCommandTypeVistaStart, glCommandTypeVistaEnd
	}

	private int neededVertices = 0;
	/**
	 * Quad index where this frame's quads begin in the vertex array; draw offsets its index ranges
	 * by baseQuad * 6.
	 */
	private int baseQuad = 0;
	private int quadCount = 0;
	private DrawCommand rootCommand = new DrawCommand();
	/**
	 * Node that receives the next state change; queueQuad advances it past every node that gets
	 * stamped.
	 */
	private DrawCommand currentCommand = null;
	/**
	 * Last texture, program and blend queued, compared by reference so a repeat records nothing.
	 */
	private GLTexture2D currentTexture = null;
	private GLProgram currentProgram = null;
	private BlendMode currentBlend = null;
	private boolean needsRebuild = true;
	/**
	 * Size in quads of the GPU buffers now allocated; zero makes the next draw that has quads
	 * create them again.
	 */
	private int maxQuads = 0;
	private short[] indices = null;
	private ShortBuffer indexBuffer = null;
	/**
	 * Number of quads the indices array covers, six indices each.
	 */
	private int indexCapacity = 0;
	/**
	 * Quads drawn into offscreen textures; their indices start after the frame's vertexCount
	 * quads.
	 */
	private int rttQuadCount = 0;
	private DrawCommand rttHead = new DrawCommand();
	private DrawCommand rttCurrent = null;
	private GLProgram rttProgram = null;
	private int framebufferCount = 0;
	private int[] framebuffers = null;
	private float[] rttMatrix = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 320f };
	private float[] projectionMatrix = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 320f };
	private float[] mvpMatrix = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 320f };
	private int vertexCount = 0;
	private int uploadCount = 0;
	private int vertexCapacity = 0;
	private int reservedCount = 0;
	/**
	 * Element 0 holds the vertex buffer and element 1 the index buffer.
	 */
	private int[] vboIds = { 0, 0 };
	/**
	 * Framebuffer binding and viewport captured before the offscreen pass and restored after it.
	 */
	private int[] savedFramebuffer = { -1 };
	private int[] savedViewport = new int[4];
	/**
	 * Maps each item to its slot in items, so removeItem can find it without a scan.
	 */
	private ConcurrentHashMap<Renderable, Integer> indexMap = new ConcurrentHashMap<Renderable, Integer>();
	private ArrayList<Renderable> items = new ArrayList<Renderable>();
	/**
	 * Twenty floats per quad, four vertices of five floats, which matches the 20-byte stride that
	 * draw declares.
	 */
	private float[] vertexData = null;
	protected FloatBuffer vertexBuffer = null;
	/**
	 * The vertex shader uses CC_MVPMatrix, which compileShader declares in front of the source;
	 * the fragment shader outputs only the texture sample.
	 */
	public final GLProgram defaultProgram = new GLProgram(
			"attribute vec4 a_position;\nattribute vec2 a_texCoords;\nattribute vec4 a_color;\n#ifdef GL_ES\nvarying mediump vec2 v_texCoord;\nvarying lowp vec4 v_fragmentColor;\n#else\nvarying vec2 v_texCoord;\nvarying vec4 v_fragmentColor;\n#endif\nvoid main()\n{\n	gl_Position = CC_MVPMatrix * a_position;\n	v_texCoord = a_texCoords;\n	v_fragmentColor = a_color;\n}\n\n",
			"#ifdef GL_ES\nprecision lowp float;\n#endif\nvarying vec2 v_texCoord;\nvarying vec4 v_fragmentColor;\nuniform sampler2D CC_Texture0;\nvoid main()\n{\n	gl_FragColor = texture2D(CC_Texture0, v_texCoord);\n}\n\n");
	/**
	 * Zoom, translation and half-size values that updateMatrix folds into mvpMatrix.
	 */
	private float zoomY;
	private float zoomX;
	private int translateX;
	private int translateY;
	private float halfHeightF;
	private float viewWidth;
	private float viewHeight;
	private float halfWidthF;
	private float scaleX;
	private float scaleY;

	public DepthBuffer() {
		zoomY = 1f;
		zoomX = 1f;
		translateX = 0;
		translateY = 0;
		halfHeightF = 0f;
		viewWidth = 0f;
		viewHeight = 0f;
		halfWidthF = 0f;
		neededVertices = 0;
		baseQuad = 0;
		currentCommand = null;
		quadCount = 0;
		currentTexture = null;
		currentProgram = null;
		currentBlend = null;
	}

	/**
	 * Capacity is counted in quads; the array is replaced at exactly capacity * 6 and the old
	 * indices are kept, so growing from 1 to 3 quads appends 4,5,6,4,6,7 and 8,9,10,8,10,11.
	 */
	private void ensureIndexCapacity(int capacity) {
		if (indexCapacity < capacity) {
			final short[] oldIndices = indices;
			indices = new short[capacity * 6];
			indexBuffer = ShortBuffer.wrap(indices);
			int pos = indexCapacity * 6;
			if (oldIndices != null)
				System.arraycopy(oldIndices, 0, indices, 0, pos);
			int vertex = indexCapacity * 4;
			// Two triangles per quad of four vertices
			for (int quad = indexCapacity; quad < capacity; ++quad) {
				indices[pos++] = (short) (vertex + 0);
				indices[pos++] = (short) (vertex + 1);
				indices[pos++] = (short) (vertex + 2);
				indices[pos++] = (short) (vertex + 0);
				indices[pos++] = (short) (vertex + 2);
				indices[pos++] = (short) (vertex + 3);
				vertex += 4;
			}
			indexCapacity = capacity;
		}
	}

	public static void checkGlError(final String label) {
		int err;
		// glGetError reports one flag per call, so the loop runs until it returns 0 and logs every
		// pending error.
		while ((err = GLES20.glGetError()) != 0) {
			Log.e("DepthBuffer", label + ": glError " + err);
		}
	}

	/**
	 * Needs a current GL context; it zeroes the buffer and framebuffer records so they are created
	 * again, and it recompiles defaultProgram.
	 */
	public void reset() {
		maxQuads = 0;
		framebufferCount = 0;
		defaultProgram.init();
	}

	public void setViewSize(final float width, final float height) {
		viewWidth = width;
		viewHeight = height;
		halfWidthF = viewWidth * 0.5f;
		halfHeightF = viewHeight * 0.5f;
		// Maps the view onto 640 units, so a 320-wide view gives scaleX 2; a zero size falls back
		// to 1 and avoids a division by zero.
		scaleX = (viewWidth == 0f) ? 1f : (640 / viewWidth);
		scaleY = (viewHeight == 0f) ? 1f : (640 / viewHeight);
		updateMatrix();
	}

	public void setViewSize(final int width, final int height) {
		setViewSize((float) width, (float) height);
	}

	/**
	 * Records only what differs from the last queued state. If the current node receives any
	 * change, it is stamped with this quad's index and the cursor moves to the next node, which is
	 * reused or appended. For textures A, A, B: node 0 gets A at quad 0, quad 1 only counts, and
	 * node 1 gets B at quad 2.
	 */
	public void queueQuad(final GLTexture2D tex, final GLProgram prog, final BlendMode blend) {
		if (currentTexture != tex) {
			final DrawCommand cmd = currentCommand;
			currentTexture = tex;
			cmd.texture = tex;
			// This reference is held until draw binds the texture and releases it.
			if (tex != null)
				currentCommand.texture.retain();
		}
		if (currentBlend != blend) {
			final DrawCommand cmd = currentCommand;
			currentBlend = blend;
			cmd.blend = blend;
		}
		if (currentProgram != prog) {
			final DrawCommand cmd = currentCommand;
			currentProgram = prog;
			cmd.program = prog;
		}
		if (currentCommand.texture == null && currentCommand.blend == null
				&& currentCommand.program == null) {
			++quadCount;
		} else {
			currentCommand.quadIndex = quadCount++;
			if (currentCommand.next == null) {
				currentCommand.next = new DrawCommand();
				currentCommand = currentCommand.next;
			} else {
				currentCommand = currentCommand.next;
			}
		}
	}

	/**
	 * The transform is loaded as the MVP matrix once per distinct program in each call.
	 */
	public void draw(final float[] transform) {
		savedFramebuffer[0] = -1;
		boolean renderedToTexture = false;
		if (needsRebuild) {
			final int totalVertices = vertexCount + uploadCount;
			// The buffers grow only when the total quads exceed maxQuads; the old pair is deleted
			// and the full vertex and index data are uploaded, 80 bytes per quad for vertices.
			if (totalVertices > maxQuads) {
				maxQuads = totalVertices;
				if (vboIds[0] > 0)
					GLES20.glDeleteBuffers(2, vboIds, 0);
				GLES20.glGenBuffers(2, vboIds, 0);
				GLES20.glBindBuffer(34962, vboIds[0]);
				vertexBuffer.position(0);
				GLES20.glBufferData(34962, maxQuads * 20 * 4, vertexBuffer, 35040);
				// Each vertex is 20 bytes: two components at offset 0, four normalized one-byte
				// components at 8, and two at 12, matching the attribute slots that GLProgram.init
				// binds.
				GLES20.glEnableVertexAttribArray(0);
				GLES20.glVertexAttribPointer(0, 2, 5126, false, 20, 0);
				GLES20.glEnableVertexAttribArray(1);
				GLES20.glVertexAttribPointer(1, 4, 5121, true, 20, 8);
				GLES20.glEnableVertexAttribArray(2);
				GLES20.glVertexAttribPointer(2, 2, 5126, false, 20, 12);
				GLES20.glBindBuffer(34963, vboIds[1]);
				indexBuffer.position(0);
				GLES20.glBufferData(34963, indexCapacity * 2 * 6, indexBuffer, 35044);
			} else {
				// Existing buffers are reused and only the used part of the vertex data is
				// re-uploaded; the index buffer keeps its earlier contents.
				if (totalVertices <= 0)
					return;
				GLES20.glBindBuffer(34962, vboIds[0]);
				vertexBuffer.position(0);
				GLES20.glBufferSubData(34962, 0, totalVertices * 20 * 4, vertexBuffer);
				GLES20.glEnableVertexAttribArray(0);
				GLES20.glVertexAttribPointer(0, 2, 5126, false, 20, 0);
				GLES20.glEnableVertexAttribArray(1);
				GLES20.glVertexAttribPointer(1, 4, 5121, true, 20, 8);
				GLES20.glEnableVertexAttribArray(2);
				GLES20.glVertexAttribPointer(2, 2, 5126, false, 20, 12);
				GLES20.glBindBuffer(34963, vboIds[1]);
			}
			GLES20.glActiveTexture(33984);
			GLES20.glEnable(3042);
			// Render-to-texture pass into an offscreen framebuffer
			if (rttQuadCount > 0) {
				GLES20.glGetIntegerv(36006, savedFramebuffer, 0);
				GLES20.glGetIntegerv(2978, savedViewport, 0);
				// One framebuffer is created the first time and reused after that.
				if (framebufferCount == 0) {
					framebuffers = new int[framebufferCount = 1];
					GLES20.glGenFramebuffers(framebufferCount, framebuffers, 0);
				}
				GLES20.glBindFramebuffer(36160, framebuffers[0]);
				GLES20.glClearColor(0f, 0f, 0f, 0f);
				int rttDraws = 0;
				int lastIndex = 0;
				final DrawCommand stopAt = rttCurrent;
				// Offscreen quads follow the frame's quads in the vertex array, so their indices
				// start at vertexCount * 6.
				int baseIdx = vertexCount * 6;
				rttProgram = null;
				rttCurrent = rttHead;
				while (rttCurrent != stopAt) {
					final int indexEnd = rttCurrent.quadIndex * 6;
					if (indexEnd > lastIndex) {
						GLES20.glDrawElements(4, indexEnd - lastIndex, 5123, (lastIndex + baseIdx) * 2);
						lastIndex = indexEnd;
						++rttDraws;
					}
					if (rttCurrent.commandType == CommandType.glCommandTypeRTT) {
						final int width = rttCurrent.texture.getWidth();
						final int height = rttCurrent.texture.getHeight();
						// The matrix maps a width * scale by height * scale region, offset by the
						// origin, onto 640 units with y flipped; for width 100 and scale 1 it
						// gives 6.4, -6.4 and -6.4 * (50 + originX).
						rttMatrix[0] = 640.0f / (width * rttCurrent.scale);
						rttMatrix[5] = -640.0f / (height * rttCurrent.scale);
						rttMatrix[12] = -rttMatrix[0]
								* (width * rttCurrent.scale * 0.5f + rttCurrent.originX);
						rttMatrix[13] = -rttMatrix[5]
								* (height * rttCurrent.scale * 0.5f + rttCurrent.originY);
						// The matrix changed, so it is reloaded into the program that is already
						// active.
						if (rttProgram != null)
							GLES20.glUniformMatrix4fv(rttProgram.mvpLocation, 1, false, rttMatrix, 0);
						GLES20.glFramebufferTexture2D(36160, 36064, 3553,
								rttCurrent.texture.textureId, 0);
						GLES20.glViewport(0, 0, width, height);
						GLES20.glClear(16640);
						// This drops the reference taken when the node was queued, and resetting
						// the type lets the node be reused as a normal command.
						rttCurrent.texture.release();
						rttCurrent.texture = null;
						rttCurrent.commandType = CommandType.glCommandTypeNormal;
					} else {
						if (rttCurrent.texture != null) {
							GLES20.glBindTexture(3553, rttCurrent.texture.textureId);
							rttCurrent.texture.release();
							rttCurrent.texture = null;
						}
						if (rttCurrent.blend != null) {
							GLES20.glBlendFuncSeparate(rttCurrent.blend.srcRgb,
									rttCurrent.blend.dstRgb, rttCurrent.blend.srcAlpha,
									rttCurrent.blend.dstAlpha);
							rttCurrent.blend = null;
						}
						if (rttCurrent.program != null) {
							rttProgram = rttCurrent.program;
							GLES20.glUseProgram(rttProgram.programId);
							GLES20.glUniformMatrix4fv(rttProgram.mvpLocation, 1, false,
									rttMatrix, 0);
							rttCurrent.program = null;
						}
					}
					rttCurrent.quadIndex = 0;
					rttCurrent = rttCurrent.next;
				}
				// Draws the offscreen quads left after the last state change.
				GLES20.glDrawElements(4, rttQuadCount * 6 - lastIndex, 5123, (lastIndex + baseIdx) * 2);
				++rttDraws;
				GLES20.glBindFramebuffer(36160, savedFramebuffer[0]);
				GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2],
						savedViewport[3]);
				// Stops the main pass from clearing a second time, because the default target was
				// just cleared.
				renderedToTexture = true;
				GLES20.glClear(16640);
			}
			// With nothing queued for the main pass, it unbinds the buffers and disables the
			// attributes before returning.
			if (quadCount <= 0) {
				GLES20.glBindBuffer(34962, 0);
				GLES20.glBindBuffer(34963, 0);
				GLES20.glDisableVertexAttribArray(0);
				GLES20.glDisableVertexAttribArray(1);
				GLES20.glDisableVertexAttribArray(2);
				return;
			}
		} else {
			if (quadCount <= 0)
				return;
			GLES20.glBindBuffer(34962, vboIds[0]);
			GLES20.glEnableVertexAttribArray(0);
			GLES20.glVertexAttribPointer(0, 2, 5126, false, 20, 0);
			GLES20.glEnableVertexAttribArray(1);
			GLES20.glVertexAttribPointer(1, 4, 5121, true, 20, 8);
			GLES20.glEnableVertexAttribArray(2);
			GLES20.glVertexAttribPointer(2, 2, 5126, false, 20, 12);
			GLES20.glBindBuffer(34963, vboIds[1]);
			GLES20.glActiveTexture(33984);
			GLES20.glEnable(3042);
		}
		int drawCount = 0;
		int lastIndex = 0;
		// The loop stops at the cursor node, which follows the last node stamped by queueQuad.
		final DrawCommand cmdEnd = currentCommand;
		final HashMap<GLProgram, Integer> seenPrograms = new HashMap<GLProgram, Integer>();
		int baseIdx = baseQuad * 6;
		if (needsRebuild && !renderedToTexture)
			GLES20.glClear(16640);
		currentCommand = rootCommand;
		while (currentCommand != cmdEnd) {
			final int indexEnd = currentCommand.quadIndex * 6;
			// Draws the quads before this node's change. With the A, A, B example, node 0 draws
			// nothing and binds A, node 1 draws 12 indices and binds B, and the final call draws
			// the last 6.
			if (indexEnd > lastIndex) {
				GLES20.glDrawElements(4, indexEnd - lastIndex, 5123, (lastIndex + baseIdx) * 2);
				lastIndex = indexEnd;
				++drawCount;
			}
			// Zeroed so the node can be reused in the next frame.
			currentCommand.quadIndex = 0;
			if (currentCommand.texture != null) {
				GLES20.glBindTexture(3553, currentCommand.texture.textureId);
				currentCommand.texture.release();
				currentCommand.texture = null;
			}
			if (currentCommand.blend != null) {
				GLES20.glBlendFuncSeparate(currentCommand.blend.srcRgb,
						currentCommand.blend.dstRgb, currentCommand.blend.srcAlpha,
						currentCommand.blend.dstAlpha);
				currentCommand.blend = null;
			}
			if (currentCommand.program != null) {
				GLES20.glUseProgram(currentCommand.program.programId);
				if (seenPrograms.get(currentCommand.program) == null) {
					GLES20.glUniformMatrix4fv(currentCommand.program.mvpLocation, 1, false,
							transform, 0);
					seenPrograms.put(currentCommand.program, 1);
				}
				currentCommand.program = null;
			}
			currentCommand = currentCommand.next;
		}
		// Draws every quad after the last change, or all quadCount quads when no node was stamped.
		GLES20.glDrawElements(4, quadCount * 6 - lastIndex, 5123, (lastIndex + baseIdx) * 2);
		++drawCount;
		checkGlError("DepthBuffer.draw()");
		GLES20.glBindBuffer(34962, 0);
		GLES20.glBindBuffer(34963, 0);
		GLES20.glDisableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(1);
		GLES20.glDisableVertexAttribArray(2);
	}

	/**
	 * count is in quads of 20 floats each. The capacity doubles or jumps to the amount needed:
	 * with capacity 4 and 3 quads held, appending 3 needs 6 and doubling gives 8. The old data is
	 * copied and writing resumes after it.
	 */
	public void appendVertices(final float[] vertices, final int count) {
		if (vertexCapacity < (neededVertices = vertexCount + count)) {
			if ((vertexCapacity *= 2) < neededVertices)
				vertexCapacity = neededVertices;
			final float[] oldVertices = vertexData;
			vertexData = new float[vertexCapacity * 20];
			vertexBuffer = FloatBuffer.wrap(vertexData);
			int oldSize = vertexCount * 20;
			if (oldVertices != null)
				System.arraycopy(oldVertices, 0, vertexData, 0, oldSize);
			vertexBuffer.position(oldSize);
		}
		vertexBuffer.put(vertices, 0, count * 20);
		vertexCount = neededVertices;
		// Keeps the index pattern at least as large as the vertex capacity.
		ensureIndexCapacity(reservedCount + vertexCapacity);
	}

	public boolean addItem(final Renderable item) {
		// The map is checked again under the lock, so two concurrent adds of the same item
		// register it once; a duplicate returns false.
		if (indexMap.get(item) == null) {
			synchronized (indexMap) {
				if (indexMap.get(item) == null) {
					indexMap.put(item, items.size());
					items.add(item);
					item.onAdded(this);
					return true;
				}
			}
		}
		return false;
	}
	
	public void updateMatrix() {
		// For a 640-wide view with zoom 1 and no translation, element 0 is 1 and element 12 is
		// -320, which moves the view centre to the origin.
		mvpMatrix[0] = scaleX * zoomX;
		mvpMatrix[5] = scaleY * (-zoomY);
		mvpMatrix[12] = -mvpMatrix[0] * (translateX + halfWidthF);
		mvpMatrix[13] = -mvpMatrix[5] * (translateY + halfHeightF);
	}

	public boolean removeItem(final Renderable item) {
		if (indexMap.get(item) != null) {
			synchronized (indexMap) {
				final Integer key = indexMap.get(item);
				if (key != null) {
					final int index = key;
					indexMap.remove(item);
					// Swap-remove: the last item fills the freed slot and its map entry is
					// updated, so removing b from [a, b, c] leaves [a, c] with c at 1.
					final int last = items.size() - 1;
					final Renderable lastItem = items.remove(last);
					if (index < last) {
						items.set(index, lastItem);
						indexMap.put(lastItem, index);
					}
					item.onRemoved();
					return true;
				}
			}
		}
		return false;
	}

	public void beginFrame() {
		// When a rebuild is pending, vertex data restarts at zero; baseQuad then equals
		// vertexCount, so draw indexes only this frame's quads.
		if (needsRebuild) {
			rttQuadCount = 0;
			vertexCount = 0;
			if (vertexBuffer != null)
				vertexBuffer.position(0);
		}
		currentCommand = rootCommand;
		currentTexture = null;
		currentProgram = null;
		currentBlend = null;
		baseQuad = neededVertices = vertexCount;
		quadCount = 0;
		if (!items.isEmpty()) {
			ArrayList<Renderable> sorted;
			// The copy is taken under the lock, then sorted by the items' natural order and
			// visited in that order.
			synchronized (indexMap) {
				sorted = new ArrayList<Renderable>(items);
			}
			Collections.sort(sorted);
			for (final Renderable item : sorted) {
				item.getOrder();
			}
		}
	}
}
