/*
 * Stand-in for the host program's graph specification (not the real host): the parameter a
 * gate's graph is drawn on.
 */
package com.treestar.flowjo.core;

public class GraphSpec {

    private final String xParameter;

    public GraphSpec(String xParameter) {
        this.xParameter = xParameter;
    }
}
