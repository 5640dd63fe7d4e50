/*
 * Stand-in for a customised sunburst chart library's builder (not the real library): keeps the
 * tree and preferred size; the display options are accepted and not used, since the stand-in
 * chart draws nothing.
 */
package eu.hansolo.fx.sunburstchart;

import eu.hansolo.fx.sunburstchart.tree.TreeNode;

import javafx.scene.paint.Color;

public class SunburstChartBuilder {

    private TreeNode tree;
    private double prefWidth = -1;
    private double prefHeight = -1;

    public static SunburstChartBuilder create() {
        return new SunburstChartBuilder();
    }

    public SunburstChartBuilder prefSize(double width, double height) {
        prefWidth = width;
        prefHeight = height;
        return this;
    }

    public SunburstChartBuilder tree(TreeNode tree) {
        this.tree = tree;
        return this;
    }

    public SunburstChartBuilder textOrientation(TextOrientation orientation) {
        return this;
    }

    public SunburstChartBuilder useColorFromParent(boolean use) {
        return this;
    }

    public SunburstChartBuilder visibleData(VisibleData visibleData) {
        return this;
    }

    public SunburstChartBuilder backgroundColor(Color color) {
        return this;
    }

    public SunburstChartBuilder textColor(Color color) {
        return this;
    }

    public SunburstChartBuilder autoTextColor(boolean auto) {
        return this;
    }

    public SunburstChartBuilder useChartDataTextColor(boolean use) {
        return this;
    }

    public SunburstChartBuilder decimals(int decimals) {
        return this;
    }

    public SunburstChartBuilder interactive(boolean interactive) {
        return this;
    }

    public SunburstChart build() {
        SunburstChart chart = new SunburstChart(tree);
        chart.setPrefSize(prefWidth, prefHeight);
        return chart;
    }
}
