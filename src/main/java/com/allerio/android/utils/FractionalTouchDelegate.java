package com.allerio.android.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Widens the touchable area of a small view: touches that land in a fraction of its parent are
 * passed on to it. The area is worked out from the parent's size at each touch, so it follows the
 * parent's layout.
 */
public class FractionalTouchDelegate extends TouchDelegate {

    private View mSuperview;
    private View mDelegateView;
    private RectF mSourceFraction;
    private final Rect mSourceRect = new Rect();
    private final Rect mSlopRect = new Rect();
    private int mSlop;

    /**
     * True while the gesture that started in the source area lasts.
     */
    private boolean mDelegateTargeted;

    private FractionalTouchDelegate(View superview, View delegateView, RectF sourceFraction) {
        // The base class gets an empty area because onTouchEvent is overridden and never calls
        // super. The real areas are mSourceRect and mSlopRect.
        super(new Rect(0, 0, 0, 0), delegateView);
        mSuperview = superview;
        mDelegateView = delegateView;
        mSourceFraction = sourceFraction;
        mSlop = ViewConfiguration.get(superview.getContext()).getScaledTouchSlop();
    }

    /**
     * Sends touches in sourceFraction of superview to delegateView. The fraction is given in
     * parts of the superview's width and height: RectF(0.6f, 0f, 1f, 0.8f) on a 200 x 100 view
     * covers x 120 to 200 and y 0 to 80.
     */
    public static void setupDelegate(View superview, View delegateView, RectF sourceFraction) {
        superview.setTouchDelegate(new FractionalTouchDelegate(superview, delegateView, sourceFraction));
    }

    private void updateSourceRect() {
        final int width = mSuperview.getWidth();
        final int height = mSuperview.getHeight();
        // Fractions become pixels with the cast cutting off the decimals. For example, 0.6f on a
        // 199-wide parent gives 119.4, so 119. Rect.contains counts the left and top edges but not
        // the right and bottom.
        mSourceRect.set((int) (mSourceFraction.left * width),
                (int) (mSourceFraction.top * height),
                (int) (mSourceFraction.right * width),
                (int) (mSourceFraction.bottom * height));
        mSlopRect.set(mSourceRect);
        // A negative inset grows the area by the slop on every side, so a small drift does not
        // count as leaving.
        mSlopRect.inset(-mSlop, -mSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean sendToDelegate = false;
        boolean inside = true;

        // This is worked out again on every event so it follows relayouts. Before layout the area
        // is empty, and no DOWN is taken.
        updateSourceRect();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Only a DOWN inside the exact area, without slop, starts a gesture. The later events
            // of that gesture follow this flag.
            mDelegateTargeted = mSourceRect.contains(x, y);
            sendToDelegate = mDelegateTargeted;
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            sendToDelegate = mDelegateTargeted;
            if (sendToDelegate) {
                // A finger that wanders off the area (beyond the slop) leaves the delegate, so it
                // drops its pressed state and does not click on lift.
                inside = mSlopRect.contains(x, y);
            }
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                mDelegateTargeted = false;
            }
            break;
        // CANCEL still reaches the delegate so it can drop its pressed state.
        case MotionEvent.ACTION_CANCEL:
            sendToDelegate = mDelegateTargeted;
            mDelegateTargeted = false;
            break;
        }

        if (!sendToDelegate) {
            // Returning false leaves the touch to the superview itself.
            return false;
        }

        // The delegate gets a copy placed at its own centre, or outside it when the finger left
        // the area.
        MotionEvent delegated = MotionEvent.obtain(event);
        if (inside) {
            delegated.setLocation(mDelegateView.getWidth() / 2f, mDelegateView.getHeight() / 2f);
        } else {
            // Twice the slop beyond the delegate's top-left corner is outside it even with its own
            // slop.
            delegated.setLocation(-(mSlop * 2), -(mSlop * 2));
        }
        boolean handled = mDelegateView.dispatchTouchEvent(delegated);
        delegated.recycle();
        return handled;
    }
}
