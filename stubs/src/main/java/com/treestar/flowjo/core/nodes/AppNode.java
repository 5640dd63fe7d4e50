/*
 * Stand-in for the host program's analysis tree node (not the real host): a named node with
 * child nodes and an event count.
 */
package com.treestar.flowjo.core.nodes;

import java.util.ArrayList;
import java.util.List;

public abstract class AppNode {

    private final String name;
    AppNode parent;
    final List<AppNode> children = new ArrayList<>();

    protected AppNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<AppNode> getChildren() {
        return new ArrayList<>(children);
    }

    public int getChildCount() {
        return children.size();
    }

    public abstract int getCount();
}
