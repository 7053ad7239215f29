/*
 * Renders decoded I420 video with OpenGL ES 2.0. buildProgram compiles the shaders once and caches
 * their attribute and uniform locations. createBuffers sets the quad's vertex positions, and
 * buildTextures uploads each frame's three planes into luminance textures. drawFrame binds those
 * textures to units 0 to 2 and draws the quad. buildProgram must run before the other GL calls,
 * and drawFrame needs a vertex buffer from createBuffers and at least one buildTextures call.
 * Texture names and the video size persist between frames, so textures are recreated only when the
 * size changes.
 */
package com.obravia.avplayer.surface;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2.0 program that draws one I420 frame: three luminance textures (Y, U, V) turned into
 * RGB by the fragment shader, on a quad moved by a transform matrix.
 */
public class GLProgram {
	/**
	 * The full-viewport quad in triangle-strip order: bottom left, bottom right, top left, top
	 * right.
	 */
	public static float[] squareVertices = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * Texture coordinates of the same corners. Row 0 of a texture is the first row uploaded, the
	 * top of the image, so the top vertices take t = 0.
	 */
	private static final float[] coordVertices = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	/**
	 * Every vertex is multiplied by uMatrix, so zoom and pan change only the matrix and never the
	 * vertex data; tc carries the texture coordinate to the fragment shader for interpolation.
	 */
	private static final String VERTEX_SHADER = "attribute vec4 vPosition;\n"
			+ "attribute vec2 a_texCoord;\n"
			+ "uniform mat4 uMatrix;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMatrix * vPosition;\n"
			+ "  tc = a_texCoord;\n"
			+ "}\n";
	// BT.601: R = Y + 1.402 V, G = Y - 0.344 U - 0.714 V, B = Y + 1.772 U, with U and V centred on 0.
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "uniform sampler2D tex_y;\n"
			+ "uniform sampler2D tex_u;\n"
			+ "uniform sampler2D tex_v;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  float y = texture2D(tex_y, tc).r;\n"
			+ "  float u = texture2D(tex_u, tc).r - 0.5;\n"
			+ "  float v = texture2D(tex_v, tc).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
			+ "}\n";

	/**
	 * Linked program name, 0 if compiling or linking failed.
	 */
	private int mProgram;
	private int mPositionHandle, mCoordHandle, mMatrixHandle;
	private int mYHandle, mUHandle, mVHandle;
	/**
	 * Texture names for Y, U and V in that order; null until the first buildTextures, and index i
	 * is bound to texture unit i when drawing.
	 */
	private int[] mTextures;
	/**
	 * Size of the current textures; a different frame size makes buildTextures recreate them.
	 */
	private int mVideoWidth = -1, mVideoHeight = -1;
	private boolean isProgBuilt = false;
	/**
	 * Built once and shared by every draw, since the texture coordinates never change.
	 */
	private final FloatBuffer mCoordBuffer = floatBuffer(coordVertices);
	/**
	 * Written by createBuffers on any thread and read by drawFrame on the GL thread; volatile
	 * makes the new buffer reference visible there.
	 */
	private volatile FloatBuffer mVertexBuffer;

	/**
	 * @param position the screen index; this program draws one screen over the whole viewport.
	 */
	public GLProgram(int position) {
	}

	public boolean isProgramBuilt() {
		return isProgBuilt;
	}

	/**
	 * Only clears the flag, so the next isProgramBuilt check reports false and buildProgram runs
	 * again; existing GL names are not deleted here.
	 */
	public void resetProgramBuilt() {
		isProgBuilt = false;
	}

	/**
	 * Compiles and links the shaders and looks up their attributes and uniforms. Must run on the
	 * GL thread.
	 */
	public void buildProgram() {
		mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		mCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
		mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
		mYHandle = GLES20.glGetUniformLocation(mProgram, "tex_y");
		mUHandle = GLES20.glGetUniformLocation(mProgram, "tex_u");
		mVHandle = GLES20.glGetUniformLocation(mProgram, "tex_v");
		isProgBuilt = true;
	}

	/**
	 * Fills the vertex and texture-coordinate buffers. Makes no GL call, so any thread may call it.
	 */
	public void createBuffers(float[] vertices) {
		mVertexBuffer = floatBuffer(vertices);
	}

	/**
	 * GL reads vertex data from native memory, so the buffer is direct and in native byte order at
	 * 4 bytes per float: the 8-float quad takes 32 bytes.
	 */
	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// put leaves the position at the end; rewinding to 0 makes GL read from the first value.
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Creates the three textures on the first call or a size change, then uploads the planes: Y of
	 * width x height, U and V of half of each. Must run on the GL thread.
	 */
	public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
		// Recreates only on the first frame or a size change: a 640x480 stream followed by
		// 1280x720 deletes and regenerates all three textures, while equal sizes reuse them.
		if (mTextures == null || width != mVideoWidth || height != mVideoHeight) {
			if (mTextures != null) {
				// Deleting the old names first keeps each size change from leaving three textures
				// behind.
				GLES20.glDeleteTextures(3, mTextures, 0);
			}
			mTextures = new int[3];
			GLES20.glGenTextures(3, mTextures, 0);
			for (int texture : mTextures) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
				// Linear filtering without mipmaps and clamped wrapping are what ES 2.0 needs to
				// sample non-power-of-two textures such as 640x480; clamping also keeps edge
				// samples from wrapping to the opposite side.
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
			mVideoWidth = width;
			mVideoHeight = height;
		}
		// Chroma rows of odd widths are not 4-byte aligned.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		uploadPlane(mTextures[0], y, width, height);
		// Chroma planes are half size in each direction, using integer division: a 4x2 frame gives
		// 2x1 U and V planes.
		uploadPlane(mTextures[1], u, width / 2, height / 2);
		uploadPlane(mTextures[2], v, width / 2, height / 2);
	}

	private void uploadPlane(int texture, ByteBuffer plane, int width, int height) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// GL_LUMINANCE copies each byte into r, g and b, which is why the shader reads .r; the
		// upload starts at the buffer's current position.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
	}

	/**
	 * Draws the quad with the three textures, its vertices multiplied by matrix. Must run on the GL
	 * thread after buildTextures.
	 */
	public void drawFrame(float[] matrix) {
		GLES20.glUseProgram(mProgram);
		// Column-major with no transpose, as ES 2.0 requires for glUniformMatrix4fv.
		GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, matrix, 0);
		// Two floats per vertex with a stride of 8 bytes, matching the packed x, y pairs.
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mCoordBuffer);
		GLES20.glEnableVertexAttribArray(mCoordHandle);
		int[] samplers = { mYHandle, mUHandle, mVHandle };
		// Unit i gets texture i and sampler i is set to i, so tex_y reads unit 0, tex_u unit 1 and
		// tex_v unit 2.
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glUniform1i(samplers[i], i);
		}
		// Four strip vertices make the two triangles that cover the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mCoordHandle);
	}

	private int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// On a failed link the info log is logged, the program is deleted and 0 is returned.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			Utils.LOGE("Could not link program: ", GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	private int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A compile failure logs the shader type and the info log, deletes the shader and returns
		// 0.
		if (compiled[0] == 0) {
			Utils.LOGE("Could not compile shader " + shaderType + ": ", GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}
}
