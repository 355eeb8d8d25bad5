package com.allerio.android.mapping.d2.containers;

/**
 * A point in unscaled map units. A coordinate of Double.MIN_VALUE means "not set" or "could not
 * be parsed"; the no-argument constructor starts both coordinates there.
 */
public class CoordinateSet {

    private double x;
    private double y;

    public CoordinateSet() {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one. So 0 and
        // negative coordinates never read as "not set".
        this(Double.MIN_VALUE, Double.MIN_VALUE);
    }

    public CoordinateSet(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }
}
