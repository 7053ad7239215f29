/*
 * Declares the renderer contract that GLFrameSurface drives: a pan offset and zoom that the touch
 * code reads and changes, and frame updates pushed in as buffers. The mode fields and MODE_
 * constants are only declared here, and setMode is left to subclasses.
 */
package com.obravia.avplayer.surface;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

public abstract class IRenderer implements GLSurfaceView.Renderer {
	protected int mode;
	protected int selectScreen;
	public static final int MODE_ONE = 1;
	public static final int MODE_FOUR = 2;
	public abstract void transBy(float x, float y);

	public abstract void transTo(float x, float y);

	public abstract float getTransX();

	public abstract float getTransY();

	public abstract void scaleBy(float scale);
	
	public abstract float getScale();
	
	public abstract void update(int fd, ByteBuffer buf, int width, int height);

	public abstract void update(ByteBuffer buf, int width, int height);

	public abstract void setMode(int mode, int selectScreen);
}
