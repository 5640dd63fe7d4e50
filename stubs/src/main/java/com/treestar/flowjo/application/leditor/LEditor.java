/*
 * Stand-in for the host program's layout editor (not the real host): keeps the layouts made from
 * templates and the images put on them, printing one line per image.
 */
package com.treestar.flowjo.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LEditor {

    private final List<Layout> layouts = new ArrayList<>();
    private boolean showing;

    /**
     * Makes a new empty layout, which becomes the one images are added to.
     */
    public Layout doNewTemplate() {
        Layout layout = new Layout("Layout " + (layouts.size() + 1));
        layouts.add(layout);
        return layout;
    }

    /**
     * Puts the image at the point on the newest layout (a new one when there is none).
     */
    public void addImageUrl(Point position, URL imageUrl) {
        Layout layout = layouts.isEmpty() ? doNewTemplate() : layouts.get(layouts.size() - 1);
        layout.addImage(position, imageUrl);
        System.out.println("[host] Image put on layout \"" + layout.getName() + "\" at (" + position.x + ", " + position.y + "): " + imageUrl);
    }

    public void show() {
        showing = true;
    }

    public void hide() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public List<Layout> getLayouts() {
        return new ArrayList<>(layouts);
    }
}
