package renlelio;

import com.jfoenix.controls.JFXCheckBox;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * Shows one population as a check box, its colour square and its sample / parent / name. The
 * check box follows the property that the callback gives for the item, in both directions when
 * that property is writable.
 */
public class JFXColorListCell extends ListCell<ColorListCell> {

    private final JFXCheckBox checkBox = new JFXCheckBox();
    private final Label nameLabel = new Label();
    private final HBox cellBox = new HBox(10);

    private final Callback<ColorListCell, ObservableValue<Boolean>> selectedStateCallback;
    /**
     * Kept so the next updateItem unbinds exactly what was bound.
     */
    private ObservableValue<Boolean> boundProperty;

    private JFXColorListCell(Callback<ColorListCell, ObservableValue<Boolean>> selectedStateCallback) {
        this.selectedStateCallback = selectedStateCallback;
        cellBox.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * A cell factory for a list view of populations, like CheckBoxListCell.forListView.
     */
    public static Callback<ListView<ColorListCell>, ListCell<ColorListCell>> forListView(
            final Callback<ColorListCell, ObservableValue<Boolean>> selectedProperty) {
        return listView -> new JFXColorListCell(selectedProperty);
    }

    @Override
    protected void updateItem(ColorListCell item, boolean empty) {
        super.updateItem(item, empty);
        // A reused cell first lets go of the property of the item it showed before.
        unbindCheckBox();
        if (item != null && !empty) {
            boundProperty = selectedStateCallback.call(item);
            // A writable property is bound both ways, so ticking the box writes back to the item.
            // A read-only value only drives the box.
            if (boundProperty instanceof BooleanProperty) {
                checkBox.selectedProperty().bindBidirectional((BooleanProperty) boundProperty);
            } else if (boundProperty != null) {
                checkBox.selectedProperty().bind(boundProperty);
            }
            nameLabel.setText(item.getSample() + " / " + item.getParent() + " / " + item.getName());
            // The square belongs to the item, so the row takes it from wherever it was shown last.
            cellBox.getChildren().setAll(checkBox, item.getColorPicker(), nameLabel);
            // The label inside the graphic carries the text, so the cell's own text is cleared.
            setText(null);
            setGraphic(cellBox);
        } else {
            // An empty row lets go of the square it held.
            cellBox.getChildren().clear();
            setText(null);
            setGraphic(null);
        }
    }

    private void unbindCheckBox() {
        if (boundProperty instanceof BooleanProperty) {
            checkBox.selectedProperty().unbindBidirectional((BooleanProperty) boundProperty);
        } else if (boundProperty != null) {
            checkBox.selectedProperty().unbind();
        }
        boundProperty = null;
    }
}
