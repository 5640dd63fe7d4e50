/*
 * Stand-in for a customised radial chart library's bar data (not the real library): the name,
 * value and colour of one bar.
 */
package eu.hansolo.fx.radialchart;

import javafx.scene.paint.Color;

public class ChartDataRadial {

    private String name;
    private final double value;
    private final Color color;

    public ChartDataRadial(String name, double value, Color color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }
}
