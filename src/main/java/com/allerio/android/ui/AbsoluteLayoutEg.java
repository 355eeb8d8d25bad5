/*
 * An AbsoluteLayout that takes every touch for itself, turns short taps into clicks on the child
 * under the finger, and tracks two-finger pinches to preview a zoom scale. When a pinch ends, it
 * puts the final scale under the key "scale" in a Message and sends it to the Handler given to
 * setHandler. It also draws a polyline through the coordinates passed to setNavigationPath, scaled
 * by scaleFactor and shifted by the padding. onDraw rebuilds that path each time and leaves it out
 * while a pinch is under way. It expects its parent to be a TwoDScrollView.
 */
package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.allerio.android.mapping.d2.ZoomHelper;
import com.allerio.android.mapping.d2.containers.CoordinateSet;

import java.util.ArrayList;

public class AbsoluteLayoutEg extends AbsoluteLayout{

	private static String TAG = "AlleRio";
    Float scaleFactor = 1F;
    int bgColor = Color.BLACK;
    
    Path naviPath;
    Paint naviPaint;
    ArrayList<CoordinateSet> coordinateList;

	static final int NONE = 0;
	static final int ZOOM = 2;
	/**
	 * Holds NONE or ZOOM; ZOOM is entered only when a second finger lands more than 10 pixels from
	 * the first.
	 */
	int mode = NONE;
	// Remember some things for zooming
	PointF touch_start = new PointF();
	PointF touch_mid = new PointF();
	float touch_oldDist = 1f;
	float pz_scale=1f;
	private static final int DRAW_SKIP_COUNT=1;
	int onDraw_skip =0;
	TwoDScrollView twoDscroller;
	Handler handler;

	public AbsoluteLayoutEg(Context context) {
		super(context);
		init();
	}

