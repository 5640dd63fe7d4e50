package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;
import com.sun.javafx.scene.control.skin.TableHeaderRow;
import com.treestar.flowjo.application.engine.EngineRequestElement;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.engine.Query;
import com.treestar.flowjo.engine.SimpleQueryCallback;
import com.treestar.flowjo.engine.utility.ExternalPopulationAlgorithmUtility;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Clonotype_ListCell;
import renlelio.VDJ_Population;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Sample_ListCell;
import renlelio.VDJ_Settings;

import galvebex.ComparatorVDJClonotypeTotalRows;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;
import org.controlsfx.control.table.JFXTableFilter;

/**
 * Controller for the main view. It maps the cell IDs of FlowJo populations onto the loaded VDJ
 * cells and shows the result as a samples list and a repertoire view with Metadata and Clonotypes
 * tabs.
 */
public class VDJ_Main_Controller implements Initializable {

    @FXML private AnchorPane root;
    @FXML private JFXButton menuButton_Summary;

    @FXML private JFXListView<ColorListCell> populationsTableView;
    @FXML private JFXListView<VDJ_Sample> samplesListView;
    @FXML private SplitPane repertoireSplitPane;
    @FXML private Pane repertoireClonotypeTablePane;
    @FXML private JFXButton repertoireGraph_Title;
    @FXML private JFXTextField repertoireTableFilter;
    
    VDJ_Settings settings = null;
    /**
     * Gives the anonymous cell factory a reference to this controller, passed to each
     * VDJ_Clonotype_ListCell.
     */
    private VDJ_Main_Controller controller = this;
    private ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList();
    /**
     * Holds the first ID list read for each population; later reads for the same node leave the
     * entry as it is.
     */
    HashMap<PopNode, List<String>> cellIDCache = new HashMap();
    boolean debug = false;
    /**
     * Set to true once any merge matched at least one cell; nothing here sets it back to false.
     */
    boolean popAssigned = false;
    boolean repertoireListViewInitialized = false;
    boolean repertoireTableViewInitialized = false;
    /**
     * True while the Metadata tab is selected; checkAndUpdateRepertoire uses it to decide which
     * view to refresh.
     */
    boolean repertoireShowingMetadataTableView = true;

    private JFXListView<VDJ_Clonotype> repertoireListView;
    private TableView<VDJ_Cell> repertoireTableView;
    JFXTableFilter metadataTableFilter = null;

    /**
     * Exports the cell IDs of a population to a CSV file.
     *
     * @param pop the node of the pop in the flowJo tree.
     * @return the CSV file with the cellIDs, or null if it could not be created.
     */
    private File exportCellIDs(PopNode pop) {
        if (pop == null) {
            return null;
        }
        // Runs before getCount() is read, so the empty-population check below uses the count after
        // this call.
        updatePop(pop);
        // A population with no events produces no file. A tray error is shown and null is
        // returned.
        if (pop.getCount() > 0) {
            syso("Exporting CellIDs for " + pop.getName());
            File outFile = VDJ_Utilities.getRandomCSVFile();
            // Makes sure the random temp file ends in .csv before it is handed to the export
            // request.
            outFile = JFX_Utilities.checkFileExtension(outFile, "csv");
            syso("Requested pop: " + outFile.getAbsolutePath() + " Exists " + outFile.exists());
            File sampleFile = pop.getSample().getFileRef().getLocalFile();
            syso("File for cellIDs " + sampleFile.getAbsolutePath());
            // The engine reads this sample file to produce the export.
            sampleFile.setReadable(true);
            EngineRequestElement fcmlElem = new EngineRequestElement("exportAnalytics");
            int numEvents = pop.getCount();
            ExternalPopulationAlgorithmUtility util = new ExternalPopulationAlgorithmUtility();
            // The event count passed here is the population's own count, so the export covers
            // every event of the pop.
            SElement exportRequest = util.composeParameterExportQuery(sampleFile, outFile, fcmlElem, numEvents, "", null);
            SElement populationElement = exportRequest.findAnyChildWithName("Population");
            SElement gateElement = new SElement("Gate");
            // determine if population is gated
            if (!pop.isSampleNode()) {
                SElement gateQueryElement = new SElement("TempParent");
                pop.writeGateQuery(gateQueryElement, null);
                gateElement = gateQueryElement.getChild("Gate");
                gateElement.setString("path", pop.getAnalysisPathString());
            }
            populationElement.addContent(gateElement);
            exportRequest.addContent(populationElement);
            SimpleQueryCallback callback = new SimpleQueryCallback();
            Query query = new Query(exportRequest, callback);
            syso("Export: " + exportRequest.toString());
            // Each export is run fresh and not served from the query cache.
            query.setNoCaching();
            query.executeQuery();
            SElement elme = query.getResponseElement();
            syso(elme.toString());
            // Success is judged only by whether the output file now exists; the response element
            // is just logged.
            if (outFile.exists()) {
                if (debug) {
                    syso("CellID file created: " + outFile.getAbsolutePath());
                }
                return outFile;
            } else {
                DialogLauncher.showNotificationTrayError("Error in getting CellIDs from SeqGeq.");
            }
        } else {
            DialogLauncher.showNotificationTrayError("Pop: " + pop.getName() + " has no events.");
        }

        return null;
    }

