/*
 * Stand-in for the host program's range gate (not the real host): keeps the events whose value
 * of one parameter lies in a range.
 */
package com.treestar.flowjo.core.gates;

import com.treestar.lib.data.Range;

public class RangeGate {

    private final String parameter;
    private final Range range;
    private final double labelOffset;
    private boolean userDefined = true;

    /**
     * The offset only places the gate's label in the host's graph.
     */
    public RangeGate(String parameter, Range range, double labelOffset) {
        this.parameter = parameter;
        this.range = range;
        this.labelOffset = labelOffset;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public String getParameter() {
        return parameter;
    }

    public Range getRange() {
        return range;
    }
}
