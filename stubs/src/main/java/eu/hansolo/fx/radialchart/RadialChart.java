/*
 * Stand-in for a customised radial chart renderer (not the real library): a Region that keeps its
 * bar data and draws nothing, so the colour setters have no effect.
 */
package eu.hansolo.fx.radialchart;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class RadialChart extends Region {

    private final List<ChartDataRadial> chartData = new ArrayList<>();

    public void addChartData(ChartDataRadial data) {
        chartData.add(data);
    }

    public void setBarBorderColor(Color color) {
    }

    public void setTextColor(Color color) {
    }
}
