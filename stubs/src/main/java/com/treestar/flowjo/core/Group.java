/*
 * Stand-in for the host program's sample group (not the real host): a named group of samples.
 */
package com.treestar.flowjo.core;

public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
