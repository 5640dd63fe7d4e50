/*
 * Stand-in for a customised sunburst chart renderer (not the real library): a Region that keeps
 * its tree of segments and draws nothing.
 */
package eu.hansolo.fx.sunburstchart;

import eu.hansolo.fx.sunburstchart.tree.TreeNode;

import javafx.scene.layout.Region;

public class SunburstChart extends Region {

    private final TreeNode tree;

    SunburstChart(TreeNode tree) {
        this.tree = tree;
    }
}
