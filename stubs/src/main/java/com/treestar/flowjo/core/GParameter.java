/*
 * Stand-in for the host program's sample parameter (not the real host): a named column of the
 * sample's data, one value per event.
 */
package com.treestar.flowjo.core;

public class GParameter {

    private final String name;
    private final double[] values;

    GParameter(String name, double[] values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public double getValue(int event) {
        return values[event];
    }
}