    /**
     * Returns the first column of every row after the header. If the file cannot be read, it
     * returns null, leaves the file on disk and adds nothing to the cache. On success the temp
     * file is deleted.
     */
    private List<String> readCellIDs(File outFile, PopNode pop) {
        List<String> cellIDs = new ArrayList();
        List<String[]> myEntries = null;

        try {
            CSVReader reader = new CSVReader(new FileReader(outFile));
            myEntries = reader.readAll();
            reader.close();
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + outFile);
        }
        if (myEntries == null) {
            return null;
        }
        // Starts at 1 to skip the header row.
        for (int i = 1; i < myEntries.size(); i++) {
            String[] line = myEntries.get(i);
            cellIDs.add(line[0]);
        }

        // The first list stored for a population wins; this call still returns its own freshly
        // read list.
        if (!this.cellIDCache.containsKey(pop)) {
            this.cellIDCache.put(pop, cellIDs);
        }
        outFile.delete();
        return cellIDs;
    }

    /**
     * Reads only the first row of the file. Returns false when the file cannot be opened or read.
     */
    private boolean checkCellIDHeader(File file) {
        syso("Checking cellIDHeader");
        try {
            CSVReader reader = new CSVReader(new FileReader(file));
            String[] header = reader.readNext();
            for (String headerElement : header) {
                if (headerElement.equalsIgnoreCase("CellId") && header.length > 0) {
                    syso("CellID file had CellID and was at least two columns in a readeable CSV file.");
                    return true;
                }
            }
            reader.close();
            return true;
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
        } catch (IOException ex) {
            syso("Could not close CSVReader when checking cellIDHeader");
        }
        syso("Failed cellIDHeader");
        return false;
    }

    /**
     * Marks the cells whose barcodes are in the given list as owned by the
     * population.
     *
     * @param pop the population to assign
     * @param cellIDs list of barcodes
     * @return returns if any cell could be assigned to the pop.
     */
    private boolean mergePopCellIDs(PopNode pop, List<String> cellIDs) {
        return this.mergePopCellIDs(pop, cellIDs, false);
    }


    /**
     * Matches cells by barcode and stamps them with the pop's sample, population and real parent
     * name. A cell that matches several populations keeps the values of the last merge.
     */
    private boolean mergePopCellIDs(PopNode pop, List<String> cellIDs, boolean show) {
        String owningSample = pop.getSample().getName();
        String owningPopulation = pop.getName();
        PopNode parent = VDJ_Utilities.getRealParent(pop);
        String parentName = parent.getName();
        int foundCount = 0;
        boolean found = false;
        boolean override = false;
        int cellsOverriden = 0;
        String csvFile = "none";
        for (VDJ_Cell cell : cellList) {
            String cellID = cell.barcodeID();
            // contains() on a List is a linear scan, so the cost grows with the number of cells
            // times the number of IDs.
            if (cellIDs.contains(cellID)) {
                cell.setOwningPopulation(owningPopulation);
                cell.setOwningParent(parentName);
                cell.setOwningSample(owningSample);
                cell.setOwned(true);
                found = true;
                foundCount++;
                // The notification names the metadata CSV of the last matched cell only.
                csvFile = cell.metadataCSVShort();
            }
        }
        if (found) {
            if (show) {
                DialogLauncher.showNotificationTraySuccess(
                        "Mapped " + foundCount + " rows from "
                        + " " + csvFile);
            }
            if (override && show) {
                DialogLauncher.showNotificationTrayInfo("Overrode some cells: " + cellsOverriden);
            }
            popAssigned = true;
        }
        return found;
    }

    private void showLoadHelp() {

    }

    private void showSamplesHelp() {
        DialogLauncher.showMessageDialog(root, "Use the populations list in the left to select populations to use, add metadata CSV files in the left.");
    }

    private void showRepertoireHelp() {
        DialogLauncher.showMessageDialog(root, "Select rows of clonotypes to display charts on left");
    }

    /**
     * Builds the samples list with the count of owned rows per metadata CSV file.
     */
    private void createPopulationsCheckList() {
        // Builds one VDJ_Sample per metadata CSV name, compared case-insensitively. Each sample
        // counts the owned cells of that file.
        ObservableList<VDJ_Sample> samples = FXCollections.observableArrayList();
        cellList.forEach(cell -> {
            cell.owningSample();
            cell.owningPopulation();
            String owningCSVFile = cell.metadataCSVShort();
            int totalRows = cell.csvTotalRows();
            boolean owned = cell.owned();
            boolean found = false;
            for (VDJ_Sample sample : samples) {
                String csvFile = sample.csvFile();
                if (owningCSVFile.equalsIgnoreCase(csvFile)) {
                    if(owned){
                    sample.setRowCountInt(sample.rowCount() + 1);
                    }
                    found = true;
                }
            }
            if (!found) {
                samples.add(new VDJ_Sample(owningCSVFile, 0, totalRows));
            }
        }
        );
        // setAll replaces the previous samples, so repeated calls do not add duplicate entries.
        samplesListView.getItems().setAll(samples);
        samplesListView.setCellFactory(new Callback<ListView<VDJ_Sample>, ListCell<VDJ_Sample>>() {
            @Override
            public ListCell<VDJ_Sample> call(ListView<VDJ_Sample> listView) {
                return new VDJ_Sample_ListCell();
            }
        }
        );
    }

    /**
     * Creates the listeners for the population check list and add the
     * configured ContextMenu listeners.
     */
    private void addPopulationCheckListListeners() {
        ContextMenu tableContextMenu = new ContextMenu();
        MenuItem refreshMenuItem = new MenuItem("Refresh Table");
        refreshMenuItem.setOnAction(event -> _lambda$addPopulationCheckListListeners$11(event));
        tableContextMenu.getItems().addAll(refreshMenuItem);
        samplesListView.setContextMenu(tableContextMenu);
    }

    /**
     * Only switched-on list cells go into the map. The settings receive a new map on every call,
     * replacing the old one.
     */
    private void getPopColorMapPopulations() {
        HashMap<VDJ_Population, JFXColorPickerSquare> popColorMap = new HashMap();
        ObservableMap<VDJ_Population, JFXColorPickerSquare> obsPopColorMap = FXCollections.observableMap(popColorMap);
        for (ColorListCell listCell : populationsTableView.getItems()) {
            if (listCell.isOn()) {
                VDJ_Population pop = new VDJ_Population(listCell.getSample(), listCell.getParent(), listCell.getName());
                obsPopColorMap.put(pop, listCell.getColorPicker());
            }
        }

        settings.setPopColorMap(obsPopColorMap);
    }

    /**
     * Refreshes the repertoire view that is currently showing.
     */
    private void checkAndUpdateRepertoire() {
        if (repertoireShowingMetadataTableView) {
            updateRepertoireMetadata();
        } else {
            updateRepertoireClonotypes();
        }
    }

    /**
     * Creates a Tab pane consisting of two tabs with various layouts /
     * attributes of table views and filters.
     */
    private void addRepertoireTabPane() {
        JFXTabPane tabPane = new JFXTabPane();
        Tab metaDataTab = new Tab("Metadata");
        metaDataTab.setStyle("-fx-pref-width: 300;"
                + "-fx-pref-height: 40;");
        Tab clonotypeTab = new Tab("Clonotypes");
        clonotypeTab.setStyle("-fx-pref-width: 310;"
                + "-fx-pref-height: 40;");
        tabPane.getSelectionModel().selectedIndexProperty().addListener(
                new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov,
                    Number oldValue, Number newValue) {
                // Ignores events where the index did not actually change.
                if (!oldValue.equals(newValue)) {
                    Number zero = 1;
                    // With two tabs, leaving index 1 (Clonotypes) means arriving at index 0
                    // (Metadata). So the flag is true exactly when Metadata becomes the selected
                    // tab.
                    repertoireShowingMetadataTableView = oldValue.equals(zero);
                    syso("Metadata tab selected " + repertoireShowingMetadataTableView);
                    checkAndUpdateRepertoire();
                }

            }
        });
        // Observe and change size accordingly
        repertoireClonotypeTablePane.widthProperty().addListener((observable, oldValue, newValue) ->
                _lambda$addRepertoireTabPane$12(tabPane, observable, oldValue, newValue));
        JFXButton chain = new JFXButton("Chain");
        JFXButton sequence = new JFXButton("Sequence");
        JFXButton variable = new JFXButton("Variable");
        JFXButton diversity = new JFXButton("Diversity");
        JFXButton joining = new JFXButton("Joining");
        JFXButton constant = new JFXButton("Constant");
        JFXButton totalRows = new JFXButton("Count");
        addChainButtonAttributes(chain);
        addSequenceButtonAttributes(sequence);
        addButtonAttributes(variable);
        addButtonAttributes(diversity);
        addButtonAttributes(joining);
        addButtonAttributes(constant);
        addButtonAttributes(totalRows);
        HBox cellBoxA = new HBox(chain, sequence, variable, diversity, joining, constant, totalRows);
        addRowAttributes(cellBoxA);
        VBox repertoireListViewBox = new VBox(cellBoxA, repertoireListView);
        // The height is read once, at build time. Later size changes of the pane are not applied
        // here.
        repertoireListView.setPrefSize(600, repertoireClonotypeTablePane.getHeight());
        metaDataTab.setContent(repertoireTableView);
        repertoireTableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> source, Number oldWidth, Number newWidth) {
                if (repertoireTableView != null) {
                    // The header row exists only after the table is laid out, which is why the
                    // lookup is made from a width listener and null is tolerated.
                    TableHeaderRow header = (TableHeaderRow) repertoireTableView.lookup("TableHeaderRow");
                    if (header != null) {
                        header.reorderingProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                // Cancels every drag of a column header, so columns cannot be
                                // reordered by the user.
                                header.setReordering(false);
                            }
                        });
                    }
                }
            }
        });
        clonotypeTab.setContent(repertoireListViewBox);
        tabPane.getTabs().add(metaDataTab);
        tabPane.getTabs().add(clonotypeTab);
        // Without clonotypes the Clonotypes tab and the summary button are disabled, and their
        // tooltips explain how to enable them.
        if (getClonotypes().isEmpty()) {
            clonotypeTab.setDisable(true);
            menuButton_Summary.setDisable(true);
            menuButton_Summary.setTooltip(new Tooltip("No clonotypes mapped, add clonotype metadata to map and enable button."));
            clonotypeTab.setTooltip(new Tooltip("No clonotypes mapped, add clonotype metadata to map and enable tab."));
            DialogLauncher.showNotificationTrayInfo("No clonotypes mapped.");

        } else {
            clonotypeTab.setDisable(false);
        }
        tabPane.setPrefSize(repertoireClonotypeTablePane.getWidth(), repertoireClonotypeTablePane.getHeight());
        repertoireClonotypeTablePane.getChildren().add(tabPane);
        // Marks both views as built and resets the selection state to the Metadata tab, which is
        // the first tab added.
        repertoireListViewInitialized = true;
        repertoireTableViewInitialized = true;
        repertoireShowingMetadataTableView = true;
    }

    private void addRowAttributes(HBox box) {
        box.setMinSize(600, 50);
        box.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");
    }

    private void addButtonAttributes(JFXButton button) {
        button.setMinSize(100, 50);
        button.setButtonType(JFXButton.ButtonType.FLAT);
        button.setTooltip(new Tooltip("No filtering suppported."));
        button.setStyle("-fx-background-color: #0097a7; \n -fx-text-fill: white;");
    }

    private void addSequenceButtonAttributes(JFXButton button) {
        button.setMinSize(200, 50);
        button.setMinSize(200, 50);
        button.setPrefSize(200, 50);
        button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");
    }

    private void addChainButtonAttributes(JFXButton button) {
        button.setMaxSize(55, 50);
        button.setMinSize(55, 50);
        button.setPrefSize(55, 50);
        button.setButtonType(JFXButton.ButtonType.FLAT);
        button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");
    }

    /**
     * Creates the clonotype list view with a listener for the search filter
     * and a context menu to reset the selection.
     */
    private void createClonotypeListView() {
        repertoireListView = new JFXListView<>();
        syso("Creating repertoire clonotype listView");
        Map<String, VDJ_Clonotype> map = getClonotypes();
        ObservableList<VDJ_Clonotype> rawData = extractClonotypes(map);
        // Sorted once, on the backing list, before wrapping. The FilteredList keeps this order
        // when a filter is applied.
        Collections.sort(rawData, new ComparatorVDJClonotypeTotalRows());
        // An empty result still builds an empty list; only a warning is shown.
        if (rawData.size() < 1) {
            DialogLauncher.showNotificationTrayWarning("No clonotypes could be mapped.");
        }
        repertoireListView.setCellFactory(new Callback<ListView<VDJ_Clonotype>, ListCell<VDJ_Clonotype>>() {
            @Override
            public ListCell<VDJ_Clonotype> call(ListView<VDJ_Clonotype> listView) {
                return new VDJ_Clonotype_ListCell(controller);
            }
        });
        // The initial predicate accepts every clonotype, so the list starts unfiltered.
        FilteredList<VDJ_Clonotype> filteredList = new FilteredList(rawData, data -> true);
        repertoireListView.setItems(filteredList);
        // Multiple selection lets several clonotypes be charted at once.
        repertoireListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        repertoireTableFilter.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createClonotypeListView$15(filteredList, observable, oldValue, newValue));
        repertoireListView.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createClonotypeListView$16(observable, oldValue, newValue));
        ContextMenu tableContextMenu = new ContextMenu();
        MenuItem clearFilterMenuItem = new MenuItem("Reset Selection");
        MenuItem refreshMenuItem = new MenuItem("Update");
        clearFilterMenuItem.setOnAction(event -> _lambda$createClonotypeListView$17(event));
        tableContextMenu.getItems().addAll(clearFilterMenuItem, refreshMenuItem);
        repertoireGraph_Title.setContextMenu(tableContextMenu);
    }

    /**
     * Apply styling to the repertoire split pane.
     */
    private void applyRepertoireTableStyling() {
        repertoireSplitPane.setStyle(".split-pane > .split-pane-divider {-fx-padding: 0 0.75em 0 0.75em} ");
    }

    private void updateRepertoireClonotypes() {
        createClonotypeListView();
    }

    private void updateRepertoireMetadata() {
        // When no filtered cells exist, the table keeps whatever items it showed before. The
        // warning appears only in debug mode.
        if (cellListFiltered().size() > 0) {
            FilteredList<VDJ_Cell> filteredList = new FilteredList(cellListFiltered());
            try {
                repertoireTableView.getItems().setAll(filteredList);
                repertoireTableView.setOnKeyPressed((KeyEvent event) -> _lambda$updateRepertoireMetadata$18(event));
            } catch (Exception e) {
                syso("Null in loading celllist to tableview");
            }
        } else if (debug) {
            DialogLauncher.showNotificationTrayWarning("Could not get Repertoire table.");
        }
        // A new table filter is attached on every refresh, including when the table was left
        // unchanged.
        metadataTableFilter = new JFXTableFilter<>(repertoireTableView);
    }

}
