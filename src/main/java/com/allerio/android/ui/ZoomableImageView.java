package com.allerio.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap the user can pan with one finger and zoom with a two-finger pinch. The bitmap
 * starts centred at the default scale: its own pixel size, or the size that fits the view.
 * Zooming goes from the smaller of those two sizes to MAX_ZOOM times the larger one.
 */
public class ZoomableImageView extends View {

    /**
     * Default scales for setDefaultScale.
     */
    private static final int DEFAULT_SCALE_FIT_SCREEN = 0;
    /**
     * Any value other than DEFAULT_SCALE_ORIGINAL starts fitted, since resetScale only tests for
     * this one.
     */
    private static final int DEFAULT_SCALE_ORIGINAL = 1;

    private static final float MAX_ZOOM = 3f;

    /**
     * NONE: no gesture. DRAG: one finger pans. ZOOM: a pinch of at least two fingers scales.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    private Bitmap bitmap;
    private int defaultScale = DEFAULT_SCALE_FIT_SCREEN;
    /**
     * Set when a bitmap arrives. onDraw resets the scale if the view had no size at setBitmap.
     */
    private boolean needsReset = true;

    // The bitmap is drawn at (transX, transY), scaled by scale.
    private float scale = 1f;
    private float transX = 0f;
    private float transY = 0f;
    private float minScale = 1f;
    /**
     * Recomputed by resetScale for each bitmap and view size.
     */
    private float maxScale = MAX_ZOOM;

    // Remember some things for dragging and zooming
    private PointF touchLast = new PointF();
    private PointF pinchFocus = new PointF();
    private float pinchStartDist = 1f;
    private float pinchStartScale = 1f;

    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 starts the bitmap fitted to the view, 1 at its own pixel size. Takes effect at the next
     * setBitmap.
     */
    public void setDefaultScale(int defaultScale) {
        this.defaultScale = defaultScale;
    }

    /**
     * Shows the bitmap centred at the default scale.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.needsReset = true;
        mode = NONE;
        // A view with no size yet is reset later, by onSizeChanged or onDraw.
        if (getWidth() > 0 && getHeight() > 0) {
            resetScale();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change resets the zoom and pan to the default.
        if (bitmap != null && w > 0 && h > 0) {
            resetScale();
        }
    }

    /**
     * For example, a 2000 x 1000 bitmap in a 500 x 500 view fits at 0.25: it zooms from 0.25 to
     * 3 and starts at 1 (original) or 0.25 (fit screen).
     */
    private void resetScale() {
        final float fitScale = Math.min(getWidth() / (float) bitmap.getWidth(),
                getHeight() / (float) bitmap.getHeight());

        // minScale is never above 1 and maxScale never below MAX_ZOOM, so both default scales are
        // in range.
        minScale = Math.min(fitScale, 1f);
        maxScale = Math.max(fitScale, 1f) * MAX_ZOOM;
        scale = (defaultScale == DEFAULT_SCALE_ORIGINAL) ? 1f : fitScale;

        // Negative when the scaled bitmap is larger than the view.
        transX = (getWidth() - bitmap.getWidth() * scale) / 2f;
        transY = (getHeight() - bitmap.getHeight() * scale) / 2f;
        needsReset = false;
    }

    /**
     * A bitmap narrower than the view stays centred across it; a wider one may not leave a gap
     * at either side. The same holds for the height.
     */
    private void keepInView() {
        final float width = bitmap.getWidth() * scale;
        final float height = bitmap.getHeight() * scale;

        if (width <= getWidth()) {
            transX = (getWidth() - width) / 2f;
        } else {
            // For example, a bitmap 1000 wide in a view 500 wide keeps transX between -500 and 0.
            transX = Math.min(0f, Math.max(transX, getWidth() - width));
        }
        if (height <= getHeight()) {
            transY = (getHeight() - height) / 2f;
        } else {
            transY = Math.min(0f, Math.max(transY, getHeight() - height));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        if (needsReset && getWidth() > 0 && getHeight() > 0) {
            resetScale();
        }
        canvas.save();
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        if (bitmap == null) {
            // Without a bitmap the gesture is not taken.
            return false;
        }

        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touchLast.set(event.getX(), event.getY());
            mode = DRAG;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // Uses pointers 0 and 1, which with three fingers need not include the one just
            // landed.
            pinchStartDist = spacing(event);
            // Fingers closer than 10 px give too unsteady a ratio to zoom by.
            if (pinchStartDist > 10f) {
                pinchStartScale = scale;
                // The bitmap point under the midpoint of the fingers stays under it while zooming.
                float midX = (event.getX(0) + event.getX(1)) / 2f;
                float midY = (event.getY(0) + event.getY(1)) / 2f;
                // The focus is kept in bitmap pixels, so it does not depend on scale or pan.
                pinchFocus.set((midX - transX) / scale, (midY - transY) / scale);
                mode = ZOOM;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                transX += event.getX() - touchLast.x;
                transY += event.getY() - touchLast.y;
                touchLast.set(event.getX(), event.getY());
                keepInView();
                invalidate();
            } else if (mode == ZOOM) {
                float newDist = spacing(event);
                if (newDist > 10f) {
                    // Fingers moving from 100 px apart to 150 px multiply the scale at pinch
                    // start by 1.5, within the zoom range.
                    scale = Math.max(minScale, Math.min(pinchStartScale * newDist / pinchStartDist, maxScale));
                    float midX = (event.getX(0) + event.getX(1)) / 2f;
                    float midY = (event.getY(0) + event.getY(1)) / 2f;
                    // The pan is worked out from the focus point; keepInView may then move it off
                    // the midpoint.
                    transX = midX - pinchFocus.x * scale;
                    transY = midY - pinchFocus.y * scale;
                    keepInView();
                    invalidate();
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // The drag goes on with the finger that stays down, without a jump.
            int liftedIndex = (rawEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int remainingIndex = (liftedIndex == 0) ? 1 : 0;
            touchLast.set(event.getX(remainingIndex), event.getY(remainingIndex));
            // Any finger lifting ends a zoom, even if two or more remain.
            mode = DRAG;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mode = NONE;
            if (getParent() != null) {
                // This lets the parents intercept touches again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * The distance between the first two pointers.
     */
    private float spacing(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
