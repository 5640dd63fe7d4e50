/*
 * Stand-in for the host program's value range (not the real host): a closed interval on one
 * parameter.
 */
package com.treestar.lib.data;

public class Range {

    private final double min;
    private final double max;

    public Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * True when min <= value <= max; NaN is never inside.
     */
    public boolean contains(double value) {
        return value >= min && value <= max;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
