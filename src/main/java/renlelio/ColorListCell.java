package renlelio;

import com.jfoenix.controls.JFXColorPickerSquare;
import com.treestar.flowjo.core.nodes.PopNode;

import galvebex.VDJ_Utilities;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.paint.Color;

/**
 * An item of the populations list: a workspace population named by sample, real parent and name,
 * whether it is switched on (mapped onto the cells), and its colour square.
 */
public class ColorListCell {

    private final String sample;
    private final String parent;
    private final String name;
    /**
     * Starts switched off.
     */
    private final BooleanProperty on = new SimpleBooleanProperty(false);
    /**
     * One square per item, which JFXColorListCell moves into whichever row shows the item.
     */
    private final JFXColorPickerSquare colorPicker;

    /**
     * A population right under the sample takes the sample node as its parent.
     */
    public ColorListCell(PopNode pop, Color color) {
        this.sample = pop.getSample().getName();
        this.parent = VDJ_Utilities.getRealParent(pop).getName();
        this.name = pop.getName();
        this.colorPicker = new JFXColorPickerSquare(color);
    }

    public BooleanProperty onProperty() {
        return on;
    }

    public boolean isOn() {
        return on.get();
    }

    public void setOn(boolean on) {
        this.on.set(on);
    }

    public JFXColorPickerSquare getColorPicker() {
        return colorPicker;
    }

    public String getSample() {
        return sample;
    }

    public String getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    /**
     * Same sample, parent and name, ignoring case.
     */
    public boolean compareListCell(ColorListCell other) {
        // This is the identity test for items, since the class does not override equals. The other
        // item's fields are compared case-insensitively.
        return sample.equalsIgnoreCase(other.getSample()) && parent.equalsIgnoreCase(other.getParent())
                && name.equalsIgnoreCase(other.getName());
    }

    /**
     * Whether the name, parent or sample contains the text, ignoring case.
     */
    public boolean contains(String text) {
        // The text must not be null. Lower-casing uses the default locale.
        String lowerText = text.toLowerCase();
        return name.toLowerCase().contains(lowerText) || parent.toLowerCase().contains(lowerText)
                || sample.toLowerCase().contains(lowerText);
    }

    @Override
    public String toString() {
        // Space-separated, so names that contain spaces cannot be split back apart.
        return sample + " " + parent + " " + name;
    }

}
