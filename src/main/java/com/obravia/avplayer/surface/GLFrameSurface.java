/*
 * A GLSurfaceView that sends each touch first to a GestureDetector, passing taps and flings to an
 * outside listener only while the renderer is at scale 1, and otherwise turns one-finger drags
 * into pans and two-finger pinches into zoom on the IRenderer. setRenderer must run before any
 * touch arrives, because the gesture callbacks and the zoom code call mRenderer without a null
 * check. Pan and zoom are in GL units, and the offset on each axis is held within plus or minus
 * (scale - 1).
 */
package com.obravia.avplayer.surface;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GLFrameSurface extends GLSurfaceView {
	private IRenderer mRenderer;
	private GestureDetector mGesture;
	/**
	 * Outside listener that gets every confirmed single tap, but double taps and flings only at
	 * scale 1.
	 */
	GestureDetector.SimpleOnGestureListener mGestureListener;
	public GLFrameSurface(Context context) {
		super(context);
		init(context);
	}

	public GLFrameSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// At scale 1 the detector reports the down event as handled, so onTouchEvent
				// returns before the drag code records a start point. When zoomed, false lets the
				// drag code record it.
				return mRenderer.getScale() == 1.0f;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mRenderer.getScale() == 1.0f && mGestureListener!=null) {
					return mGestureListener.onDoubleTap(e);
				}
				return false;
			};
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mGestureListener!=null)
					return mGestureListener.onSingleTapConfirmed(e);
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				if (mRenderer.getScale() == 1.0f && mGestureListener!=null) {
					return mGestureListener.onFling(e1, e2, velocityX,
							velocityY);
				}
				return false;
			}

		});
	}
	
	public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener){
		mGestureListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void setRenderer(IRenderer renderer) {
		super.setRenderer(renderer);
		mRenderer = renderer;
		// After this, a redraw happens only when requestRender is called.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Kept in pixels so a drag can be turned into GL units.
		screenWidth = MeasureSpec.getSize(widthMeasureSpec);
		screenHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	private int screenWidth;
	private int screenHeight;
	boolean enableZoom = false;

	public void setEnableZoom(boolean enable){
		enableZoom = enable;
	}
	
	float first_x;
	float first_y;

	float oldDist;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGesture.onTouchEvent(event))
			return true;
		if (!enableZoom)
			return super.onTouchEvent(event);
		int pointerCount = event.getPointerCount();
		int action = event.getAction();
		if (pointerCount == 1) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				first_x = event.getX(0);
				first_y = event.getY(0);
				break;
			case MotionEvent.ACTION_MOVE:
				// drag offset in GL units, clamped so the zoomed frame stays in view
				float num_x = event.getX() - first_x;
				// A move across the whole width is 2 GL units, the span from -1 to 1; for example,
				// 108 px on a 1080 px view gives t_x = 0.2.
				float t_x = num_x / screenWidth * 2.0f;
				float num_y = event.getY() - first_y;
				float t_y = -num_y / screenHeight * 2.0f;
				// Worked clamp: at scale 1.5 the limit is 0.5, and with trans_x at 0.4 a step of
				// 0.2 would reach 0.6, so t_x becomes 0.1. At scale 1 the limit is 0, so panning
				// is blocked.
				float dScale = mRenderer.getScale() - 1;
				float dX = mRenderer.getTransX()+t_x;
				float dY = mRenderer.getTransY()+t_y;
				if (dX<-(Math.abs(dScale))){
					t_x = -(Math.abs(dScale))-mRenderer.getTransX();
				}
				if (dX>Math.abs(dScale)) {
					t_x = Math.abs(dScale)-mRenderer.getTransX();
				}
				if (dY<-Math.abs(dScale)) {
					t_y = -(Math.abs(dScale))-mRenderer.getTransY();
				}
				if (dY>Math.abs(dScale)) {
					t_y = Math.abs(dScale)-mRenderer.getTransY();
				}
				mRenderer.transBy(t_x, t_y);
				first_x = event.getX();
				first_y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
		if (pointerCount == 2) {
			// Masking with ACTION_MASK removes the pointer-index bits, so POINTER_DOWN/UP match
			// whichever finger they belong to.
			switch (action&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				first_x = event.getX(0);
				first_y = event.getY(0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Finger distance when the second finger lands, used as the base for every move in
				// this pinch.
				oldDist = (float) Math.sqrt((event.getX(0) - event.getX(1))
						* (event.getX(0) - event.getX(1))
						+ (event.getY(0) - event.getY(1))
						* (event.getY(0) - event.getY(1)));
				break;
			case MotionEvent.ACTION_MOVE:
				float newDist = (float) Math.sqrt((event.getX(0) - event.getX(1))
						* (event.getX(0) - event.getX(1))
						+ (event.getY(0) - event.getY(1))
						* (event.getY(0) - event.getY(1)));
				// pinch zoom, scale limited to the range [1, 2]
				float scale = (newDist / oldDist - 1) * 0.1f;
				// oldDist stays fixed during a pinch, so each move adds (newDist/oldDist - 1) *
				// 0.1 again; fingers held at 1.5 times the start distance add 0.05 per move event.
				// Near the top the step is cut, so at 1.98 a step of 0.05 becomes 0.02.
				if (mRenderer.getScale()+scale>=2.0f) {
					scale = 2.0f-mRenderer.getScale();
				}else {
					if (mRenderer.getScale()+scale<=1.0f) {
						scale = 1.0f-mRenderer.getScale();
					}
				}
				// The offset is pulled inside the new scale's limit before scaling, so zooming out
				// also brings a panned frame back toward the center.
				float tScale = mRenderer.getScale()+scale-1;
				float tX = mRenderer.getTransX();
				float tY = mRenderer.getTransY();
				if (tX<-Math.abs(tScale)) {
					tX= -Math.abs(tScale);
				}
				if (tX>Math.abs(tScale)) {
					tX= Math.abs(tScale);
				}
				if (tY<-Math.abs(tScale)) {
					tY= -Math.abs(tScale);
				}
				if (tY>Math.abs(tScale)) {
					tY= Math.abs(tScale);
				}
				mRenderer.transTo(tX,tY);
				mRenderer.scaleBy(scale);
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// second pointer lifted: keep tracking the first one, otherwise the second
				if (MotionEvent.ACTION_POINTER_2_UP == action) {
					first_x = event.getX(0);
					first_y = event.getY(0);
				}else{
					first_x = event.getX(1);
					first_y = event.getY(1);
				}
				break;
			}
		}
		return true;
	}

}
