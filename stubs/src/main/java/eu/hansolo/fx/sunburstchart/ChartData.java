/*
 * Stand-in for a customised sunburst chart library's segment data (not the real library): the
 * name, value and colour of one segment.
 */
package eu.hansolo.fx.sunburstchart;

import javafx.scene.paint.Color;

public class ChartData {

    private final String name;
    private final double value;
    private final Color color;

    public ChartData(String name, double value, Color color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }
}
