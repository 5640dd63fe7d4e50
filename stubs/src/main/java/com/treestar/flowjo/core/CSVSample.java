/*
 * Stand-in for the host program's CSV sample (not the real host): a sample read from a CSV whose
 * first column "CellId" holds the cell IDs (barcodes) and whose other columns are numeric
 * parameters. More columns can be merged in by cell ID, except in demo mode.
 */
package com.treestar.flowjo.core;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.parsing.interpreter.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVSample extends Sample {

    /**
     * Reads the CSV and adds the sample to the workspace.
     */
    public CSVSample(File csvFile, Workspace workspace) throws IOException {
        this(csvFile, workspace, readRows(csvFile));
    }

    private CSVSample(File csvFile, Workspace workspace, List<String[]> rows) {
        super(csvFile, workspace, cellIds(rows));
        addColumns(rows);
    }

    /**
     * Adds the other columns of a CSV whose first column is "CellId" as parameters, matching rows
     * to events by cell ID; an event without a row or value gets NaN, and a parameter that exists
     * already is replaced. The two flags are taken as the host takes them; the stand-in always
     * matches by cell ID. In demo mode the merge is refused.
     */
    public boolean mergeDataFile(FJFileRef mergeFile, boolean matchByCellId, boolean replaceSample) throws IOException, DemoModeException {
        if (Workspace.isDemoMode()) {
            System.out.println("[host] Demo mode: merging " + mergeFile.getLocalFile().getName() + " into " + getName() + " refused");
            throw new DemoModeException("Merging data files is not available in demo mode.");
        }
        addColumns(readRows(mergeFile.getLocalFile()));
        return true;
    }

    private static List<String[]> readRows(File csvFile) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(csvFile))) {
            List<String[]> rows = reader.readAll();
            if (rows.isEmpty()) {
                throw new IOException("No header row in " + csvFile);
            }
            return rows;
        }
    }

    private static List<String> cellIds(List<String[]> rows) {
        List<String> ids = new ArrayList<>();
        for (int row = 1; row < rows.size(); row++) {
            ids.add(rows.get(row)[0].trim());
        }
        return ids;
    }

    private void addColumns(List<String[]> rows) {
        Map<String, String[]> rowOfCell = new HashMap<>();
        for (int row = 1; row < rows.size(); row++) {
            rowOfCell.put(rows.get(row)[0].trim(), rows.get(row));
        }
        String[] header = rows.get(0);
        for (int column = 1; column < header.length; column++) {
            double[] values = new double[getEventCount()];
            for (int event = 0; event < values.length; event++) {
                String[] row = rowOfCell.get(getCellId(event));
                values[event] = row == null || column >= row.length || row[column].isBlank()
                        ? Double.NaN : Double.parseDouble(row[column].trim());
            }
            String name = header[column].trim();
            getAllParameters().removeIf(parameter -> parameter.getName().equals(name));
            getAllParameters().add(new GParameter(name, values));
        }
    }
}
