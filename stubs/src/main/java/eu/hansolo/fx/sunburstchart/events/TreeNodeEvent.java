/*
 * Stand-in for a customised sunburst chart library's tree node event (not the real library): an
 * event type and the node it concerns.
 */
package eu.hansolo.fx.sunburstchart.events;

import eu.hansolo.fx.sunburstchart.tree.TreeNode;

public class TreeNodeEvent {

    public enum EventType { NODE_SELECTED }

    private final TreeNode source;
    private final EventType type;

    public TreeNodeEvent(TreeNode source, EventType type) {
        this.source = source;
        this.type = type;
    }

    public TreeNode getSource() {
        return source;
    }

    public EventType getType() {
        return type;
    }
}
