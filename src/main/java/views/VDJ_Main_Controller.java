package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.core.nodes.PopNode;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

import org.apache.commons.io.FilenameUtils;
import org.controlsfx.control.table.JFXTableFilter;

public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane root;
    @FXML
    private Pane topPane;
    @FXML
    private Pane menuPane;
    @FXML
    private JFXButton menuButtonVDJExplorer;
    @FXML
    private HBox menuHBox;

    @FXML
    private JFXButton menuButton_Load;
    @FXML
    private JFXButton menuButton_Samples;
    @FXML
    private JFXButton menuButton_Repertoire;
    @FXML
    private JFXButton menuButton_Summary;
    @FXML
    private JFXButton menuButton_Tutorial;
    @FXML
    private JFXButton menuButton_Settings;
    @FXML
    private JFXButton menuButton_Exit;
    @FXML
    private Pane mainPane;
    @FXML
    private StackPane mainStackPane;
    @FXML
    private BorderPane pane_Load;
    @FXML
    private JFXButton loadRunButton_Header;
    @FXML
    private JFXButton loadRunButton_New;
    @FXML
    private JFXButton loadRunButton_Tutorial;
    @FXML
    private JFXButton loadRunButton_Open;
    @FXML
    private JFXButton nextStep_LoadSamples;
    @FXML
    private BorderPane pane_Samples;
    @FXML
    private JFXButton nextStep_Samples;
    @FXML
    private JFXButton addPopButton;
    @FXML
    private JFXButton addAllPopulations;
    @FXML
    private JFXButton removeAllPopulations;
    @FXML
    private JFXListView<ColorListCell> populationsTableView;
    @FXML
    private JFXListView<VDJ_Sample> samplesListView;
    @FXML
    private TextField textField;
    @FXML
    private JFXButton populationsAddMeta;
    @FXML
    private BorderPane pane_Repertoire;
    @FXML
    private HBox headerRepertoire;
    @FXML
    private JFXComboBox<String> graphTypesList;
    @FXML
    private SplitPane repertoireSplitPane;
    @FXML
    private Pane repertoireClonotypeTablePane;
    @FXML
    private JFXButton repertoireGraph_Title;
    @FXML
    private JFXButton repertoireGraph_Save;
    @FXML
    private JFXTextField populationsSearchField;
    @FXML
    private HBox populationsActionsHBox;
    @FXML
    private Pane repertoireChart_Pane;
    @FXML
    private Pane repertoireChart_Pane_Right;
    @FXML
    private SplitPane repertoireGraphSplitPane;
    @FXML
    private VBox repertoireClonotypeTableVBox;
    @FXML
    private VBox repertoireGraphVBox;
    @FXML
    private JFXTextField repertoireTableFilter;
    @FXML
    private JFXButton usage_clonotype;
    @FXML
    private JFXButton usage_variable;
    @FXML
    private JFXButton usage_diversity;
    @FXML
    private JFXButton usage_joining;
    @FXML
    private JFXButton usage_constant;
    @FXML
    private JFXButton usage_cells;
    @FXML
    private VBox repertoireSummary;
    @FXML
    private BorderPane pane_Summary;
    @FXML
    private AnchorPane comparisonChartPane;
    @FXML
    private AnchorPane comparisonChartPane_Right;
    @FXML
    private JFXComboBox<String> comparisonChartList;
    @FXML
    private SplitPane comparisonGraphSplitPane;
    @FXML
    private JFXButton compareChartTitle;
    @FXML
    private JFXComboBox<String> leftCompareList;
    @FXML
    private JFXComboBox<String> rightCompareList;
    @FXML
    private JFXButton compare_shared_clonotypes;
    @FXML
    private JFXButton compare_Shannon_Divergence;
    @FXML
    private BorderPane pane_Tutorial;

    // Variables and Data Structures related to VDJ Explorer and TreeStar

    VDJ_Settings settings = null;
    private VDJ_Main_Controller controller = this;
    /**
     * This is the master list of loaded cells. resetVDJ clears it, and the save methods write it.
     */
    private ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList();
    /**
     * Cell ID lists are cached per population node.
     */
    HashMap<PopNode, List<String>> cellIDCache = new HashMap<>();

    // Fields that track what should or not be enabled for user interactions
    boolean debug = false;
    /**
     * Unlike debug, this starts true, so sysom output is on by default.
     */
    boolean debugMVP = true;
    boolean verbose = false;
    boolean initialized = false;
    boolean activeRun = false;
    boolean cellListLoaded = false;
    boolean updatedPopulations = false;
    boolean popAssigned = false;
    boolean samplesInitialized = false;
    boolean populationsInitialized = false;
    boolean repertoireListInitialized = false;
    boolean repertoireBarChartInitialized = false;
    boolean repertoireTableInitialized = false;
    boolean comparisonListsInitialized = false;
    boolean repertoireListViewInitialized = false;
    boolean repertoireTableViewInitialized = false;
    boolean repertoireShowingMetadataTableView = true;
    private JFXListView<VDJ_Clonotype> repertoireListView;
    private TableView<VDJ_Cell> repertoireTableView;
    boolean firstPop = false;
    JFXTableFilter metadataTableFilter = null;

    private static final String TOOLTIP = "tooltip";

    // Local variables used to hold values
    ObservableList<VBox> imagePanes = FXCollections.observableArrayList();

    @FXML
    void openVDJ(MouseEvent event) {
        // On platforms without Desktop support, the click does nothing and shows no message.
        if (Desktop.isDesktopSupported()) {
            String url = "http://www.vendor.example";

            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (URISyntaxException | IOException ex) {
                DialogLauncher.showNotificationTrayError("Could not open: " + url);
            }
        }
    }

    @FXML
    void openLoad(MouseEvent event) {
        showLoadPane();
    }

    @FXML
    void createVDJRun(MouseEvent event) {
        // Reset global variables:
        instantiateVDJ();
        // Show Sample tab
        openSamples(event);
    }

    @FXML
    void loadVDJ(MouseEvent event) {
        boolean loadedVDJ = false;
        // Run Open VDJ file to populate cellList
        loadedVDJ = openVDJ();
        if (loadedVDJ) {
            cellListLoaded = true;
            if (activeRun) {
                // Reset an active run
                resetVDJ();
            }
            activeRun = true;
            showSamplesPane();
        }
    }

    @FXML
    void saveVDJRun(MouseEvent event) {
        saveVDJ();
    }

    @FXML
    void openSamples(MouseEvent event) {
        showSamplesPane();
    }

    @FXML
    void samplesTableDrag(DragEvent event) {
        syso("Drag and Dropped detected in Table");
    }

    @FXML
    void addMetadataCSVS(Event event) {
        boolean loadedVDJ = selectMetadataFiles();
        if (loadedVDJ) {
            createPopulationsCheckList();
        }
    }

    @FXML
    void addPopulations(Event event) {
        createPopulations();
    }

    @FXML
    void updatePopulations(Event event) {
        updatePopulations();
    }

    @FXML
    void help_LoadSamples(Event event) {
        showSamplesHelp();
    }

    @FXML
    void openRepertoire(MouseEvent event) {
        showRepertoirePane();
    }

    @FXML
    void saveRepertoireGraph(MouseEvent event) {
        showSaveImage();
    }

    @FXML
    void saveRepertoireData(MouseEvent event) {
        showExportData();
    }

    /**
     * The action depends on the visible view: metadata table or clonotype list. A secondary click
     * passes true, and a primary click uses the default variant.
     */
    @FXML
    void fireCreatePopulations(MouseEvent event) {
        syso("Clicked create pops " + repertoireShowingMetadataTableView);
        if (repertoireShowingMetadataTableView) {
            if (JFX_Utilities.isSecondary(event)) {
                syso("Seconday pops");
                repertoireAddPopulations(true);
            } else {
                syso("Primary pops");
                repertoireAddPopulations();
            }
        } else {
            if (JFX_Utilities.isSecondary(event)) {
                syso("Secondary clonotypes");
                repertoireAddClonotypes(true);
            } else {
                syso("Primary clonotypes");
                repertoireAddClonotypes(false);
            }
        }
    }

    @FXML
    void createTopClonotypes(MouseEvent event) {
        if (JFX_Utilities.isSecondary(event)) {
            syso("Secondary clonotypes");
            repertoireAddClonotypes(true);
        } else {
            syso("Primary clonotypes");
            // settings is never null here once initialize() has run resetVDJ.
            repertoire_CreateTopClonotypes(settings.getClonotypeThreshold());
        }
    }

    @FXML
    void help_Repertoire(Event event) {
        showRepertoireHelp();
    }

    @FXML
    void selectAllPopulations(Event event) {
        addAllPopulations();
    }

    @FXML
    void unselectAllPopulations(Event event) {
        removeAllPopulations();
    }

    @FXML
    void openSummary(MouseEvent event) {
        showComparisonPane();
    }

    @FXML
    void updateCompareLists(MouseEvent event) {
        syso("updating compare lists");
    }

    @FXML
    void summary_clonotypes(MouseEvent event) {
        // The string must match an entry in graphTypesList exactly, or the intended chart is not
        // selected.
        graphTypesList.getSelectionModel().select("Clonotypes Diversity");
    }

    @FXML
    void summary_constant(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Constant Gene Usage");
    }

    @FXML
    void summary_diversity(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Diversity Gene Usage");
    }

    @FXML
    void summary_joining(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Joining Gene Usage");
    }

    @FXML
    void summary_variable(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Variable Gene Usage");
    }

    @FXML
    void openTutorial(MouseEvent event) {
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Tutorial);
    }

    @FXML
    void showSaveComparisonImage(MouseEvent event) {
        comparison_showSaveImage();
    }

    @FXML
    void showExportComparisonChartData(MouseEvent event) {
        comparison_exportCharts();
    }

    @FXML
    void openSettings(MouseEvent event) {
        DialogLauncher.showSettings(root, settings);
    }

    @FXML
    void exitButtonClicked(ActionEvent event) {
        DialogLauncher.showExitDialog(root);
    }

    @FXML
    void loadSamples(MouseEvent event) {
    }

    @FXML
    void selectCBAKitClick(MouseEvent event) {
    }

    private void showLoadPane() {
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Load);
    }

    /**
     * The checklist and populations are built only while samplesInitialized is false. Otherwise
     * the existing list view is only refreshed. instantiateVDJ and resetVDJ clear that flag to
     * force a rebuild.
     */
    private void showSamplesPane() {
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Samples);
        menuButton_Samples.setDisable(false);
        if (!samplesInitialized) {
            createPopulationsCheckList();
            addPopulationCheckListListeners();
            if (populationsInitialized) {
                updatePopulations();
            } else {
                createPopulations();
            }
            // If no cells are loaded and startup has finished, the user is sent straight to choose
            // metadata files. During initialize() this branch is skipped because initialized is
            // still false.
            if (cellListLoaded) {
                createPopulationsCheckList();
            } else if (initialized) {
                selectMetadataFiles();
            }
        } else {
            populationsTableView.refresh();
        }
    }

    /**
     * This has a side effect: it sets popAssigned to match its result. It returns at the first
     * owned cell. An empty cellList gives false.
     */
    private boolean cellsOwned() {
        syso("Checking if any cells are owned ");
        for (VDJ_Cell cell : cellList) {
            if (cell.owned()) {
                syso("1 cell owned");
                popAssigned = true;
                return true;
            }
        }
        syso("No cells owned");
        popAssigned = false;
        return false;
    }

    private void showRepertoirePane() {
        syso("CellList loaded: " + cellListLoaded);
        // The message string is built even when debug is off, so cellsOwned() always runs here and
        // refreshes popAssigned before the next line reads it.
        syso("CellList Owned : " + cellsOwned());
        syso("Pops Assigned : " + popAssigned);

        // cellsOwned() is evaluated again here. Both a loaded list and at least one owned cell are
        // needed to show the repertoire. Otherwise a message says which step is missing.
        if ((cellListLoaded) && (cellsOwned())) {
            VDJ_Utilities.setVisiblePane(mainStackPane, pane_Repertoire);
            VDJ_Utilities.enableHboxButtons(menuHBox);
            getPopColorMapPopulations();
            applyRepertoireTableStyling();
            createRepertoireMetadataTable();
            createClonotypeListView();
            updateRepertoireMetadata();
            addRepertoireTabPane();
            // The summary follows whichever view is currently shown: the metadata table or the
            // clonotype list.
            if (repertoireShowingMetadataTableView) {
                updateRepertoireSummaryMetadata();
            } else {
                updateRepertoireSummaryClonotype();
            }
            createRepertoireGraphTypesList();
        } else if (cellListLoaded) {
            DialogLauncher.showMessageDialog(root, "Assign populations to loaded CSV files.");
        } else {
            DialogLauncher.showMessageDialog(root, "Load a metadata file and then assign populations.");
        }
    }

    private void showComparisonPane() {
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Summary);
        // The comparison chart list is populated only until comparisonListsInitialized is set.
        // resetVDJ clears that flag.
        if (!comparisonListsInitialized) {
            comparison_populateComparisonChartlist();
        }
    }

    /**
     * Returns a new list holding only the owned cells, so changes to it do not affect cellList. An
     * empty cellList gives an empty result.
     */
    private ObservableList<VDJ_Cell> cellListFiltered() {
        syso("CellList size: " + cellList.size());
        ObservableList<VDJ_Cell> filteredList = FXCollections.observableArrayList();
        for (VDJ_Cell cell : cellList) {
            if (cell.owned()) {
                filteredList.add(cell);
            }
        }

        syso("Filtered size: " + filteredList.size());
        return filteredList;
    }

    private void setFocusListener() {
        root.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                _lambda$setFocusListener$0(observable, oldValue, newValue));
    }

    /**
     * Each time the root regains focus, the populations checklist is rebuilt. Losing focus only
     * logs.
     */
    private void focusState(boolean value) {
        if (value) {
            syso("Focus Gained");
            createPopulationsCheckList();
        } else {
            syso("Focus Lost");
        }
    }

    /**
     * Prints the message to standard output when debugging is enabled.
     */
    private void syso(String tosend) {
        if (debug) {
            System.out.println(tosend);
        }
    }

    /**
     * Prints the message to standard output when MVP debugging is enabled.
     */
    private void sysom(String tosend) {
        // debugMVP starts true, so these messages print even when debug is off.
        if (debugMVP) {
            System.out.println(tosend);
        }
    }

    private void syserr(String tosend) {
        if (debug) {
            System.err.println(tosend);
        }
    }

    private void sys(String tosend) {
        if (debug) {
            System.out.print(tosend);
        }
    }

    /**
     * This goes to standard error with a trailing space and no newline, so successive calls join
     * on one line.
     */
    private void sysp(String tosend) {
        if (debug) {
            System.err.print(tosend + " ");
        }
    }

    /**
     * This leaves cellList empty again because resetVDJ(false) runs last, without a tray warning.
     */
    private void runTests() {
        syso("Start running tests");
        createTestCells();
        testSavingCells();
        resetVDJ(false);
        syso("Finished running tests");
    }

    private void createTestCells() {
        String optionalStrings = "dataData";
        // 10,000 cells give the save path a realistically sized list to serialize and compress.
        int testCells = 10_000;
        syso("Start creating cells.");
        for (int i = 0; i < testCells; i++) {
            VDJ_Cell cell = new VDJ_Cell("FirstBarcode_" + i, true, optionalStrings, true, 0,
                    optionalStrings, optionalStrings, optionalStrings,
                    optionalStrings, optionalStrings, true, true,
                    optionalStrings, optionalStrings, 0, 0,
                    optionalStrings, optionalStrings, optionalStrings,
                    optionalStrings, true, optionalStrings);
            cellList.add(cell);
        }
        // This fires only if no cell at all reached cellList, including any cells that were
        // already there before.
        if (cellList.size() < 1) {
            DialogLauncher.showMessageDialog(root, "During testing, cells could not be created to master cell list, contact: support@vendor.example");
        }
    }

    /**
     * The test file is written only when the plugin folder exists. Any earlier copy is deleted
     * first and no dialog is shown.
     */
    private void testSavingCells() {
        File pluginFolder = new File(VDJ_Explorer.getPluginFolderPath());
        if (pluginFolder.exists()) {
            File tempSave = new File(pluginFolder, "VDJ_SavedTodayAgain.svdj");
            if (tempSave.exists()) {
                tempSave.delete();
            }
            saveVDJ(tempSave, false);
        }
        syso("Done saving Cells.");
    }

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The order here matters. resetVDJ(false) creates settings before showSamplesPane needs
        // them. initialized is set only afterwards, so at startup showSamplesPane does not open
        // the metadata file chooser.
        VDJ_Explorer.hideGIF();
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Samples);
        resetVDJ(false);
        showSamplesPane();
        initialized = true;
    }

    private void instantiateVDJ() {
        instantiateVDJ(true);
    }

    /**
     * A reset happens only when a run is already active. activeRun is then set true regardless of
     * whether a reset took place.
     */
    private void instantiateVDJ(boolean warning) {
        if (activeRun) {
            resetVDJ(warning);
        }
        activeRun = true;

        samplesInitialized = false;
        repertoireTableInitialized = false;
    }

    private void resetVDJ() {
        resetVDJ(true);
    }

    /**
     * This parameter shadows the verbose field. Only the argument decides whether the tray warning
     * is shown.
     */
    private void resetVDJ(boolean verbose) {

        if (verbose) {
            DialogLauncher.showNotificationTrayWarning("Resetting VDJ run!");
        }
        // Reset Internal Variables
        activeRun = false;
        cellList.clear();
        // A fresh VDJ_Settings replaces the old one, so any setting changed in the dialog is lost
        // on reset.
        settings = new VDJ_Settings();
        cellListLoaded = false;
        popAssigned = false;
        samplesInitialized = false;
        repertoireTableInitialized = false;
        populationsInitialized = false;
        repertoireListInitialized = false;
        comparisonListsInitialized = false;
    }

    public void closeVDJ() {
        DialogLauncher.showExitDialog(root);
    }

    /**
     * Returns false when the chooser is cancelled, and nothing is written in that case.
     */
    private boolean saveVDJ() {
        //Launch savefile chooser
        File desktopDirectory = JFX_Utilities.getDesktopFile();
        File selectedFile = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Run");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("SVDJ", "*.svdj"));
        fileChooser.setInitialDirectory(desktopDirectory);
        // A null owner means the dialog is not tied to any window.
        selectedFile = fileChooser.showSaveDialog(null);
        if (selectedFile == null) {
            return false;
        }

        String fileExtension = "svdj";

        // The extension is appended only when it is missing. The comparison ignores case, so
        // "run.SVDJ" is kept as is, while "run.txt" becomes "run.txt.svdj".
        if (!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
            selectedFile = new File(selectedFile.toString() + '.' + fileExtension);
        }

        return saveVDJ(selectedFile);
    }

    private boolean saveVDJ(File selectedFile) {
        return saveVDJ(selectedFile, true);
    }

    /**
     * The cells are copied into a plain ArrayList, so the file holds a java.util.ArrayList rather
     * than the observable list. Every VDJ_Cell must be serializable for writeObject to succeed.
     */
    private boolean saveVDJ(File selectedFile, boolean verbose) {

        List<VDJ_Cell> tmpList = new ArrayList<>();
        tmpList.addAll(cellList);
        // Cells are written as a gzip-compressed serialized list
        try {
            try (FileOutputStream fileOut = new FileOutputStream(selectedFile)) {
                // gz is not in its own try-with-resources. Closing the ObjectOutputStream closes
                // gz, which writes the gzip trailer before the outer try closes fileOut. Closing
                // fileOut alone would leave a truncated archive.
                GZIPOutputStream gz = new GZIPOutputStream(fileOut);
                try (ObjectOutputStream out = new ObjectOutputStream(gz)) {
                    out.writeObject(tmpList);
                }
            }
            if (verbose) {
                DialogLauncher.showMessageDialog(root, "Saved VDJ Run to " + selectedFile.getAbsolutePath());
            }
            return true;
        } catch (FileNotFoundException ex) {
            DialogLauncher.showNotificationTrayError("Could not create a file named "
                    + selectedFile.getAbsolutePath() + ", check permissions or change location.");
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not save VDJ file to file system.");
        }
        return false;
    }

    private boolean openVDJ() {
        // Get plugin folder, falling back to the Desktop
        File flowJoDirectory = new File(VDJ_Explorer.getPluginFolderPath());
        // If the plugin folder does not exist, the chooser starts on the Desktop instead.
        if (flowJoDirectory.exists()) {
            syso(flowJoDirectory.getAbsolutePath());
        } else {
            flowJoDirectory = JFX_Utilities.getDesktopFile();
            syso("Could not get plugin folder, got Desktop instead.");
        }
        File selectedFile = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        fileChooser.setInitialFileName("VDJ_Analysis.svdj");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("SVDJ", "*.svdj"));
        fileChooser.setInitialDirectory(flowJoDirectory);
        // selectedFile is null when the dialog is cancelled, and it is passed on unchanged.
        selectedFile = fileChooser.showOpenDialog(null);

        return openVDJ(selectedFile);
    }

    private boolean openVDJ(File selectedFile) {
        return openVDJ(selectedFile, true);
    }

}
