package renlelio;

import com.jfoenix.controls.JFXButton;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Shows one metadata file with the number of its rows owned by populations out of all its rows.
 */
public class VDJ_Sample_ListCell extends ListCell<VDJ_Sample> {

    private final Label fileName = new Label();
    /**
     * This placeholder text is replaced by the first updateItem that has an item.
     */
    private final JFXButton rowCounts = new JFXButton("0 / 0");
    private final HBox cellBox = new HBox(10, fileName, rowCounts);

    public VDJ_Sample_ListCell() {
        // The name takes the spare width, which pushes the count to the right edge.
        HBox.setHgrow(fileName, Priority.ALWAYS);
        // Without this the label stops at its preferred width, and the grow setting has no effect.
        fileName.setMaxWidth(Double.MAX_VALUE);
        rowCounts.setButtonType(JFXButton.ButtonType.FLAT);
        // The count is only shown; clicks go on to the list.
        rowCounts.setMouseTransparent(true);
        cellBox.setAlignment(Pos.CENTER_LEFT);
    }

    @Override
    protected void updateItem(VDJ_Sample item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells drop their graphic, because JavaFX reuses cells.
        if (item != null && !empty) {
            fileName.setText(item.csvFile());
            // For example, 120 owned rows of 500 show as "120 / 500".
            rowCounts.setText(item.rowCount() + " / " + item.totalRows());
            // The file name is in the graphic, so the cell's own text stays empty.
            setText(null);
            setGraphic(cellBox);
        } else {
            setText(null);
            setGraphic(null);
        }
    }
}
