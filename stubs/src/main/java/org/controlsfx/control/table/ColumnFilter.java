/*
 * Stand-in for a customised ControlsFX column filter (not the real library): the distinct values
 * of one table column, all selected at first, and whether a row passes.
 */
package org.controlsfx.control.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;

public class ColumnFilter<T, R> {

    private final TableColumn<T, R> tableColumn;
    private final FilterPanel filterPanel;

    ColumnFilter(TableColumn<T, R> tableColumn, List<T> rows, Runnable apply) {
        this.tableColumn = tableColumn;
        Set<Object> distinct = new LinkedHashSet<>();
        for (T row : rows) {
            distinct.add(valueOf(row));
        }
        List<Object> values = new ArrayList<>(distinct);
        values.sort(Comparator.comparing(String::valueOf));
        filterPanel = new FilterPanel(tableColumn, values, apply);
    }

    public TableColumn<T, R> getTableColumn() {
        return tableColumn;
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    /**
     * @return true if at least one of the column's values is unselected
     */
    public boolean hasUnselections() {
        return filterPanel.hasUnselections();
    }

    boolean accepts(T row) {
        return filterPanel.isSelected(valueOf(row));
    }

    private Object valueOf(T row) {
        ObservableValue<R> value = tableColumn.getCellObservableValue(row);
        return value == null ? null : value.getValue();
    }
}