	public AbsoluteLayoutEg(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AbsoluteLayoutEg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Walks the children from last to first, so the topmost child whose hit rectangle contains the
	 * point gets the click, and stops at the first performClick that returns true. The point
	 * tested is touch_start from ACTION_DOWN, not where the finger lifted. Hidden children still
	 * count if they have an animation attached.
	 */
	private boolean dispachClickToChildren(MotionEvent ev){
		//----- Detecting click when the click is on a child of this layout when
		//- finger-up happened in our area
		Rect r = new Rect();
		for (int i = this.getChildCount()-1; i >= 0 ; i--) {
			View v = this.getChildAt(i);
			if ( (v.getVisibility() == View.VISIBLE ) || (v.getAnimation()!=null)  ) {
				v.getHitRect(r);
				Rect frame = new Rect(r.left, r.top	, r.right, r.bottom );

				if(frame.contains((int)this.touch_start.x,(int)this.touch_start.y)){

					if(v.performClick()) return true;
				}

			}
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Taking every event means children never see touches directly; they get taps only through
		// dispachClickToChildren.
		return true;
	}  

	@Override
	public boolean onTouchEvent(MotionEvent rawEvent) {

		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

		// Masking removes the pointer index from the action, so the pointer cases match whichever
		// finger moved.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touch_start.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float newDist = spacing(event);
				// The preview scale is the current finger distance over the distance at
				// pointer-down, passed through ZoomHelper.limitZoom; fingers going from 100 to 150
				// pixels apart give 1.5 before the limit.
				if ( newDist > 10f) {
					pz_scale = ZoomHelper.limitZoom(newDist / touch_oldDist );

					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			final int xDiff = (int) Math.abs(event.getX() - touch_start.x);
			final int yDiff = (int) Math.abs(event.getY() - touch_start.y);

			// A release within 8 pixels of the down point on both axes counts as a tap.
			if (xDiff < 8 && yDiff < 8){
				this.dispachClickToChildren(rawEvent);
			}
		// ACTION_UP has no break, so it also runs this case and resets mode and pz_scale.
		case MotionEvent.ACTION_POINTER_UP:
			this.requestDisallowInterceptTouchEvent(false);
			// Only a finished pinch reports its scale, so setHandler must have been called before
			// any pinch ends.
			if (mode == ZOOM) {
				Log.d(TAG, "^ ACTION_POINTER_UP"); 
				onDraw_skip = DRAW_SKIP_COUNT;

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putFloat("scale", pz_scale);
				msg.setData(bundle);
				handler.sendMessage( msg );

			}
			mode = NONE;
			// Back at 1, the scale applied in onDraw has no effect until the next pinch.
			pz_scale=1f;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:	
			
			this.requestDisallowInterceptTouchEvent(true);
			// This is the baseline distance for the ratios computed in ACTION_MOVE.
			touch_oldDist = spacing(event);
			if ( touch_oldDist > 10f) {
				midPoint(touch_mid, event);
				mode = ZOOM;

			}
	        break;
		}
		return true;
	}


	/**
	 * Straight-line distance between pointers 0 and 1; points (0,0) and (30,40) give 50.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private void init(){

	}



	@Override  
	protected void dispatchDraw(Canvas canvas) {  
		canvas.save(Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		canvas.restore();
	}  


	@Override
	protected void onDraw(Canvas canvas){

		this.calculatePath();

		// naviPath is null when there is no paint, fewer than two entries, or a pinch is in
		// progress, so nothing is drawn then.
		if ( this.naviPath != null ) 
			canvas.drawPath(naviPath, naviPaint);

		// The scale is set after the path is drawn, so it affects only later drawing on this
		// canvas, not the path.
		canvas.scale(pz_scale, pz_scale, this.getVisibleCentre().x, this.getVisibleCentre().y);

	}

	
	/**
	 * The scroll offset plus half the scroller's size gives the visible centre in this layout's
	 * coordinates: scrolled to (200,100) in a 480 by 800 scroller gives (440,500). The parent is
	 * cast on first use and cached.
	 */
	private PointF getVisibleCentre(){
	
		if(this.twoDscroller==null){
			this.twoDscroller =  (TwoDScrollView) this.getParent();
		}
		
		float centreX = this.twoDscroller.getScrollX() + this.twoDscroller.getWidth()/2;
		float centreY = this.twoDscroller.getScrollY() + this.twoDscroller.getHeight()/2;
		
		return new PointF(centreX, centreY);
	}
	
	/**
	 * Points whose X or Y equals Double.MIN_VALUE are skipped. The first point kept starts the
	 * path and later ones join it with straight lines. Each point is scaled, then offset by the
	 * padding: (10,20) with scale 2, left padding 5 and top padding 8 becomes (25,48).
	 */
	public void calculatePath() {
		if(this.mode == ZOOM ){
			this.naviPath = null;
			return;
		}
		
		float draw_scale = this.scaleFactor;
		int padding_top = this.getPaddingTop();
		int padding_left = this.getPaddingLeft();

		if ( this.coordinateList != null 
				&& this.naviPaint != null && this.coordinateList.size() >= 2 ){

			Path extractedPath = new Path();
			boolean firstSet = true;
			for ( CoordinateSet set : this.coordinateList ){

				if(set.getX() != Double.MIN_VALUE && set.getY() != Double.MIN_VALUE ){

					if( firstSet ){
						extractedPath.moveTo(
								(float)(set.getX()*draw_scale) + padding_left,
								(float)(set.getY()*draw_scale) + padding_top);
						firstSet = false;
					} else {
						extractedPath.lineTo(
								(float)(set.getX()*draw_scale) + padding_left,
								(float)(set.getY()*draw_scale) + padding_top);
					}
				}

			}
			this.naviPath = extractedPath;
		} else {
			this.naviPath = null;
		}
	}

	
	public void setNavigationPath( ArrayList<CoordinateSet> coordinateList, Paint paint , Float scaleFactor ){
		this.coordinateList = coordinateList;
		this.naviPaint = paint;
		this.scaleFactor = scaleFactor;
	}

	/**
	 * Only the coordinates are dropped and the paint is kept; the line disappears at the next
	 * calculatePath.
	 */
	public void clearNavigationPath(){
		this.coordinateList = null;
	}


	public void setScaleFactor(float s) {
		this.scaleFactor = s;
	}
	

	public float getScaleFactor() {
		return this.scaleFactor;
	}

}
