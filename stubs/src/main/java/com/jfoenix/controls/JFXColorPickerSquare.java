/*
 * Stand-in for a customised JFoenix colour square (not the real library): a small square showing
 * a colour; clicking it opens a JavaFX ColorPicker palette, and picking a colour fires the
 * square's action handler.
 */
package com.jfoenix.controls;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * A colour square. It is a Region rather than a ComboBoxBase, so that setOnAction also takes
 * handlers of any Event.
 */
public class JFXColorPickerSquare extends Region {

    private final ColorPicker picker;

    public JFXColorPickerSquare(Color color) {
        picker = new ColorPicker(color);
        // Only the colour swatch is shown, as a flat button.
        picker.getStyleClass().add(ColorPicker.STYLE_CLASS_BUTTON);
        picker.setStyle("-fx-color-label-visible: false;");
        getChildren().add(picker);
        setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
    }

    public Color getValue() {
        return picker.getValue();
    }

    /**
     * The picker fires an ActionEvent when the user picks a colour; it bubbles up to this square,
     * where this handler receives it.
     */
    public void setOnAction(EventHandler<? super ActionEvent> handler) {
        setEventHandler(ActionEvent.ACTION, handler);
    }
}
