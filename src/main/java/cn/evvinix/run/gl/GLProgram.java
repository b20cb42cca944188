/*
 * Compiles a vertex and a fragment source into one linked program and keeps the program id and the
 * location of its CC_MVPMatrix uniform. init needs a current GL context and must run before
 * programId or mvpLocation are used in draws.
 */
package cn.evvinix.run.gl;

import android.opengl.GLES20;
import android.util.Log;

public class GLProgram {
	/**
	 * Prepends a precision line, highp for the type that init passes with the vertex source and
	 * mediump otherwise, and a CC_MVPMatrix declaration. On failure it logs the source and the
	 * info log and still returns the shader id.
	 */
	public static int compileShader(final int type, final String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, ((type == 35633) ? "precision highp float;\n" : "precision mediump float;\n") + "uniform mat4 CC_MVPMatrix;\n//CC INCLUDES END\n\n" + source);
		GLES20.glCompileShader(shader);
		final int[] compiled = { 0 };
		GLES20.glGetShaderiv(shader, 35713, compiled, 0);
		if (compiled[0] == 0) {
			final int[] logLength = { 0 };
			GLES20.glGetShaderiv(shader, 35720, logLength, 0);
			final byte[] log = new byte[logLength[0]];
			GLES20.glGetShaderSource(shader, logLength[0], logLength, 0, log, 0);
			GLES20.glGetShaderiv(shader, 35716, logLength, 0);
			final String infoLog = GLES20.glGetShaderInfoLog(shader);
			Log.e("DepthBuffer", "GLProgram:loadShader() Failed to compile shader:" + new String(log));
			Log.e("DepthBuffer", infoLog);
		}
		return shader;
	}

	public final String vertexSource;
	public final String fragmentSource;
	public int mvpLocation = 0;
	public int programId = 0;
	private int vertexShaderId = 0;
	private int fragmentShaderId = 0;

	public GLProgram(final String vertexSource, final String fragmentSource) {
		mvpLocation = 0;
		programId = 0;
		vertexShaderId = 0;
		fragmentShaderId = 0;
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	public void init() {
		final int vs = compileShader(35633, vertexSource);
		final int fs = compileShader(35632, fragmentSource);
		programId = GLES20.glCreateProgram();
		GLES20.glAttachShader(programId, vs);
		GLES20.glAttachShader(programId, fs);
		// Slots 0, 1 and 2 match the vertex layout that DepthBuffer.draw declares; binding must
		// come before linking to take effect.
		GLES20.glBindAttribLocation(programId, 0, "a_position");
		GLES20.glBindAttribLocation(programId, 1, "a_color");
		GLES20.glBindAttribLocation(programId, 2, "a_texCoords");
		GLES20.glLinkProgram(programId);
		mvpLocation = GLES20.glGetUniformLocation(programId, "CC_MVPMatrix");
		DepthBuffer.checkGlError("GLProgram.init()");
	}
}
