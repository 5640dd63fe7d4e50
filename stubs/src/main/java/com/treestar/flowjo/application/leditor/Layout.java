/*
 * Stand-in for the host program's layout (not the real host): a named page holding images at
 * positions.
 */
package com.treestar.flowjo.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Layout {

    /**
     * An image placed on the layout with its top-left corner at the position.
     */
    public record Image(Point position, URL url) {
    }

    private String name;
    private boolean showPageBreaks = true;
    private boolean showGrid = true;
    private final List<Image> images = new ArrayList<>();

    Layout(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowPageBreaks(boolean showPageBreaks) {
        this.showPageBreaks = showPageBreaks;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public List<Image> getImages() {
        return new ArrayList<>(images);
    }

    void addImage(Point position, URL url) {
        images.add(new Image(new Point(position), url));
    }
}
