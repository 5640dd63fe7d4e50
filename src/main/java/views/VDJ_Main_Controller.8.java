package views;

import au.com.bytecode.opencsv.CSVWriter;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.ParameterList;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.data.Range;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;
import org.apache.poi.ss.formula.functions.T;
import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.JFXTableFilter;

/**
 * Controller for the main view. It turns repertoire selections into workspace populations by
 * merging a marker column into the sample and range gating on it.
 */
public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane root;

    VDJ_Settings settings = null;
    /**
     * Cell ID lists keyed by the pop they were read for.
     */
    HashMap<PopNode, List<String>> cellIDCache = new HashMap();

    //Enables extra diagnostic notifications
    boolean debug = false;

    private JFXListView<VDJ_Clonotype> repertoireListView;

    private TableView<VDJ_Cell> repertoireTableView;

    JFXTableFilter metadataTableFilter = null;

    private void showExportClonotypesDialog() {
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        try {
            //Default get the fxml if in the local project
            URL url = VDJ_Explorer.class.getResource("/views/Export_Clonotypes.fxml");

            //Prefer the copy in the plugin folder
            try {
                // The plugin-folder URL always replaces the resource URL. The bundled resource is
                // used only if building the file URL throws.
                url = new File(VDJ_Explorer.getPluginFolder(), "Export_Clonotypes.fxml").toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
            }

            FXMLLoader fxmlLoader = new FXMLLoader();
            Export_Clonotypes_Controller exportPopController
                    = new Export_Clonotypes_Controller() {
            };
            // FXMLLoader loads the classes named in the FXML through this class loader, so it must
            // be the plugin's loader.
            fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
            fxmlLoader.setLocation(url);
            fxmlLoader.setController(exportPopController);
            
            int clonotypesSelected = 0;

            try {
                fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
            }
            Parent p = fxmlLoader.getRoot();

            // The setters run after load(), so the controller's @FXML fields are already injected
            // when they are called.
            exportPopController.setController(this);
            exportPopController.setDialog(dialog);
            exportPopController.setRoot(stackPaneDialog);

            // The count is the number of selected clonotypes. It falls back to all listed
            // clonotypes when the selection is empty or reading it throws, and stays 0 when there
            // is no list view.
            if (repertoireListView != null) {
                try {
                    clonotypesSelected = repertoireListView.getSelectionModel().getSelectedItems().size();
                } catch (Exception e) {
                    clonotypesSelected = repertoireListView.getItems().size();
                }
            }
            
            if (clonotypesSelected == 0 && repertoireListView != null) {
                clonotypesSelected = repertoireListView.getItems().size();
            }
            
            exportPopController.setClonotypeCount(clonotypesSelected);
            exportPopController.setTreshhold();

            stackPaneDialog.setPickOnBounds(false);
            stackPaneDialog.setPrefHeight(747.0);
            stackPaneDialog.setPrefWidth(1244.0);
            content.setPadding(Insets.EMPTY);
            content.setBody(p);

            // The JFXDialog is shown inside stackPaneDialog, so that pane has to be in the scene
            // first.
            root.getChildren().addAll(stackPaneDialog);
            dialog.show();
        } catch (Exception e) {
            DialogLauncher.showMessageDialog(root, "Error getting FXML to show, please change tab or restart the plugin.");
        }
    }

    /**
     * Takes the population part after the last " # " of a sample string.
     *
     * @param samplePop the sample name and pop e.g. "${sample_name} # *"
     * @return the population part, or the input if it has no " # "
     */
    private String parseClonotypePopulation(String samplePop) {
        if (!samplePop.contains(" # ")) {
            return samplePop;
        }
        int index = samplePop.lastIndexOf(" # ") + 2;
        if (index < 0) {
            return samplePop;
        }

        return samplePop.substring(index);
    }

    /**
     * Takes the sample part before the first " # " of a sample string.
     *
     * @param samplePop "${sample_name} # *"
     * @return the sample part, or the input if it has no " # "
     */
    private String parseClonotypeSample(String samplePop) {
        if (!samplePop.contains(" # ")) {
            return samplePop;
        }
        return samplePop.substring(0, samplePop.indexOf(" # ") - 2);
    }

    /**
     * Export clonotypes boolean.
     *
     * @param showExportDialog should export dialog be shown, if false be quiet
     * @return the boolean
     */
    public boolean repertoireAddClonotypes(boolean showExportDialog) {
        // With the dialog, true is returned at once, whatever the export later does.
        if (showExportDialog) {
            showExportClonotypesDialog();
            return true;
        }

        return repertoireAddClonotypes();
    }

    /**
     * Export clonotypes boolean.
     *
     * @return the boolean
     */
    private boolean repertoireAddClonotypes() {
        boolean success = false;

        if (repertoireListView == null) {
            return success;
        }

        ObservableList<VDJ_Clonotype> selection = repertoireListView.getSelectionModel().getSelectedItems();
        selection = checkClonotypeSelection(selection);

        //Pull all cellIDs at once, could select multiple
        List<String> cellIDs = new ArrayList<>();
        // checkClonotypeSelection may return null; then no cell IDs are collected.
        if (selection != null) {
            selection.stream().map((vDJ_Clonotype) -> vDJ_Clonotype.getCellIDs()).forEachOrdered((clonotypeCellIDs) -> {
                cellIDs.addAll(clonotypeCellIDs);
            });
        }

        PopNode pop = VDJ_Explorer.getCurrentPop();
        // A random 3-character suffix keeps repeated clonotype exports from sharing a name.
        success = createWorkspacePop(pop, cellIDs, "Clonotype" + JFX_Utilities.getRandomString(3));
        
        return success;
    }
    
    /**
     * @param topClonotypeCount the number of clonotypes to group and get of the repertoire table
     */
    public void repertoire_CreateTopClonotypes(int topClonotypeCount) {
        syso("Creating top clonotypes");
        
        if (repertoireListView == null) {
            syso("RepertoireListView null");
            return;
        }
        
        ObservableList<VDJ_Clonotype> selection = repertoireListView.getItems();
        if (selection == null) {
            return;
        }

        boolean success = false;
        syso("Selection size: " + selection.size());
        int count = 0;
        // The limit is checked only between clonotypes, while count grows for each population
        // created. A clonotype spread over several populations can therefore push the total past
        // topClonotypeCount.
        for (VDJ_Clonotype clonotype : selection) {
            if (count >= topClonotypeCount) {
                break;
            }
            
            HashMap<String, List<String>> currentMap = clonotype.getCellIDMap();
            
            for (Map.Entry<String, List<String>> entry : currentMap.entrySet()) {
                String currentPopulation = entry.getKey();
                List<String> cellIDs = entry.getValue();

                syso("Parsing: " + currentPopulation);
                if (VDJ_Utilities.isVDJ_NOT_ASSIGNED(currentPopulation)) {
                    continue;
                }

                String clonotypeID = JFX_Utilities.doubleColon(clonotype.getSequenceA(), clonotype.getSequenceB());

                if (clonotype.getSequenceA() == null || clonotype.getSequenceA().equalsIgnoreCase("null")) {
                    continue;
                }
                
                PopNode pop = VDJ_Explorer.getCurrentPop();
                success = createWorkspacePop(pop, cellIDs, clonotypeID, false);
                if (success) {
                    count++;
                }
                    
            }
        }
        // success holds only the result of the last createWorkspacePop call.
        if (success) {
            createPopulationsCheckList();
            DialogLauncher.showNotificationTraySuccess("Created Top Clonotypes: ", topClonotypeCount);
        }
    }

    /**
     * An empty selection falls back to every table row. null is returned only when the table is
     * empty too, and cells itself must not be null.
     */
    private ObservableList<VDJ_Cell> checkCellsSelection(ObservableList<VDJ_Cell> cells) {
        if (cells.isEmpty()) {
            cells = repertoireTableView.getItems();
            syso("Selection was empty, so got all cells instead");
            if (cells.isEmpty()) {
                DialogLauncher.showNotificationTrayError("No cells could be parsed from repertoire table");
                return null;
            }
        }
        return cells;
    }

    private boolean repertoireAddPopulations() {
        syso("Should dialog be shown for pops? false");
        return repertoireAddPopulations(false);
    }

    private boolean repertoireAddPopulations(boolean showExportDialog) {
        syso("Should dialog be shown for pops? " + showExportDialog);
        if (showExportDialog) {
            showExportPopsDialog();
            return true;
        }

        String columnFilters = getColumnFiltersString();
        syso("Current filter selections " + columnFilters);

        return repertoireAddPopulations(false, columnFilters);
    }

    /**
     * Joins the entries with "_", for example ["CD4", "S1"] gives "CD4_S1". An empty list gives
     * "".
     */
    private String meltList(List<String> selections) {
        StringBuilder selectionString = new StringBuilder();
        for (int i = 0; i < selections.size(); i++) {
            String selection = selections.get(i);
            selectionString.append(selection);
            if (i < selections.size() - 1) {
                selectionString.append("_");
            }
        }
        return selectionString.toString();
    }

    /**
     * Look at active filters and combine the selections into an underscore
     * delimeter.
     *
     * @return the column filters string
     */
    public String getColumnFiltersString() {
        List<String> allSelections = new ArrayList<>();
        if (metadataTableFilter != null) {
            ObservableList<ColumnFilter<T, ?>> filters = metadataTableFilter.getColumnFilters();
            for (ColumnFilter<T, ?> columnFilter : filters) {
                // Only filters with something unchecked add their checked items. With no such
                // filter a random "VDJ_" name is returned.
                if (columnFilter.hasUnselections()) {
                    //Add the checked item names to the list
                    List<String> selections = columnFilter.getFilterPanel().getSelections();
                    for (String selection : selections) {
                        syso(selection);
                    }
                    allSelections.addAll(selections);
                }
            }

        }

        if (!allSelections.isEmpty()) {
            return meltList(allSelections);
        }

        return "VDJ_" + JFX_Utilities.getRandomString(3);
    }

    /**
     * Creates a workspace population from the selected rows of the
     * repertoire table.
     *
     * @param verbose should show dialogs and success messages
     * @param populationName the current filter of the table
     * @return true, if successful
     */
    public boolean repertoireAddPopulations(boolean verbose, String populationName) {
        boolean success = false;
        // If the name is already a workspace population, the export dialog opens and the method
        // returns false.
        if (getWorkspacePopNames().contains(populationName)) {
            showExportPopsDialog();
        } else {
            syso("Start adding population(s) using " + populationName);
            ObservableList<VDJ_Cell> cells = repertoireTableView.getSelectionModel().getSelectedItems();
            if (cells == null) {
                return false;
            }

            if (cells.isEmpty()) {
                DialogLauncher.showMessageDialog(root, "Select table rows");
                return false;
            }

            ObservableList<VDJ_Population> cellPops = FXCollections.observableArrayList();
            VDJ_Population population = null;
            // The sample, parent and population names are taken from the first selected cell only.
            // Every selected barcode goes into that one population, so cellPops holds at most one
            // entry.
            for (VDJ_Cell cell : cells) {
                String popName = cell.owningPopulation();
                String sampleName = cell.owningSample();
                String parentName = cell.owningParent();
                String barcode = cell.barcodeID();

                if (population == null) {
                    population = new VDJ_Population(sampleName, parentName, popName);
                }

                if (population != null) {
                    population.addCellID(barcode);
                }

            }

            if (population != null) {
                cellPops.add(population);
            }
            
            ObservableList<VDJ_Population> pops = getVDJPopulations();

            for (VDJ_Population currentPopulation : cellPops) {
                syso("Iterating: " + populationName + " size: " + cellPops.size());
                List<String> cellIDs = currentPopulation.getCellIDs();

                // If no known population matches, the gate is built under the sample's root node.
                Object o = findPopulationsObject(currentPopulation, pops);
                if (o == null) {
                    o = VDJ_Explorer.getSample().getSampleNode();

                }

                success = createWorkspacePop((PopNode) o, cellIDs, populationName, verbose);
            }
        }

        syso("Finished adding populations.");
        return success;

    }

    /**
     * Returns the PopNode of the first population that comparePop reports as equal, or null if
     * there is none.
     */
    private PopNode findPopulationsObject(VDJ_Population currentPopulation, ObservableList<VDJ_Population> pops) {
        for (VDJ_Population pop : pops) {
            if (pop.comparePop(currentPopulation)) {
                return pop.getPop();
            }
        }

        return null;
    }

    private boolean createWorkspacePop(PopNode pop, List<String> populationCellIDs, String populationName) {
        return createWorkspacePop(pop, populationCellIDs, populationName, true);
    }

    private boolean createWorkspacePop(PopNode pop, List<String> populationCellIDs, String parameterName, boolean showDialog) {
        // pop must not be null, since its name is read first.
        syso("Start adding populations to " + pop.getName() + " cellID count: " + populationCellIDs.size() + " Gate name: " + parameterName);
        boolean success = false;

        // A pop with no parent is taken to be the root, so its sample node is used. The cast below
        // expects that node to be a PopNode.
        Object parentPop = pop.getParentPop();
        if (parentPop == null) {
            syso("Could not get pop parent, set to root, must be root.");
            parentPop = pop.getSampleNode();
        }

        List<String> cellIDs;
        // A cached list for this pop is used instead of exporting and reading the parent's cell
        // IDs again.
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
        } else {
            File sampleCellIDFile = exportCellIDs((PopNode) parentPop);
            if (sampleCellIDFile == null) {
                syso("Failed to write export cellIDs");
                return false;
            }

            success = checkCellIDHeader(sampleCellIDFile);

            cellIDs = readCellIDs(sampleCellIDFile, pop);
        }
        
        File populationCSV = VDJ_Utilities.getRandomCSVFile();

        // This sanitized name is used both as the CSV column header and as the gate parameter, so
        // the gate's parameter lookup finds the merged column. Commas in particular must go,
        // because the CSV is written unquoted.
        parameterName = parameterName.replaceAll(",", "_").replaceAll(":", "_").replaceAll("\\+", "_").replaceAll("-", "_");
        
        // Each child is checked against the name once. The name with a random suffix is not
        // checked again.
        for (PopNode child : VDJ_Utilities.getParentChildrens()) {
            if (child.getName().equalsIgnoreCase(parameterName)) {
                parameterName = parameterName + "_" + JFX_Utilities.getRandomString(3);
                DialogLauncher.showNotificationTrayInfo("Appended random string to avoid pop duplication");
            }
        }

        if (cellIDs != null) {
            success = writePopulationCSV(populationCSV, cellIDs, populationCellIDs, parameterName);
        }

        // This is applied after the CSV is written, so with the root-node-only setting the cell
        // IDs still come from the original pop, but the merge and the gate go to the current pop.
        if (settings.getRootNodeOnly()) {
            pop = VDJ_Explorer.getCurrentPop();
        }

        // The gate is only built after the merge succeeds, because checkParameterExists looks for
        // the merged column in the sample.
        if (success) {
            success = mergePopulationCSV(populationCSV, pop);
        }

        if (success) {
            syso("Success merging population csv");
            success = rangeGatePopulation(pop, parameterName, parameterName);
        }

        return success;
    }

    private boolean writePopulationCSV(File popCSV, List<String> sampleCellIDs, List<String> popCellIDs, String parameterName) {
        List<String[]> exportArray = new ArrayList();

        String[] header = {"CellId", parameterName};
        exportArray.add(header);
        
        syso("sampleCellIDs size: " + sampleCellIDs.size());

        if (popCellIDs == null) {
            return false;
        }
        
        //Population cells get 6000, all others 2000, so the range gate around 6000 selects them
        if (popCellIDs.size() >= 1 && cellListFiltered().size() >= 1) {
            for (int i = 0; i < sampleCellIDs.size(); i++) {
                String currentBarcode = sampleCellIDs.get(i);
                if (popCellIDs.contains(currentBarcode)) {
                    exportArray.add(new String[]{currentBarcode, "6000"});
                    popCellIDs.remove(currentBarcode);
                } else {
                    exportArray.add(new String[]{currentBarcode, "2000"});

                }

            }
        } else {
            return false;
        }

        boolean success = writeCSV(exportArray, popCSV);
        return success;

    }

    private boolean rangeGatePopulation(PopNode parentNode, String parameter, String populationName) {

        try {
            syso("Creating range gate for " + parentNode.getName() + " parameter " + populationName);

            // The 5800 to 6200 range brackets the 6000 given to population cells in
            // writePopulationCSV and leaves out the 2000 given to all others, so the gate keeps
            // exactly the marked cells.
            double offset = .3;
            double xmin = 5800;
            double xmax = 6200;

            Range range = new Range(xmin, xmax);
            RangeGate rangeGate = new RangeGate(parameter, range, offset);

            rangeGate.setUserDefined(false);

            syso("Created range gate");

            GraphSpec spec = new GraphSpec(parameter);
            Workspace ws = parentNode.getWorkspace();

            syso("Got graph spec");

            Sample sample = parentNode.getSample();

            if (sample == null || ws == null) {
                syso("Sample, spec or ws were null");
                return false;
            }

            syso("Creating pop: " + populationName + " in sample: " + sample.getName() + " param: " + parameter);

            // The match is case-insensitive, the same as checkParameterExists.
            if (checkParameterExists(sample, parameter)) {
                PopNode subrangeNode = new PopNode(populationName, rangeGate, spec, ws, sample);

                parentNode.addAnalysisNode(subrangeNode);

                syso("Got parent node");
                subrangeNode.setGateColor(settings.getSelectedColor(), true, LineWeight.HAIRLINE);

                subrangeNode.setDirty();
                subrangeNode.setParent(parentNode);

                subrangeNode.updateIfDirty();

                return true;
            } else {
                syso("Failed to find the parameter " + parameter);
                return false;
            }

        } catch (Exception e) {
            syso("Failed to create a range gate population");
            return false;
        }

    }

    /**
     * Case-insensitive scan over all sample parameters, so "Clonotype_x" matches "clonotype_X".
     */
    private boolean checkParameterExists(Sample sample, String parameter) {
        syso("Checking if parameter exists");
        ParameterList parameters = sample.getAllParameters();

        boolean found = false;

        for (GParameter param : parameters) {
            if (param.getName().equalsIgnoreCase(parameter)) {
                found = true;
            }
        }

        syso("Found :" + parameter + ": " + found);
        return found;
    }

    private boolean writeCSV(List<String[]> data, File csvFile) {

        // A quote character of 0x00 makes opencsv write fields unquoted, so a comma inside a
        // barcode or header name would split the column. The file is created before the null
        // check, so null data leaves an empty file.
        try (Writer writer = new FileWriter(csvFile); CSVWriter csvWriter = new CSVWriter(writer, ',', (char) 0x00, '\"', "\n");) {
            if (data == null) {
                DialogLauncher.showNotificationTrayError("Could not write population csv, try again or change permissions.");
                return false;
            }

            data.forEach((line) -> {
                csvWriter.writeNext(line);
            });

            // The writers are closed here before the try-with-resources closes them again.
            if (csvFile.exists()) {
                writer.close();
                csvWriter.close();
                if (debug) {
                    DialogLauncher.showNotificationTrayInfo("Finished writing data export to " + csvFile.getAbsolutePath());
                }
                return true;
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not write Repertoire Chart out, try again.");
        }

        return false;
    }

}
