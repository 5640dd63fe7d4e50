package renlelio;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.ScrollEvent;

/**
 * Zooms a node with the mouse wheel: scrolling up enlarges it, scrolling down shrinks it.
 */
public class ZoomHandler implements EventHandler<ScrollEvent> {

    private static final double ZOOM_FACTOR = 1.1;

    private final Node node;

    /**
     * The scale has no lower or upper limit.
     */
    public ZoomHandler(Node node) {
        this.node = node;
    }

    @Override
    public void handle(ScrollEvent event) {
        double scale = node.getScaleX();
        // A zero vertical delta, as in a horizontal-only scroll, leaves the scale unchanged.
        if (event.getDeltaY() > 0) {
            // Three steps up from 1 give about 1.331; one step down divides by 1.1.
            scale = scale * ZOOM_FACTOR;
        } else if (event.getDeltaY() < 0) {
            scale = scale / ZOOM_FACTOR;
        }
        // Y follows X, so a node scaled unevenly elsewhere becomes even.
        node.setScaleX(scale);
        node.setScaleY(scale);
        // Consumed so that parents such as scroll panes do not also scroll.
        event.consume();
    }
}
