/*
 * Stand-in for a customised sunburst chart library's tree node (not the real library): one
 * segment's data, its children, and a listener for node events (the stand-in chart fires none).
 */
package eu.hansolo.fx.sunburstchart.tree;

import eu.hansolo.fx.sunburstchart.ChartData;
import eu.hansolo.fx.sunburstchart.events.TreeNodeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private final ChartData data;
    private final List<TreeNode> children = new ArrayList<>();
    private Consumer<TreeNodeEvent> onTreeNodeEvent;

    public TreeNode(ChartData data) {
        this(data, null);
    }

    /**
     * The new node is added to the parent's children.
     */
    public TreeNode(ChartData data, TreeNode parent) {
        this.data = data;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public ChartData getData() {
        return data;
    }

    public void setOnTreeNodeEvent(Consumer<TreeNodeEvent> handler) {
        this.onTreeNodeEvent = handler;
    }
}
