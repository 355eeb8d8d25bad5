package com.allerio.android.ui;

import android.view.MotionEvent;

/**
 * Hands on the values of a touch event, including those of each pointer of a multi-touch gesture.
 */
public class WrapMotionEvent {

    /**
     * Values are read from the event when asked for, not copied when it is wrapped.
     */
    protected MotionEvent event;

    protected WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    /**
     * Each call makes a new wrapper.
     */
    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    /**
     * The raw action, pointer index bits included; mask it with MotionEvent.ACTION_MASK.
     */
    public int getAction() {
        return event.getAction();
    }

    public float getX() {
        return event.getX();
    }

    public float getY() {
        return event.getY();
    }

    /**
     * pointerIndex is an index from 0 to pointer count - 1, not a pointer id.
     */
    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
