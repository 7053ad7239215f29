/*
 * Receives decoded video frames as byte buffers, queues them, and draws them through GLProgram
 * with a pan and zoom taken from touch input. A frame of a new size first reallocates the Y, U and
 * V planes, with U and V each a quarter of Y, and starts a fresh YUVBufferThread. That thread
 * takes queued frames, splits each into the three planes under lockObj and asks the surface to
 * redraw. onDrawFrame runs on the GL thread, reads the planes under the same lock, uploads them as
 * textures and draws them with a translate-and-scale matrix.
 */
package com.obravia.avplayer.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.obravia.avplayer.util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer extends IRenderer{

	private int mVideoWidth = -1, mVideoHeight = -1;
	private GLSurfaceView mTargetSurface;
	private int mScreenWidth = 1024;
	private int mScreenHeight = 1280;
	private GLProgram prog;
	public GlRenderer(GLSurfaceView glSurface){
		mTargetSurface = glSurface;
	}
	private boolean isRelease;
	/**
	 * isRelease is set here and nowhere cleared, so the fd-taking update, and the ByteBuffer
	 * update through it, ignore every later frame, and the worker loop ends.
	 */
	public void release(){
		mBufQueue.clear();
		isRelease = true;
		LogUtil.D("Render", "release(),isRelease="+isRelease);
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A created surface comes with a new GL context, so the program is rebuilt each time.
		if (prog!=null) {
			prog=null;
		}
		
		prog = new GLProgram(0);
		if (!prog.isProgramBuilt()) {
			prog.buildProgram();
		}
	}
	public void resetProg(){
		prog.resetProgramBuilt();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// update reads this size for its vertex setup, and onDrawFrame resets the viewport with it
		// on every frame.
		GLES20.glViewport(0, 0, width, height);
		mScreenHeight = height;
		mScreenWidth = width;


	}
	public int getScreenHeight(){
		return mScreenHeight;
	}
	public int getScreenWidth(){
		return mScreenWidth;
	}
	private float[] mRotationMatrix = new float[16];
	private float[] mTransMatrix = new float[16];
	private float[] mScaleMatrix = new float[16];
	private float[] projectionMatrix = new float[16];
	/**
	 * Pan offset and zoom in GL units, changed from touch handling and read by onDrawFrame on the
	 * GL thread.
	 */
	private float trans_x = 0.0f,trans_y = 0f;
	private float scale = 1.0f;
	float[] scratch = new float[16];
	public Bitmap bitmap;
	@Override
	public void transBy(float x, float y) {
		trans_x += x;
		trans_y += y;
		mTargetSurface.requestRender();
	}

	@Override
	public void transTo(float x, float y) {
		trans_x = x;
		trans_y = y;
		mTargetSurface.requestRender();
	}

	@Override
	public float getTransX() {
		return trans_x;
	}

	@Override
	public float getTransY() {
		return trans_y;
	}

	@Override
	public void scaleBy(float scale) {
		this.scale += scale;
		mTargetSurface.requestRender();
	}

	public void scaleTo(float scale){
		this.scale = scale;
		mTargetSurface.requestRender();
	}
	@Override
	public float getScale() {
		return scale;
	}

	
	@Override
	public void onDrawFrame(GL10 gl) {
		// The worker thread holds the same lock while filling the planes, so a half-written frame
		// is never uploaded.
		synchronized (lockObj) {
			if (!isClearCache) {
				if (yPlane != null && uPlane != null && vPlane != null) {
					// extraViewportSize (from setScale) enlarges the viewport beyond the surface size.
					GLES20.glViewport(0, 0,mScreenWidth+extraViewportSize, mScreenHeight+extraViewportSize);
					yPlane.position(0);
					uPlane.position(0);
					vPlane.position(0);
					Matrix.setIdentityM(mTransMatrix, 0);
					// translateM followed by scaleM gives T*S, so vertices are scaled about the
					// center first and then shifted by the pan.
					Matrix.translateM(mTransMatrix, 0, trans_x, trans_y, 0f);
					Matrix.scaleM(mTransMatrix, 0, scale, scale, 0f);
					prog.buildTextures(yPlane, uPlane, vPlane, mVideoWidth,
							mVideoHeight);
					GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					prog.drawFrame(mTransMatrix);
				} else {
					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				}
			} else {
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				isClearCache = false;
			}
		}
	}

	public Bitmap readPixels(int x,int y,int w,int h){
		IntBuffer type = IntBuffer.allocate(1);
		IntBuffer format = IntBuffer.allocate(1);
		GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, type);
		GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT, format);
		Log.d("GlRender","type="+type.get()+",w="+w+",h="+h);
		Log.d("GlRender","format="+format.get());

		// Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE; for example, 640x480 needs
		// 1,228,800 bytes. These GL calls need the thread that holds the current GL context.
		int screenshotSize = w * h*4;
		ByteBuffer bb = ByteBuffer.allocate(screenshotSize);
		bb.position(0);
		long t = System.currentTimeMillis();
		GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, bb);
		Log.d("GlRender","----read time="+(System.currentTimeMillis()-t));
		t = System.currentTimeMillis();
		bb.position(0);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
		// The bytes arrive in R, G, B, A order, which matches the memory layout of ARGB_8888, so
		// they copy across unchanged.
		bitmap.copyPixelsFromBuffer(bb);
		bitmap = convertBitmap(bitmap);
		Log.d("GlRender","----create time="+(System.currentTimeMillis()-t));
		return bitmap;
	}
	
	// flips the bitmap top to bottom, since glReadPixels hands the rows bottom first
	private Bitmap convertBitmap(Bitmap srcBitmap) {
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas();
		android.graphics.Matrix m = new android.graphics.Matrix();
		m.postScale(1, -1);
		Bitmap flippedBitmap = Bitmap.createBitmap(srcBitmap, 0 , 0, w, h, m,true);
		c.drawBitmap(flippedBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), null);
		return flippedBitmap;
	}
	
	private ByteBuffer yPlane, uPlane, vPlane;
	private byte[] yByteArr,uByteArr,vByteArr;
	
	/**
	 * Holds at most 8 frames. When it is full, offer drops the new frame instead of blocking the
	 * caller.
	 */
	private BlockingQueue<YUVBuffer> mBufQueue = new LinkedBlockingQueue<>(8);
	
	public void update(int w, int h) {
		if (w<=0||h<=0) {
			return;
		}
		if (mScreenWidth>0&&mScreenHeight>0) {
			float wScale = 1.0f*mScreenHeight/mScreenWidth;
			float hScale = 1.0f*h/w;
			// ratios are forced equal, so the frame always fills the whole viewport
			wScale = hScale;
			float s1 = 1;
			float s2 = 1;
			float anchor1 = -1.0f;
			float anchor2 = -1.0f;
			if (wScale == hScale) {
				prog.createBuffers(GLProgram.squareVertices);
			} else {
				if (wScale < hScale) {
					s1 = wScale/hScale;
					anchor1 = -s1;
				} else {
					s2 = hScale/wScale;
					anchor2 = -s2;
				}
				float vertices[] = { anchor1, anchor2,
						s1, anchor2, anchor1,
						s2, s1, s2 };
				prog.createBuffers(vertices);
			}
		}
		// The planes are reallocated only when the size differs, so an equal size keeps the
		// current buffers.
		if (w != mVideoWidth || h != mVideoHeight) {
			this.mVideoWidth = w;
			this.mVideoHeight = h;
			// For example, 1280x720 gives 921,600 Y bytes and 230,400 bytes each for U and V,
			// 1,382,400 in all.
			int yarraySize = mVideoWidth * mVideoHeight;
			int uvarraySize = yarraySize / 4;
			synchronized (this) {
				yPlane = ByteBuffer.allocate(yarraySize);
				uPlane = ByteBuffer.allocate(uvarraySize);
				vPlane = ByteBuffer.allocate(uvarraySize);
				yByteArr = new byte[yarraySize];
				uByteArr = new byte[uvarraySize];
				vByteArr = new byte[uvarraySize];
			}
		}
		System.gc();
	}
	@Override
	public void update(int fd, ByteBuffer buf, int decWidth, int decHeight) {
		if(isRelease) {
			return;
		}
		LogUtil.D("Render", "update,isRelease="+isRelease);
		synchronized (lockObj) {
			// A size change stops the old worker, empties the queue, reallocates the planes and
			// starts a new worker. This includes the first frame after stopRenderData set the size
			// to -1. stopThread only sets a flag, so the old thread ends the next time it checks
			// that flag.
			if (decWidth != mVideoWidth || decHeight != mVideoHeight) {
				if (yUVBufferThread!=null) {
					yUVBufferThread.stopThread();
					mBufQueue.clear();
				}
				update(decWidth, decHeight);
				startReceiveBuf = true;
				yUVBufferThread = new YUVBufferThread();
				yUVBufferThread.start();
			}
		}
		// Queued outside the lock. The entry shares the caller's array, so refilling that array
		// before the worker copies it changes the queued frame.
		mBufQueue.offer(new YUVBuffer(buf));
	}

	@Override
	public void update(ByteBuffer buf, int decWidth, int decHeight) {
		if(stopByUser) {
			return;
		}
		update(0,buf, decWidth, decHeight);
	}
	public void setStopByUser(boolean stopByUser) {
		synchronized (this) {
			this.stopByUser = stopByUser;
		}
	}
	private boolean stopByUser = false;
	private String TAG = this.getClass().getSimpleName();
	class YUVBuffer {
		public ByteBuffer buf;

		public YUVBuffer(ByteBuffer buf) {
			// ByteBuffer.wrap makes no copy, and buf must be array-backed, otherwise array()
			// throws.
			this.buf = ByteBuffer.wrap(buf.array());
		}
	}
	
	@Override
	public void setMode(int mode, int selectScreen) {
	}
	
	private void updateTest(ByteBuffer buf, int decWidth, int decHeight) {
		synchronized (lockObj) {
			if (decWidth != mVideoWidth || decHeight != mVideoHeight) {
				if (yUVBufferThread!=null) {
					yUVBufferThread.stopThread();
				}
				update(decWidth, decHeight);
				startReceiveBuf = true;
				yUVBufferThread = new YUVBufferThread();
				yUVBufferThread.start();
			}
		}
		mBufQueue.offer(new YUVBuffer(buf));
	}
	public  void update(byte[] y,byte[] u,byte[] v,int yStride,int uvStride,int decWidth, int decHeight){
		synchronized (lockObj) {
			if (decWidth != mVideoWidth || decHeight != mVideoHeight) {
				if (yUVBufferThread!=null) {
					yUVBufferThread.stopThread();
				}
				update(decWidth, decHeight);
				startReceiveBuf = true;
				yUVBufferThread = new YUVBufferThread();
				yUVBufferThread.start();
			}
			// Copies straight into the planes without going through the queue. put throws
			// BufferOverflowException if any array is longer than its plane.
			yPlane.clear();
			uPlane.clear();
			vPlane.clear();
			this.yPlane.put(y, 0, y.length);
			this.uPlane.put(u, 0, u.length);
			this.vPlane.put(v, 0, v.length);
		}
		
	}

	private Object lockObj = new Object();
	
	/**
	 * Set from other threads and read by onDrawFrame on the GL thread.
	 */
	private volatile boolean isClearCache = false;
	public void clearGlCache(){
		isClearCache = true;
		mTargetSurface.requestRender();
	}
	
	private volatile boolean startReceiveBuf = true;
	public void stopRenderData(boolean isStop){
		if (!isStop) {
			return;
		}
		// After the first call clears startReceiveBuf, later calls do nothing until a size change
		// sets it again.
		if(startReceiveBuf) {
				synchronized (lockObj) {
					startReceiveBuf = false;
					yPlane = null;
					uPlane = null;
					vPlane = null;
					// A size of -1 matches no real frame, so the next update of any size
					// reallocates the planes and starts a worker.
					mVideoWidth = -1;
					mVideoHeight = -1;
					LogUtil.D("Render", "stopRenderData, isStop="+isStop+",startReceiveBuf="+startReceiveBuf);
					if (mBufQueue!=null) {
						mBufQueue.clear();
					}
				}
		}
	}
	public void stopDisplay(){
		stopRenderData(true);
		clearGlCache();
	}
	private YUVBufferThread yUVBufferThread;
	// copies queued frames into the Y/U/V planes and requests a redraw
	class YUVBufferThread extends Thread {
		public void stopThread(){
			this.isStopThread = true;
		}
		private boolean isStopThread;
		private YUVBuffer yuvBuf;
		public YUVBufferThread() {
			
		}

		@Override
		public void run() {
			LogUtil.D("Render", "Runing");
			while (startReceiveBuf&&!isRelease&&!isStopThread) {
				try {
					LogUtil.D("Render", "Runing 0000000");
					// The timed poll lets the loop recheck its stop flags about every 100 ms while
					// no frames arrive.
					yuvBuf = mBufQueue.poll(100, TimeUnit.MILLISECONDS);
					if (yuvBuf==null) {
						continue;
					}
					synchronized (lockObj) {
						LogUtil.D("Render", "Runing synchronized 00000,isStopThread="+isStopThread);
						// Rechecked under the lock, because a size change may have stopped this
						// thread and replaced the planes while it waited.
						if (isStopThread) {
							continue;
						}
						if (yPlane != null && uPlane != null && vPlane != null) {
							yPlane.clear();
							uPlane.clear();
							vPlane.clear();
							yuvBuf.buf.position(0);
							// The buffer holds Y, then U, then V back to back, and must hold at
							// least the three plane sizes added together, or get throws
							// BufferUnderflowException.
							yuvBuf.buf.get(yByteArr, 0, yByteArr.length);
							yuvBuf.buf.get(uByteArr, 0, uByteArr.length);
							yuvBuf.buf.get(vByteArr, 0, vByteArr.length);
							yuvBuf.buf.position(0);
							yPlane.put(yByteArr, 0, yByteArr.length);
							uPlane.put(uByteArr, 0, uByteArr.length);
							vPlane.put(vByteArr, 0, vByteArr.length);
						}
						
						// A redraw is requested even when the planes are null, and onDrawFrame
						// then only clears to black.
						mTargetSurface.requestRender();
						yuvBuf=null;
					}
					LogUtil.D("Render", "Runing 1111111");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			yuvBuf=null;
			LogUtil.D("Render", "Runing 2222222---------------------------------------------");
		}
	}
	private int extraViewportSize = 0;
	public void setScale(int i) {
		// Each call adds i pixels to both viewport dimensions that onDrawFrame uses, and the
		// additions accumulate.
		extraViewportSize += i;
		mTargetSurface.requestRender();
	}
}
