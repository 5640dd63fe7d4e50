package renlelio;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A pie chart with a white hole in its centre.
 */
public class DoughnutChart extends PieChart {

    private final Circle hole = new Circle();

    public DoughnutChart(ObservableList<PieChart.Data> pieData) {
        super(pieData);
        hole.setFill(Color.WHITE);
        hole.setStroke(Color.WHITE);
        // The hole only covers the slices; clicks on it go to the chart.
        hole.setMouseTransparent(true);
    }

    @Override
    protected void layoutChartChildren(double top, double left, double contentWidth, double contentHeight) {
        // Slices are placed first, so the bounds read below are current.
        super.layoutChartChildren(top, left, contentWidth, contentHeight);
        // With no slices there is no pane to hold the hole, and it keeps its last position.
        if (getData().isEmpty()) {
            return;
        }
        // The slices share one parent pane, which also gets the hole on top of them.
        Node firstSlice = getData().get(0).getNode();
        if (firstSlice != null && firstSlice.getParent() instanceof Pane) {
            Pane slices = (Pane) firstSlice.getParent();
            // Layout runs many times; this check keeps the hole from being added twice.
            if (!slices.getChildren().contains(hole)) {
                // It is added after the slices, so it is drawn above them.
                slices.getChildren().add(hole);
            }
        }
        layoutHole();
    }

    /**
     * Centres the hole on the bounds of all slices, with half the pie's radius.
     */
    private void layoutHole() {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (PieChart.Data data : getData()) {
            Node slice = data.getNode();
            if (slice == null) {
                continue;
            }
            Bounds bounds = slice.getBoundsInParent();
            minX = Math.min(minX, bounds.getMinX());
            minY = Math.min(minY, bounds.getMinY());
            maxX = Math.max(maxX, bounds.getMaxX());
            maxY = Math.max(maxY, bounds.getMaxY());
        }
        // Bounds stay at their start values only when every slice node is null.
        if (maxX < minX) {
            return;
        }
        hole.setCenterX(minX + (maxX - minX) / 2);
        hole.setCenterY(minY + (maxY - minY) / 2);
        // A quarter of the smaller side is half the pie's radius. For example, bounds of 200 by
        // 180 give a radius of 45.
        hole.setRadius(Math.min(maxX - minX, maxY - minY) / 4);
    }
}
