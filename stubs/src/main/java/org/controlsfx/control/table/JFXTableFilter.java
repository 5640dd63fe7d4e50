/*
 * Stand-in for a customised ControlsFX table filter (not the real library): value filters per
 * column of a TableView. Applying them puts the matching rows into the table's own items list,
 * which stays modifiable.
 */
package org.controlsfx.control.table;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Filters the rows the table holds when this filter is created. Code that replaces the table's
 * items creates a new filter for the new rows; its column menus replace this one's.
 */
public class JFXTableFilter<T> {

    private final TableView<T> tableView;
    private final List<T> rows;
    private final ObservableList<ColumnFilter<T, ?>> columnFilters = FXCollections.observableArrayList();

    public JFXTableFilter(TableView<T> tableView) {
        this.tableView = tableView;
        this.rows = new ArrayList<>(tableView.getItems());
        for (TableColumn<T, ?> column : tableView.getColumns()) {
            columnFilters.add(new ColumnFilter<>(column, rows, this::executeFilter));
        }
    }

    public ObservableList<ColumnFilter<T, ?>> getColumnFilters() {
        return columnFilters;
    }

    /**
     * Shows the rows whose every column value is selected, in the table's current sort order.
     */
    private void executeFilter() {
        List<T> shown = new ArrayList<>();
        for (T row : rows) {
            if (columnFilters.stream().allMatch(filter -> filter.accepts(row))) {
                shown.add(row);
            }
        }
        tableView.getItems().setAll(shown);
        tableView.sort();
    }
}
