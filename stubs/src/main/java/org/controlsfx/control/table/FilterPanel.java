/*
 * Stand-in for a customised ControlsFX filter panel (not the real library): the check list of one
 * column's values with an Apply button, shown in a context menu on the column header.
 */
package org.controlsfx.control.table;

import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.layout.VBox;

public class FilterPanel extends VBox {

    private final TableColumn<?, ?> tableColumn;
    /** Each value of the column with whether it is selected, in check-list order. */
    private final Map<Object, BooleanProperty> values = new LinkedHashMap<>();
    private final JFXButton applyButton = new JFXButton("Apply");
    private final ContextMenu contextMenu = new ContextMenu();

    FilterPanel(TableColumn<?, ?> tableColumn, List<Object> columnValues, Runnable apply) {
        this.tableColumn = tableColumn;
        for (Object value : columnValues) {
            values.put(value, new SimpleBooleanProperty(true));
        }
        ListView<Object> checkList = new ListView<>(FXCollections.observableArrayList(columnValues));
        checkList.setCellFactory(CheckBoxListCell.forListView(values::get));
        checkList.setPrefSize(220, 250);

        applyButton.setOnAction(event -> {
            apply.run();
            contextMenu.hide();
        });
        getChildren().addAll(checkList, applyButton);

        contextMenu.getItems().add(new CustomMenuItem(this, false));
        tableColumn.setContextMenu(contextMenu);
    }

    public void unSelectAllValues() {
        values.values().forEach(selected -> selected.set(false));
    }

    /**
     * Selects the value; a value the column does not hold is ignored.
     */
    public void selectValue(Object value) {
        BooleanProperty selected = values.get(value);
        if (selected != null) {
            selected.set(true);
        }
    }

    /**
     * Filters the table on the current selections.
     */
    public void fireApplyButton() {
        applyButton.fire();
    }

    /**
     * Opens the check list below the column's header, or below the table before the header
     * exists. Nothing is shown while the table is not in a window.
     */
    public void showContextMenu() {
        Node anchor = tableColumn.getTableView();
        for (Node node : anchor.lookupAll(".column-header")) {
            if (node instanceof TableColumnHeader && ((TableColumnHeader) node).getTableColumn() == tableColumn) {
                anchor = node;
            }
        }
        if (anchor.getScene() != null && anchor.getScene().getWindow() != null) {
            contextMenu.show(anchor, Side.BOTTOM, 0, 0);
        }
    }

    /**
     * @return the selected values as text, in check-list order
     */
    public List<String> getSelections() {
        List<String> selections = new ArrayList<>();
        values.forEach((value, selected) -> {
            if (selected.get()) {
                selections.add(String.valueOf(value));
            }
        });
        return selections;
    }

    boolean hasUnselections() {
        return values.values().stream().anyMatch(selected -> !selected.get());
    }

    boolean isSelected(Object value) {
        BooleanProperty selected = values.get(value);
        return selected != null && selected.get();
    }
}
