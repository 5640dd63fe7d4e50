/*
 * Reads metadata tables chosen by the user into cellList, one VDJ_Cell per accepted row. It marks
 * cells as owned when a population checked in populationsTableView exports barcodes that match
 * them, and keeps each population's exported ID list in cellIDCache so it is read only once. From
 * the owned cells it fills the metadata table, pairs chains into clonotypes for
 * repertoireListView, and draws stacked bar charts, summary counts and comparison doughnuts or
 * matrices, whose panes the save methods snapshot. Exports back to the workspace run
 * writePopulationCSV, mergePopulationCSV and rangeGatePopulation in that order. settings must be
 * created by resetVDJ before populations get colors, and repertoireListView stays null until the
 * repertoire pane is first shown.
 */
package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.application.engine.EngineRequestElement;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.DemoModeException;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.ParameterList;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.core.nodes.SampleNode;
import com.treestar.flowjo.engine.Query;
import com.treestar.flowjo.engine.SimpleQueryCallback;
import com.treestar.flowjo.engine.utility.ExternalPopulationAlgorithmUtility;
import com.treestar.lib.data.Range;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;

import java.awt.Desktop;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.image.WritableImage;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import renlelio.ColorListCell;
import renlelio.DoughnutChart;
import renlelio.JFXColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Chain;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Clonotype_ListCell;
import renlelio.VDJ_Population;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Sample_ListCell;
import renlelio.VDJ_Settings;
import renlelio.ZoomHandler;

import synorex.VDJ_Explorer;

import galvebex.ComparatorVDJClonotypeTotalRows;
import galvebex.JFX_Utilities;
import galvebex.JSD;
import galvebex.VDJ_Utilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.formula.functions.T;
import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.FilterPanel;
import org.controlsfx.control.table.JFXTableFilter;

import au.com.bytecode.opencsv.CSVWriter;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.hansolo.fx.radialchart.ChartDataRadial;
import eu.hansolo.fx.radialchart.RadialChart;
import eu.hansolo.fx.sunburstchart.ChartData;
import eu.hansolo.fx.sunburstchart.SunburstChart;
import eu.hansolo.fx.sunburstchart.SunburstChartBuilder;
import eu.hansolo.fx.sunburstchart.TextOrientation;
import eu.hansolo.fx.sunburstchart.VisibleData;
import eu.hansolo.fx.sunburstchart.events.TreeNodeEvent;
import eu.hansolo.fx.sunburstchart.tree.TreeNode;

/**
 * Controller for the main view. It maps the cell IDs of FlowJo populations onto the loaded VDJ
 * cells and shows the result as a samples list and a repertoire view with Metadata and Clonotypes
 * tabs.
 * It turns repertoire selections into workspace populations by merging a marker column into the
 * sample and range gating on it. root anchors the chart context menu, and the comparison methods
 * read clonotypes from repertoireListView's current items.
 */
public class VDJ_Main_Controller implements Initializable {

    /**
     * Every dialog method adds its own StackPane to these children. root is also the node handed
     * to DialogLauncher for message dialogs and for the settings and exit dialogs.
     */
    @FXML
    private AnchorPane root;
    @FXML
    private Pane topPane;
    @FXML
    private Pane menuPane;
    @FXML
    private JFXButton menuButtonVDJExplorer;
    /**
     * Holds the menu buttons that VDJ_Utilities enables or disables as a group.
     * toggleAnalysisButtons and showRepertoirePane change their state once cells are owned.
     */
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
    /**
     * Each item is a ColorListCell for one workspace population. Changing an item's on property,
     * by a click or in code, fires onPopulationToggled, which merges or releases that population's
     * barcodes in cellList. Setting it from code therefore has the same effect as a user click.
     */
    @FXML
    private JFXListView<ColorListCell> populationsTableView;
    /**
     * One row per metadata file. createPopulationsCheckList rebuilds the rows with the number of
     * owned rows in each file against that file's total row count.
     */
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
    /**
     * The selected item's text picks the chart. The texts set in createRepertoireGraphTypesList
     * must match the case labels in getClonotypeList, getMetadataCellData and
     * getMetadataColumnName exactly, or the chart falls into the default case.
     */
    @FXML
    private JFXComboBox<String> graphTypesList;
    @FXML
    private SplitPane repertoireSplitPane;
    /**
     * Receives the tab pane built in addRepertoireTabPane. Its size at that moment sets the tab
     * pane's preferred size, and its later width changes drive resizeRepertoireTabs.
     */
    @FXML
    private Pane repertoireClonotypeTablePane;
    /**
     * Its text is the current chart title, which also goes into the names of exported images, CSV
     * files and layouts. It carries the clonotype list's context menu as well.
     */
    @FXML
    private JFXButton repertoireGraph_Title;
    @FXML
    private JFXButton repertoireGraph_Save;
    @FXML
    private JFXTextField populationsSearchField;
    @FXML
    private HBox populationsActionsHBox;

    /**
     * Panes, scroll panes, vboxes and other layouts to be used for resizing
     */
    @FXML
    private Pane repertoireChart_Pane;
    /**
     * Holds the color palette that showGraphEditDecorations builds. The palette becomes visible
     * only when repertoireGraphSplitPane's divider is moved away from 1.
     */
    @FXML
    private Pane repertoireChart_Pane_Right;
    @FXML
    private SplitPane repertoireGraphSplitPane;
    @FXML
    private VBox repertoireClonotypeTableVBox;
    /**
     * The chart area whose snapshot becomes the PNG written by getImageRepertoireChart, so the
     * image takes this box's size at the moment of saving.
     */
    @FXML
    private VBox repertoireGraphVBox;
    /**
     * Its text filters repertoireListView through applyClonotypeFilter. Each
     * createClonotypeListView call adds one more listener to this field, bound to that call's
     * filtered list.
     */
    @FXML
    private JFXTextField repertoireTableFilter;
    /**
     * These six buttons only show numbers. The Repertoire Summary methods write into their text
     * the distinct counts of clonotypes and of variable, diversity, joining and constant genes,
     * and the number of cells.
     */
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
    /**
     * Shown in place of repertoireChart_Pane while a summary is displayed. toggleChartPane
     * switches the visibility of the two.
     */
    @FXML
    private VBox repertoireSummary;
    @FXML
    private BorderPane pane_Summary;
    /**
     * Holds the single ScrollPane built by the comparison chart methods.
     * comparison_getDoughnutCharts and comparison_toLayoutCharts walk into it by fixed child
     * positions, so its structure must stay as those builders make it.
     */
    @FXML
    private AnchorPane comparisonChartPane;
    @FXML
    private AnchorPane comparisonChartPane_Right;
    /**
     * The chart type names in this list must match the cases in comparison_updateComparisonChart
     * and comparison_exportCharts.
     */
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
    /**
     * Stays null until set elsewhere; both the matrix image name and the layout name read the run
     * name from it.
     *
     * Stays null until settings are assigned. Any export that builds a layout name from the run
     * name needs it set first.
     */
    VDJ_Settings settings = null;

    /**
     * A reference to this controller for code inside anonymous classes, where this would mean the
     * anonymous object. The clonotype cell factory hands it to each VDJ_Clonotype_ListCell.
     */
    private VDJ_Main_Controller controller = this;

    /**
     * This is the master list of loaded cells. resetVDJ clears it, and the save methods write it.
     *
     * Holds cells from every loaded file. openVDJ replaces its contents, while the decoders append
     * to it.
     */
    private ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList(); // all the cells

    /**
     * Cell ID lists are cached per population node.
     *
     * Holds the first ID list read for each population; later reads for the same node leave the
     * entry as it is.
     *
     * Cell ID lists keyed by the pop they were read for.
     */
    HashMap<PopNode, List<String>> cellIDCache = new HashMap<>();

    // Fields that track what should or not be enabled for user interactions
    //Enables extra diagnostic notifications
    boolean debug = false;
    /**
     * Switch for sysom, which logs pie chart coloring and JSD steps. Unlike debug it starts as
     * true, so those lines print.
     */
    boolean debugMVP = true;
    boolean verbose = false;
    /**
     * Set only at the end of initialize, so the showSamplesPane call made during startup does not
     * open the metadata file chooser.
     */
    boolean initialized = false;
    /**
     * Marks that a run has started. loadVDJ and instantiateVDJ read it to decide whether the old
     * run must be reset first.
     */
    boolean activeRun = false;
    /**
     * True once a decoder has added cells or a saved run was opened. onPopulationToggled refuses
     * to merge barcodes while it is false.
     */
    boolean cellListLoaded = false;
    boolean updatedPopulations = false;

    /**
     * Written by cellsOwned and mergePopCellIDs to record whether any cell has an owning
     * population.
     */
    boolean popAssigned = false;
    /**
     * Set after the first successful metadata load. While it is true, showSamplesPane only
     * refreshes the population list instead of rebuilding it.
     */
    boolean samplesInitialized = false;
    boolean populationsInitialized = false;
    boolean repertoireListInitialized = false;
    boolean repertoireBarChartInitialized = false;
    boolean repertoireTableInitialized = false;
    boolean comparisonListsInitialized = false;
    boolean repertoireListViewInitialized = false;
    boolean repertoireTableViewInitialized = false;

    /**
     * True while the Metadata tab is shown and false for the Clonotypes tab. It decides whether
     * bar charts count table cells or clonotypes, and whether the create button makes populations
     * from table rows or from clonotypes.
     */
    boolean repertoireShowingMetadataTableView = true;
    /**
     * Rebuilt by createClonotypeListView each time the repertoire view opens, and null before
     * that. The comparison charts and the top-clonotype export read its current items, which the
     * search filter may have reduced.
     */
    private JFXListView<VDJ_Clonotype> repertoireListView;

    /**
     * TableView containing RepertoireTableView view
     */
    private TableView<VDJ_Cell> repertoireTableView;

    //on first open, updated pops
    boolean firstPop = false;
    /**
     * Filter attached to repertoireTableView and recreated by every updateRepertoireMetadata call.
     * Its column selections give population names, and bar clicks set its values.
     */
    @SuppressWarnings("rawtypes")
    JFXTableFilter metadataTableFilter = null;

    /**
     * Key under which each bar's Tooltip is also stored in the node's properties map.
     */
    private static final String TOOLTIP = "tooltip";

    // Local variables used to hold values
    /**
     * {@link ObservableList} to store the JavaFX Nodes for all of the Charts
     * that exist on the UI.
     *
     * Panes that the save methods snapshot, one image file each.
     */
    ObservableList<VBox> imagePanes = FXCollections.observableArrayList();

    /**
     * Opens the vendor site in the system browser when the desktop API is available; otherwise the
     * click does nothing. This handler is different from the no-argument openVDJ, which loads a
     * saved run.
     */
    @FXML
    void openVDJ(MouseEvent event) {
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

    /**
     * Starts a fresh run. instantiateVDJ resets with a warning only if a run is active or cells
     * are loaded, and the samples pane is then shown.
     */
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
            if (activeRun) {
                // Reset an active run, keeping the cells just loaded
                List<VDJ_Cell> loadedCells = new ArrayList<>(cellList);
                // resetVDJ clears cellList and replaces settings with a new instance, so the copy
                // taken above is what puts the loaded cells back, while the settings from before
                // the load are not restored.
                resetVDJ();
                cellList.setAll(loadedCells);
            }
            cellListLoaded = true;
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
        // Returns true if at least one chosen file decoded, and only then is the samples list
        // rebuilt from cellList.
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

    @FXML
    void fireCreatePopulations(MouseEvent event) {
        // Four cases: on the Metadata tab a secondary click opens the population export dialog and
        // a primary click creates a population straight from the table selection; on the
        // Clonotypes tab the same split applies to clonotype populations.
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
        // A secondary click opens the clonotype export dialog. A primary click creates populations
        // for the clonotypes at the front of the sorted list, limited by
        // settings.getClonotypeThreshold().
        if (JFX_Utilities.isSecondary(event)) {
            syso("Secondary clonotypes");
            repertoireAddClonotypes(true);
        } else {
            syso("Primary clonotypes");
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
        // Selecting by the item's exact text fires the selected-index listener installed by
        // createRepertoireGraphTypesList, which draws that chart. Before the repertoire pane has
        // been opened there is no listener, and only the selection changes.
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
        // The dialog receives the current settings object. resetVDJ later replaces it with a new
        // one, so changes made here last only until the next reset.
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
     * On the first visit of a run it builds the samples list, its context menu and the population
     * list. Once samplesInitialized is set, later visits only refresh the population list.
     */
    private void showSamplesPane() {
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Samples);
        menuButton_Samples.setDisable(false);
        if (!samplesInitialized) {
            // Built before the populations so the samples list reflects cells already in cellList.
            createPopulationsCheckList();
            addPopulationCheckListListeners();
            // An existing population list is merged with the workspace by updatePopulations, which
            // keeps items and their checked state; otherwise a fresh list is built by
            // createPopulations.
            if (populationsInitialized) {
                updatePopulations();
            } else {
                createPopulations();
            }
            // With cells already loaded the samples list is rebuilt once more after the
            // populations. With no cells and startup finished, the file chooser opens so the user
            // can load metadata.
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
     * Returns at the first owned cell, so the scan is short when ownership is common. As a side
     * effect it sets popAssigned to the answer.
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
        // The argument is built even when debug is off, so cellsOwned runs here and updates
        // popAssigned.
        syso("CellList Owned : " + cellsOwned());
        syso("Pops Assigned : " + popAssigned);

        // Both conditions are needed: cells must be loaded and at least one must belong to a
        // checked population. Otherwise a message names the missing step.
        if ((cellListLoaded) && (cellsOwned())) {
            VDJ_Utilities.setVisiblePane(mainStackPane, pane_Repertoire);
            VDJ_Utilities.enableHboxButtons(menuHBox);
            // The color map must be built from the checked populations before any chart styles its
            // bars or slices.
            getPopColorMapPopulations();
            applyRepertoireTableStyling();
            // The table and the clonotype list are created before addRepertoireTabPane, which
            // places both in its tabs. Every visit rebuilds them and adds a new tab pane to
            // repertoireClonotypeTablePane's children.
            createRepertoireMetadataTable();
            createClonotypeListView();
            updateRepertoireMetadata();
            addRepertoireTabPane();
            if (repertoireShowingMetadataTableView) {
                updateRepertoireSummaryMetadata();
            } else {
                updateRepertoireSummaryClonotype();
            }
            // The types list is filled last. On the first visit its listener is added after index
            // 0 is selected, so no chart is drawn until the user picks one.
            createRepertoireGraphTypesList();
        } else if (cellListLoaded) {
            DialogLauncher.showMessageDialog(root, "Assign populations to loaded CSV files.");
        } else {
            DialogLauncher.showMessageDialog(root, "Load a metadata file and then assign populations.");
        }
    }

    private void showComparisonPane() {
        VDJ_Utilities.setVisiblePane(mainStackPane, pane_Summary);
        // Populating the list selects the first chart type, which through the list's listener
        // draws the first comparison chart.
        if (!comparisonListsInitialized) {
            comparison_populateComparisonChartlist();
        }
    }

    /**
     * Builds a new list on every call by scanning all of cellList, keeping owned cells in load
     * order. Callers such as getClonotypes and updateRepertoireMetadata call it more than once per
     * action, so each call costs a full scan.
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
        // Whenever root gains focus, focusState rebuilds the samples list so the row counts follow
        // ownership changes.
        root.focusedProperty().addListener((observable, oldValue, newValue) ->
                onFocusChanged(observable, oldValue, newValue));
    }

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
        if (debugMVP) {
            System.out.println(tosend);
        }
    }

    private void syserr(String tosend) {
        // Same switch as syso, but the text goes to standard error.
        if (debug) {
            System.err.println(tosend);
        }
    }

    private void sys(String tosend) {
        // Prints without a line break, for building one log line from parts.
        if (debug) {
            System.out.print(tosend);
        }
    }

    private void sysp(String tosend) {
        // Writes to standard error with a trailing space, so successive calls form one line.
        if (debug) {
            System.err.print(tosend + " ");
        }
    }

    /**
     * Creates 10,000 test cells, saves them in the plugin folder and then resets quietly, so
     * cellList is empty again afterwards.
     */
    private void runTests() {
        syso("Start running tests");
        createTestCells();
        testSavingCells();
        resetVDJ(false);
        syso("Finished running tests");
    }

    private void createTestCells() {
        // Every string field of the test cells gets the same value; only the barcode differs, from
        // FirstBarcode_0 to FirstBarcode_9999.
        String optionalStrings = "dataData";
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
        // Only an empty list counts as a failure here.
        if (cellList.size() < 1) {
            DialogLauncher.showMessageDialog(root, "During testing, cells could not be created to master cell list, contact: support@vendor.example");
        }
    }

    private void testSavingCells() {
        // Runs only when the plugin folder exists. An old copy of the test file is deleted first,
        // and the save is quiet because verbose is false.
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
        // Order matters: resetVDJ(false) creates settings, which createPopulations needs for its
        // default colors inside showSamplesPane, and initialized is set only afterwards so this
        // startup visit does not open the file chooser.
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
     * A reset happens only when a run is already active or cells are loaded. activeRun is then set
     * true regardless of whether a reset took place.
     */
    private void instantiateVDJ(boolean warning) {
        if (activeRun || cellListLoaded) {
            resetVDJ(warning);
        }
        activeRun = true;

        // Clearing these makes the next samples and repertoire visits rebuild their views.
        samplesInitialized = false;
        repertoireTableInitialized = false;
    }

    private void resetVDJ() {
        resetVDJ(true);
    }

    /**
     * Clears cellList, builds a new VDJ_Settings and clears the progress flags. cellIDCache and
     * the items already in the list views are left as they are.
     */
    private void resetVDJ(boolean verbose) {

        if (verbose) {
            DialogLauncher.showNotificationTrayWarning("Resetting VDJ run!");
        }
        // Reset Internal Variables
        activeRun = false;
        cellList.clear();
        // The new object takes the place of the run name, colors and thresholds chosen in the
        // settings dialog.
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
     * Chooses the target file starting on the desktop. A cancelled dialog returns false before
     * anything is written.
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
        selectedFile = fileChooser.showSaveDialog(null);
        if (selectedFile == null) {
            return false;
        }

        String fileExtension = "svdj";

        // A missing or different extension gets .svdj appended: "run" becomes "run.svdj" and
        // "run.txt" becomes "run.txt.svdj", while "run.SVDJ" is kept as is because the comparison
        // ignores case.
        if (!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
            selectedFile = new File(selectedFile.toString() + '.' + fileExtension);
        }

        return saveVDJ(selectedFile);
    }

    private boolean saveVDJ(File selectedFile) {
        return saveVDJ(selectedFile, true);
    }

    private boolean saveVDJ(File selectedFile, boolean verbose) {

        // The cells are copied into a plain ArrayList, which is the object serialized and the one
        // openVDJ casts back to a List.
        List<VDJ_Cell> tmpList = new ArrayList<>();
        tmpList.addAll(cellList);
        // Cells are written as a gzip-compressed serialized list
        try {
            // The file stream opens first, so a folder without write permission fails here with
            // FileNotFoundException and gets its own message.
            try (FileOutputStream fileOut = new FileOutputStream(selectedFile)) {
                GZIPOutputStream gz = new GZIPOutputStream(fileOut);
                // Closing the ObjectOutputStream also closes the gzip stream, which writes the
                // gzip trailer before the outer try closes the file stream.
                try (ObjectOutputStream out = new ObjectOutputStream(gz)) {
                    out.writeObject(tmpList);
                }
            }
            // The success dialog is skipped for quiet saves such as testSavingCells.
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
        selectedFile = fileChooser.showOpenDialog(null);

        // The chosen file, or null when the dialog was cancelled, goes straight to openVDJ(File).
        return openVDJ(selectedFile);
    }

    private boolean openVDJ(File selectedFile) {
        return openVDJ(selectedFile, true);
    }

    private boolean openVDJ(File selectedFile, boolean verbose) {
        List<VDJ_Cell> tmpList = new ArrayList<>();
        // The stream chain mirrors saveVDJ: file stream, gzip stream, then object stream.
        try (FileInputStream fileIn = new FileInputStream(selectedFile)) {
            InputStream gzipStream = new GZIPInputStream(fileIn);
            try (ObjectInputStream in = new ObjectInputStream(gzipStream)) {
                // The filter must be set before readObject. Patterns are checked left to right and
                // the first match wins, so only classes in renlelio, java.lang and java.util
                // pass, and "!*" rejects all others. A stored class from any other package fails
                // as an IOException and shows the error notification.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("renlelio.*;java.lang.*;java.util.*;!*"));
                // The cast is unchecked. The filter set above limits which classes may be read,
                // but the element type of the list is not checked here.
                tmpList = (List) in.readObject();
                gzipStream.close();
                in.close();
                fileIn.close();
            }
            // Replaces all current cells instead of appending, unlike the metadata decoders.
            cellList.clear();
            cellList.addAll(tmpList);

          if (verbose) {
                syso("Loaded: " + cellList.size());
                DialogLauncher.showNotificationTraySuccess("Loaded " + tmpList.size() + " to " + cellList.size() + " from " + selectedFile.getName());
            }
            return true;
        } catch (FileNotFoundException ex) {
            DialogLauncher.showNotificationTrayError("Could not open metadata: " + selectedFile.getName());
        } catch (IOException | ClassNotFoundException ex) {
            DialogLauncher.showNotificationTrayError("Could not open metadata: " + selectedFile.getName());
        }
        return false;

    }

    /**
     * A header is this format when any column, ignoring case, is contig_id.
     */
    private boolean is10XFile(String[] header) {
        for (String name : header) {
            if (name.equalsIgnoreCase("contig_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A header is this format when any column, ignoring case, is V-GENE and allele.
     */
    private boolean isIGMTFile(String[] header) {
        for (String name : header) {
            if (name.equalsIgnoreCase("V-GENE and allele")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the file as comma-separated first, then re-reads it tab-separated when the name
     * contains Vquest. The header test picks the decoder, and the V-GENE test wins when both
     * marker columns are present. Anything else returns false, which the caller reports as an
     * invalid format.
     */
    private boolean inferFileType(File metadataFile) {
        List<String[]> parsedRows = readCSV(metadataFile);
        if (metadataFile.getName().contains("Vquest")) {
            parsedRows = readTXT(metadataFile);
        } else if (metadataFile.getName().contains("all_contig")) {
            parsedRows = readCSV(metadataFile);
        }

        String[] header = parsedRows.get(0);
        if (isIGMTFile(header)) {
            return decodeTXT_IGMTVQuest(parsedRows, metadataFile);
        } else if (is10XFile(header)) {
            return decodeCSV_10X(parsedRows, metadataFile);
        } else {
            return false;
        }
    }

    /**
     * Every expected column starts at -1 so a missing one can be found later. The switch matches
     * names exactly and with case, so a column titled Barcode stays -1; if a name appears twice
     * the later index wins.
     */
    private HashMap<String, Integer> initiate10XHeader(String[] header) {
        HashMap<String, Integer> headerIndexes = new HashMap<>();
        headerIndexes.put("barcode", -1);
        headerIndexes.put("is_cell", -1);
        headerIndexes.put("contig_id", -1);
        headerIndexes.put("high_confidence", -1);
        headerIndexes.put("length", -1);
        headerIndexes.put("chain", -1);
        headerIndexes.put("v_gene", -1);
        headerIndexes.put("d_gene", -1);
        headerIndexes.put("j_gene", -1);
        headerIndexes.put("c_gene", -1);
        headerIndexes.put("full_length", -1);
        headerIndexes.put("productive", -1);
        headerIndexes.put("cdr3", -1);
        headerIndexes.put("cdr3_nt", -1);
        headerIndexes.put("reads", -1);
        headerIndexes.put("umis", -1);
        headerIndexes.put("raw_clonotype_id", -1);
        headerIndexes.put("raw_consensus_id", -1);
        // VDJ_Gated is the only optional column: check10XHeader ignores it, and decodeCSV_10X
        // reads it only when its index is not -1.
        headerIndexes.put("VDJ_Gated", -1);
        for (int index = 0; index < header.length; index++) {
            String columnHeader = header[index];
            switch (columnHeader) {
                case "barcode":
                    headerIndexes.put("barcode", index);
                    break;
                case "is_cell":
                    headerIndexes.put("is_cell", index);
                    break;
                case "contig_id":
                    headerIndexes.put("contig_id", index);
                    break;
                case "high_confidence":
                    headerIndexes.put("high_confidence", index);
                    break;
                case "length":
                    headerIndexes.put("length", index);
                    break;
                case "chain":
                    headerIndexes.put("chain", index);
                    break;
                case "v_gene":
                    headerIndexes.put("v_gene", index);
                    break;
                case "d_gene":
                    headerIndexes.put("d_gene", index);
                    break;
                case "j_gene":
                    headerIndexes.put("j_gene", index);
                    break;
                case "c_gene":
                    headerIndexes.put("c_gene", index);
                    break;
                case "full_length":
                    headerIndexes.put("full_length", index);
                    break;
                case "productive":
                    headerIndexes.put("productive", index);
                    break;
                case "cdr3":
                    headerIndexes.put("cdr3", index);
                    break;
                case "cdr3_nt":
                    headerIndexes.put("cdr3_nt", index);
                    break;
                case "reads":
                    headerIndexes.put("reads", index);
                    break;
                case "umis":
                    headerIndexes.put("umis", index);
                    break;
                case "raw_clonotype_id":
                    headerIndexes.put("raw_clonotype_id", index);
                    break;
                case "raw_consensus_id":
                    headerIndexes.put("raw_consensus_id", index);
                    break;
                case "VDJ_Gated":
                    headerIndexes.put("VDJ_Gated", index);
                    break;
                default:
                    break;
            }
        }
        return headerIndexes;
    }

    /**
     * Same pattern as initiate10XHeader for the tab-separated format: each expected column starts
     * at -1 and takes the index of its last exact match.
     */
    private HashMap<String, Integer> initiateIGMTVQuestHeader(String[] header) {
        HashMap<String, Integer> headerIndexes = new HashMap<>();
        headerIndexes.put("Sequence ID", -1);
        headerIndexes.put("CDR3-IMGT length", -1);
        headerIndexes.put("V-GENE and allele", -1);
        headerIndexes.put("D-GENE and allele", -1);
        headerIndexes.put("J-GENE and allele", -1);
        headerIndexes.put("JUNCTION frame", -1);
        headerIndexes.put("V-DOMAIN Functionality", -1);
        headerIndexes.put("AA JUNCTION", -1);

        for (int index = 0; index < header.length; index++) {
            String columnHeader = header[index];
            // Prints every header name to standard output regardless of debug.
            System.out.println(columnHeader);
            switch (columnHeader) {
                case "Sequence ID":
                    headerIndexes.put("Sequence ID", index);
                    break;
                case "CDR3-IMGT length":
                    headerIndexes.put("CDR3-IMGT length", index);
                    break;
                case "V-GENE and allele":
                    headerIndexes.put("V-GENE and allele", index);
                    break;
                case "D-GENE and allele":
                    headerIndexes.put("D-GENE and allele", index);
                    break;
                case "J-GENE and allele":
                    headerIndexes.put("J-GENE and allele", index);
                    break;
                case "JUNCTION frame":
                    headerIndexes.put("JUNCTION frame", index);
                    break;
                case "V-DOMAIN Functionality":
                    headerIndexes.put("V-DOMAIN Functionality", index);
                    break;
                case "AA JUNCTION":
                    headerIndexes.put("AA JUNCTION", index);
                    break;
                default:
                    break;
            }
        }
        return headerIndexes;
    }

    /**
     * Returns true when there is a problem, the opposite sense of the other checks; the first
     * required column still at -1 ends the check. The warning shows only when the verbose field is
     * true, and that field starts false.
     */
    private boolean check10XHeader(HashMap<String, Integer> headerIndexes, File metadataCSV) {
        for (String columnKey : headerIndexes.keySet()) {
            if (headerIndexes.get(columnKey) == -1 && !columnKey.equalsIgnoreCase("VDJ_Gated")) {
                if (verbose) {
                    DialogLauncher.showNotificationTrayWarning("Missing " + columnKey + " in " + metadataCSV.getName());
                }
                return true; //there was an issue
            }
        }
        return false;
    }

    /**
     * Lets the user pick several metadata files and decodes each in turn; a failed file is skipped
     * with a warning and does not stop the others.
     */
    private boolean selectMetadataFiles() {

        List<File> selectedFiles = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open VDJ Metadata CSV");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV", "*.csv", "TXT", "*.txt"));
        selectedFiles = fileChooser.showOpenMultipleDialog(null);
        boolean loadedAtLeastOne = false;
        boolean loadedVDJ = false;
        if (selectedFiles != null) {
            for (File file : selectedFiles) {
                loadedVDJ = inferFileType(file);
                if (loadedVDJ) {
                    loadedAtLeastOne = true;
                    samplesListView.setTooltip(new Tooltip("Click to map populations to imported cells."));
                }
                else if (!loadedVDJ) {
                    DialogLauncher.showNotificationTrayWarning("Metadata file: " + file.getName() + " was not a valid file format, skipping.");
                }
            }

        }

        // The sample and population controls are enabled only after at least one file loaded, and
        // samplesInitialized then makes later samples visits just refresh.
        if (loadedAtLeastOne) {
            samplesListView.setDisable(false);
            samplesListView.toFront();
            populationsTableView.setDisable(false);
            populationsTableView.toFront();
            addPopButton.setDisable(false);
            addAllPopulations.setDisable(false);
            removeAllPopulations.setDisable(false);
            populationsSearchField.setDisable(false);
            samplesInitialized = true;
        }

        return loadedAtLeastOne;
    }

    /**
     * Chain type from a substring of the cleaned V gene: "IGHV3-23*1" gives IGH, a name containing
     * IGKV gives IGK, and anything else, including genes of other receptor types, gives null.
     */
    private String inferChainTypeIGMTVQuest(String gene) {
        if (gene.contains("IGHV")) {
            return "IGH";
        } else if (gene.contains("IGLV")) {
            return "IGL";
        } else if (gene.contains("IGKV")) {
            return "IGK";
        } else {
            return null;
        }
    }

    /**
     * Turns each data row of a tab-separated gene table into a cell, finding columns by header
     * name. Unlike decodeCSV_10X there is no quality filter, and no partner sequence is set.
     */
    private boolean decodeTXT_IGMTVQuest(List<String[]> parsedRows, File metadataFile) {
        if (parsedRows.isEmpty()) {
            return false;
        }
        String[] header = parsedRows.get(0);
        HashMap<String, Integer> headerIndexes = initiateIGMTVQuestHeader(header);

        // Barcodes present before this file is read; barcodes added during the loop are not in
        // this list.
        List<String> currentBarcodes = getCellBarcodes();
        int cellsAdded = 0;
        for (int row = 1; row < parsedRows.size(); row++) {
            String[] currentRow = parsedRows.get(row);
            // The Sequence ID column serves as the cell barcode.
            String barcode = currentRow[headerIndexes.get("Sequence ID")];
            String lengthStr = currentRow[headerIndexes.get("CDR3-IMGT length")];
            int length = 0;
            // A length that is not a number, such as "X" or an empty cell, is stored as 0.
            if (lengthStr.matches("\\d+")) {
                length = Integer.parseInt(lengthStr);
            }
            String fullLengthStr = currentRow[headerIndexes.get("JUNCTION frame")];
            boolean fullLength = false;
            // Only the exact text in-frame, ignoring case, counts as full length; out-of-frame or
            // an empty value gives false.
            if (fullLengthStr.equalsIgnoreCase("in-frame")) {
                fullLength = true;
            }

            String vRegion = currentRow[headerIndexes.get("V-GENE and allele")];
            vRegion = cleanName(vRegion);
            String dRegion = currentRow[headerIndexes.get("D-GENE and allele")];
            dRegion = cleanName(dRegion);
            String jRegion = currentRow[headerIndexes.get("J-GENE and allele")];
            jRegion = cleanName(jRegion);
            // The chain comes from the cleaned V gene, so a row without a heavy, lambda or kappa V
            // gene gets a null chain.
            String chain = inferChainTypeIGMTVQuest(vRegion);

            // Functionality is only stored on the cell; rows are not dropped here when they are
            // not productive.
            boolean productive = currentRow[headerIndexes.get("V-DOMAIN Functionality")].equalsIgnoreCase("productive");

            // The amino-acid junction is what this decoder stores as the cell's CDR3 sequence.
            String cdr3_nt = currentRow[headerIndexes.get("AA JUNCTION")];

            VDJ_Cell cell = new VDJ_Cell(barcode,
                    length,
                    chain,
                    vRegion,
                    dRegion,
                    jRegion,
                    fullLength,
                    productive,
                    cdr3_nt,
                    metadataFile.getAbsolutePath(),
                    metadataFile.getName(),
                    parsedRows.size());
            // Every data row counts as added, so this decoder returns true for any file with at
            // least one data row.
            cellsAdded++;
            if (!currentBarcodes.contains(barcode)) {
                syso("Added");
                cellList.add(cell);
            } else {
                // replace the existing entry for this barcode
                cellList.remove(cell);
                cellList.add(cell);
            }

        }

        if (cellsAdded > 0) {
            cellListLoaded = true;
            return true;
        } else {
            DialogLauncher.showMessageDialog(root, "Out of " + parsedRows.size() + " cells, none were added from " + metadataFile.getName());
            return false;
        }
    }

    /**
     * Simplifies a gene column to gene*allele form and prints its steps. "Homsap TRBV5-1*01 F"
     * loses Homsap and every capital F, is trimmed and stripped of spaces, giving "TRBV5-1*01".
     * Text with "or" is split on those letters: "Homsap IGHV3-23*01 F or Homsap IGHV3-23*04 F"
     * becomes IGHV3-23 with alleles 1 and 4, written "IGHV3-23*1*4".
     */
    private String cleanName(String name) {
        name = name.replace("Homsap", "").replaceAll("\\(see comment\\)", "").replaceAll("F", "").replaceAll("\\[]", "").trim();
        if (!name.contains("or")) {
            return name.replaceAll(" ", "");
        }
        System.out.println("Main: " + name);
        // Commas are removed before the split, so they never end up in gene or allele text.
        name = name.replace(",", "");
        String[] parsed = name.split("or");
        HashMap<String, List<String>> map = new HashMap<>();
        for (String str : parsed) {
            str = str.replace(" ", "").trim();
            System.out.println("Str: " + str);
            // Pieces without a * are dropped; with more than one *, only the first two parts are
            // used.
            String[] split = str.split("\\*");
            for (String strr : split) {
                System.out.println(":::: " + strr);
            }
            if (split.length > 1) {
                String gene = split[0];
                String type = split[1];
                gene = gene.replace(" ", "").trim();
                type = type.replace(" ", "").trim();
                try {
                    // normalise allele numbers, e.g. "01" -> "1"
                    type = Integer.parseInt(type) + "";
                } catch (Exception e) {

                }
                // Alleles of the same gene collect in one list in the order found; a repeated
                // allele is kept twice, as in *1*1.
                if (!map.containsKey(gene)) {
                    List<String> types = new ArrayList<>();
                    types.add(type);
                    map.put(gene, types);
                } else {
                    List<String> types = map.get(gene);
                    types.add(type);
                    map.put(gene, types);
                }
            }

        }

        String simpleName = "";

        // Genes are written in sorted text order and joined with ", ": IGHV1-2 with allele 2 and
        // IGHV1-18 with allele 1 give "IGHV1-18*1, IGHV1-2*2".
        SortedSet<String> keys = new TreeSet<String>(map.keySet());
        boolean initiated = false;
        if (!keys.isEmpty()) {
            for (String key : keys) {
                System.out.println("Key: " + key);
                if (initiated) {
                    simpleName = simpleName + ", ";
                }
                simpleName = simpleName + key;
                List<String> values = map.get(key);
                for (String vals : values) {
                    simpleName = simpleName + "*" + vals + "";
                }
                initiated = true;
            }
        }

        // If no piece had a *, the result is the empty string.
        return simpleName.trim();
    }

    /**
     * Lists the barcode of every cell in cellList order, duplicates included.
     */
    private List<String> getCellBarcodes() {
        List<String> currentBarcodes = new ArrayList<>();
        cellList.forEach((VDJ_Cell vDJ_Cell) -> {
            currentBarcodes.add(vDJ_Cell.barcodeID());
        });
        return currentBarcodes;
    }
 
    
    /**
     * Decodes a contig CSV: each row becomes a cell, rows that pass letCellPass join cellList, and
     * a pass after the loop gives each cell of this file the CDR3 of its partner chain.
     */
    private boolean decodeCSV_10X(List<String[]> parsedRows, File metadataCSV) {

        // Reads the file a second time to require a barcode column in its first row; false stops
        // the decode before any cell is made.
        if (checkVDJHeader(metadataCSV) == false) {
            return false;

        }
        String[] header = parsedRows.get(0);
        HashMap<String, Integer> headerIndexes = initiate10XHeader(header);

        //Get Pre-Running barcode Identities
        List<String> currentBarcodes = new ArrayList<>();
        // Like getCellBarcodes, a snapshot taken before this file's rows, so a barcode repeated
        // inside the file is treated as new each time.
        cellList.forEach(vDJ_Cell -> {
            currentBarcodes.add(vDJ_Cell.barcodeID());
        });

        // true means a required column is missing, so the whole file is rejected.
        if (check10XHeader(headerIndexes, metadataCSV) == true) {
            return false;

        }
        // Collects, per raw clonotype ID of this file, the first heavy and the first light CDR3
        // seen, for the partner pass after the loop.
        Map<String, VDJ_Chain> chainMap = new HashMap<>();

        int cellsAdded = 0;
        for (int i = 1; i < parsedRows.size(); i++) {

            String[] currentRow = parsedRows.get(i);

            VDJ_Cell cell = null;
            
            String barcode = currentRow[headerIndexes.get("barcode")];
            // Boolean.parseBoolean gives true only for the text true, ignoring case, so True
            // parses as true while 1 or yes give false.
            boolean isCell = Boolean.parseBoolean(currentRow[headerIndexes.get("is_cell")]);
            String contigID = currentRow[headerIndexes.get("contig_id")];
            boolean highConfidence = Boolean.parseBoolean(currentRow[headerIndexes.get("high_confidence")]);
            // The numeric columns go through Integer.parseInt, so they must hold plain integers.
            int length = Integer.parseInt(currentRow[headerIndexes.get("length")]);
            String chain = currentRow[headerIndexes.get("chain")];
            String vRegion = currentRow[headerIndexes.get("v_gene")];
            String dRegion = currentRow[headerIndexes.get("d_gene")];
            String jRegion = currentRow[headerIndexes.get("j_gene")];
            String cRegion = currentRow[headerIndexes.get("c_gene")];
            boolean fullLength = Boolean.parseBoolean(currentRow[headerIndexes.get("full_length")]);
            boolean productive = Boolean.parseBoolean(currentRow[headerIndexes.get("productive")]);
            String cdr3 = currentRow[headerIndexes.get("cdr3")];
            String cdr3_nt = currentRow[headerIndexes.get("cdr3_nt")];
            int readID = Integer.parseInt(currentRow[headerIndexes.get("reads")]);
            int umiCount = Integer.parseInt(currentRow[headerIndexes.get("umis")]);

            String clonotypeID = currentRow[headerIndexes.get("raw_clonotype_id")];
            // The prefix is stripped: "clonotype12" becomes "12", and a value without the prefix
            // is kept as is.
            clonotypeID = clonotypeID.replace("clonotype", "");
            String concensusID = currentRow[headerIndexes.get("raw_consensus_id")];
            // The gated value is stored only when the optional column exists; both constructors
            // record this file's path and name on the cell.
            if (headerIndexes.get("VDJ_Gated") != -1) {
                int vdj_gated = Integer.parseInt(currentRow[headerIndexes.get("VDJ_Gated")]);
                cell = new VDJ_Cell(barcode, isCell, contigID, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, readID, umiCount, clonotypeID, concensusID, vdj_gated, metadataCSV.getAbsolutePath(),metadataCSV.getName());
                // Rows count as added before the filter below, so cellsAdded equals the number of
                // data rows read.
                cellsAdded++;
            } else {

                cell = new VDJ_Cell(barcode, isCell, contigID, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, readID, umiCount, clonotypeID, concensusID,metadataCSV.getAbsolutePath(),metadataCSV.getName());
                
                cellsAdded++;
            }

            syso("Set Barcode: " + barcode + " " + chain + " " + cdr3 + " " + clonotypeID);
            // Only rows that are cells, full length, high confidence and productive reach cellList
            // and the chain map.
            if (letCellPass(cell) == true) {

                if (currentBarcodes.contains(barcode) == false) {
                    syso("Added");
                    cellList.add(cell);
                } else {

                    cellList.remove(cell);

                    cellList.add(cell);
                }

                // A row adds to the chain map unless both its clonotype ID and its CDR3 carry the
                // none marker tested by isVDJ_10X_NONE.
                if (VDJ_Utilities.isVDJ_10X_NONE(clonotypeID) == false || VDJ_Utilities.isVDJ_10X_NONE(cdr3) == false) {

                    VDJ_Chain vdjChain = null;
                    // The first row of a clonotype creates its entry with its own side set; later
                    // rows fill only a side still empty, so for each side the first sequence in
                    // file order wins.
                    if (chainMap.containsKey(clonotypeID) == false) {
                        vdjChain = new VDJ_Chain(metadataCSV.getName(), clonotypeID);
                        if (VDJ_Utilities.isHeavyChain(chain) == true) {
                            vdjChain.setSequenceA(cdr3);
                        } else if (VDJ_Utilities.isLightChain(chain) == true) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    } else if (chainMap.containsKey(clonotypeID) == true) {
                        vdjChain = chainMap.get(clonotypeID);
                        if (VDJ_Utilities.isHeavyChain(chain) && vdjChain.assignedA() == false) {
                            vdjChain.setSequenceA(cdr3);
                        } else if (VDJ_Utilities.isLightChain(chain) && vdjChain.assignedB() == false) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    }
                    if (vdjChain != null) {
                        chainMap.put(clonotypeID, vdjChain);
                    }

                }
            }
        }
        if (cellsAdded > 0) {
            if (verbose == true) {
                DialogLauncher.showNotificationTraySuccess("Added cells: " + cellsAdded + " to " + cellList.size() + " from " + metadataCSV.getName());
            }
            // This runs after all rows, so each clonotype has collected both chains before
            // partners are assigned. Clonotype ids are numbered per file, so only this file's
            // cells get partners.
            for (VDJ_Cell cell : cellList) {
                
                if(metadataCSV.getAbsolutePath().equalsIgnoreCase(cell.metadataCSV())){
                    // The row total, header included, is set on every cell of this file, including
                    // cells left by an earlier load of the same path.
                    cell.setCSVTotalRows(parsedRows.size());
                }
                if (chainMap.size() > 0 && metadataCSV.getAbsolutePath().equalsIgnoreCase(cell.metadataCSV())) {
                    if (VDJ_Utilities.isVDJ_10X_NONE(cell.rawClonotypeID()) == false) {
                        VDJ_Chain chain = chainMap.get(cell.rawClonotypeID());
                        if (chain != null) {
                            syso(chain.getClonotypeID() + " " + chain.getSequenceA() + " " + chain.getSequenceB() + " " + chain.getSequenceA().equalsIgnoreCase(chain.getSequenceB()));
                            if (chain.assigned() == true) {
                                
                                // A cell that is already assigned keeps its sequence. Otherwise a
                                // heavy-chain cell takes side B and a light-chain cell takes side
                                // A: if clonotype 12 has A = CASS and B = CAV, its heavy cell gets
                                // CAV as resolute sequence and its light cell gets CASS.
                                if(cell.assigned() == false){
                                    if (VDJ_Utilities.isHeavyChain(cell.chainID()) == true) {
                                        

                                        cell.setResoluteSequence(chain.getSequenceB());
                                    } else if (VDJ_Utilities.isLightChain(cell.chainID()) == true) {
                                       

                                        cell.setResoluteSequence(chain.getSequenceA());
                                    }
                                }
                                
                            }

                        }
                    }
                }

            }

            // Only a decode that reaches this point marks the list as loaded.
            cellListLoaded = true;
            return true;
        } else {
            if (verbose == true) {
                // The header row is subtracted for the message.
                int parsed = parsedRows.size() - 1;
                DialogLauncher.showMessageDialog(root,"Out of "+parsed+" cells, none were added from "+metadataCSV.getName());
            }
            return false;
        }

    }
   
    private boolean letCellPass(VDJ_Cell cell) {
        return cell.isCell() && cell.isFullLength() && cell.isHighConfidence() && cell.isProductive();
    }

    /**
     * Opens its own reader and looks only at the first row. It is true when any cell there is
     * barcode, ignoring case, and false for an empty, unreadable or missing file.
     */
    private boolean checkVDJHeader(File metadataCSV) {
        String[] myEntries = null;
        CSVReader reader = null;
        try {

            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readNext();
            if (myEntries == null) {
                return false;
            } else {
               for (String myEntry : myEntries) {
               if (myEntry.equalsIgnoreCase("barcode")) {
               return true;
               }
               
                }
            }
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
            return false;
        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + metadataCSV);
            return false;
        }
        
        return false;
    }

    /**
     * Reads every row, header first; returns null when the file cannot be opened or parsed.
     */
    private List<String []> readCSV(File metadataCSV){
        List<String[]> myEntries = null;
        CSVReader reader = null;
        try {

            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readAll();
         
           
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
            
        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + metadataCSV);
           
        }
        return myEntries;
    }
    /**
     * Same as readCSV with a tab as the separator.
     */
    private List<String []> readTXT(File metadataCSV){
        List<String[]> myEntries = null;
        CSVReader reader = null;
        try {

            reader = new CSVReader(new FileReader(metadataCSV), '\t');
            myEntries = reader.readAll();

        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");

        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + metadataCSV);

        }
        return myEntries;
    }
    
     /**
      * Collects the nodes returned by VDJ_Utilities.getParentChildrens and then the current
      * population, or the sample node when none is current, skipping any that equals one already
      * listed.
      */
     private ObservableList<VDJ_Population> getVDJPopulations() {

        ObservableList<VDJ_Population> pops = FXCollections.observableArrayList();

        List<PopNode> popList = VDJ_Utilities.getParentChildrens();
        for (PopNode popNode : popList) {

            VDJ_Population pop = new VDJ_Population(popNode);
            if (pops.contains(pop) == false) {
                pops.add(pop);
            }

        }

        PopNode parentNode = VDJ_Explorer.getCurrentPop();
        if (parentNode == null) {
            parentNode = VDJ_Explorer.getSample().getSampleNode();
        }
        VDJ_Population samplePop = new VDJ_Population(parentNode);
        
        if (pops.contains(samplePop) == false) {
            pops.add(samplePop);
        }

        return pops;
    }
     /**
      * The same set as getVDJPopulations as plain names, used to detect that a proposed population
      * name is already taken in the workspace.
      */
     private List<String> getWorkspacePopNames() {
        List<String> pops = new ArrayList<>();

        List<PopNode> popList = VDJ_Utilities.getParentChildrens();

        for (PopNode popNode : popList) {

            if (pops.contains(popNode.getName()) == false) {
                pops.add(popNode.getName());
            }

        }

        PopNode parentNode = VDJ_Explorer.getCurrentPop();
        if (parentNode == null) {
            parentNode = VDJ_Explorer.getSample().getSampleNode();
        }

        if (pops.contains(parentNode.getName()) == false) {
            pops.add(parentNode.getName());
        }

        return pops;
    }
     /**
      * Builds the population list from scratch and gives each population a default color from
      * settings.
      */
     private void createPopulations() {
        syso("Creating pops;");
        //Get Populations
        ObservableList<VDJ_Population> pops = getVDJPopulations();
        ObservableList<ColorListCell> rawData = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0;
        for (VDJ_Population pop : pops) {
            // Colors cycle through the defaults: with three colors, five populations get colors 0,
            // 1, 2, 0, 1.
            if (counter >= colors.size()) {
                counter = 0;
            }
            ColorListCell item = new ColorListCell(pop.getPop(), colors.get(counter));
            counter++;
            // The toggle listener is attached before the duplicate check, so an item that
            // checkPopulation leaves out still has a listener but is never shown.
            addVDJ_PopulationPropertyListeners(item, pops);
            // setItems below replaces the list with rawData alone.
            checkPopulation(rawData, item);
        }
        FilteredList<ColorListCell> filteredList = new FilteredList<>(rawData, e -> true);
        // Each call adds one more listener to the search field, bound to this new filtered list.
        addPopulationFilterListeners(filteredList);
        populationsTableView.setItems(filteredList);
        addPopulationTableListeners();
        populationsInitialized = true;
        populationsTableView.refresh();
    }

    /**
     * Keeps the user's checks while following the workspace: if the list holds A (checked) and B
     * and the workspace now has A and C, the result is the old A object, still checked, and a new
     * unchecked C; B is dropped.
     */
    private void updatePopulations () {
        syso("Updating pops;");
        //Get Populations
        ObservableList<VDJ_Population> pops = getVDJPopulations();
        ObservableList<ColorListCell> workspacePops = FXCollections.observableArrayList();
        ObservableList<ColorListCell> listPops = populationsTableView.getItems();
        ObservableList<ColorListCell> keepPops = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0;
        for (VDJ_Population pop : pops) {
            if (counter >= colors.size()) {
                counter = 0;
            }
            // A new item's color comes from its position in the workspace order, not from any
            // color it had before.
            ColorListCell item = new ColorListCell(pop.getPop(), colors.get(counter));
            counter++;
            workspacePops.add(item);
        }
        
        syso("Workspace: "+workspacePops.size()+" ListPops: "+listPops);
        
        for(ColorListCell workspacePop : workspacePops){
            boolean found = false;
            
            for(ColorListCell listPop : listPops){
                // Every list item matching a workspace item is kept, so two matching list items
                // would both stay.
                if(workspacePop.compareListCell(listPop)){
                    found = true;
                    keepPops.add(listPop);
                }
            }
            
            if(!found){
                keepPops.add(workspacePop);
                updatedPopulations = true;
            }
            
        }
        
        // Items kept from the list already have their toggle listener.
        for (ColorListCell keepPop : keepPops) {
            if (!listPops.contains(keepPop)) {
                addVDJ_PopulationPropertyListeners(keepPop, pops);
            }
        }
        
        // An empty result leaves the old items in place and marks the list as not initialized, so
        // the next samples visit builds it with createPopulations.
        if (!keepPops.isEmpty()) {
            FilteredList<ColorListCell> filteredList = new FilteredList<>(keepPops, e -> true);
            addPopulationFilterListeners(filteredList);
            // The mouse handler and cell factory are replaced on every update, while the search
            // field gains one more listener.
            addPopulationTableListeners();
            populationsTableView.setItems(filteredList);
            this.populationsInitialized = true;
        } else {
            this.populationsInitialized = false;
        }
        populationsTableView.refresh();
    }
    private void addPopulationTableListeners() {
        // setOnMouseClicked replaces any earlier handler, so repeated calls leave one handler.
        populationsTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent click) {
                    if (click != null) {
                        // A double click flips the selected item's on state, which fires that
                        // item's toggle listener and merges or releases its barcodes; an
                        // exception, for example with nothing selected, is ignored.
                        if (click.getClickCount() == 2) {
                            try {
                                ColorListCell currentItemSelected = populationsTableView.getSelectionModel().getSelectedItem();
                                if (currentItemSelected.isOn() == false) {
                                    currentItemSelected.setOn(true);
                                } else {
                                    currentItemSelected.setOn(false);
                                }
                                populationsTableView.refresh();
                            } catch (Exception ex) {

                            }
                        }
                        // Any click, single or double, rebuilds the color map from the checked
                        // items.
                        getPopColorMapPopulations();
                    }
                }
            });
       // The cell factory binds each row's check control to the item's on property, so checking a
       // box also fires onPopulationToggled.
       populationsTableView.setCellFactory(JFXColorListCell.forListView(new Callback<ColorListCell, ObservableValue<Boolean>>() {
                @Override
                public ObservableValue<Boolean> call(ColorListCell item) {
                    return item.onProperty();

                }
            }));
    }
    private void addPopulationFilterListeners(FilteredList<ColorListCell> filteredList) {
        populationsSearchField.textProperty().addListener((observable, oldValue, newValue) -> applyPopulationFilter(filteredList, observable, oldValue, newValue));
    }
    /**
     * Returns the workspace node of the first population that compareColorListCell matches, or
     * null when none does.
     */
    private PopNode findVDJ_Population(ColorListCell cell, ObservableList<VDJ_Population> pops) {
        for (VDJ_Population pop : pops) {
            if (pop.compareColorListCell(cell) == true) {
                return pop.getPop();
            }
        }
        return null;
    }
    /**
     * Returns true when an equal item is already in rawData, and adds the item to rawData only when
     * it is not.
     */
    private boolean checkPopulation(ObservableList<ColorListCell> rawData, ColorListCell item) {
        boolean found = false;
        for (ColorListCell listCell : rawData) {
            if (listCell.compareListCell(item) == true) {
                found = true;
                break;
            }
        }
        if (found == false) {
            rawData.add(item);
        }
        return found;
    }
    
    private void addVDJ_PopulationPropertyListeners(ColorListCell item, ObservableList<VDJ_Population> pops) {
        // A property listener fires only when the value changes, so setting an item to the state
        // it already has does nothing.
        item.onProperty().addListener((observable, wasOn, isNowOn)
                -> onPopulationToggled(item, pops, observable, wasOn, isNowOn));

    }
    /**
     * Re-merges every checked item. An item whose node cannot be found or whose barcodes map to no
     * cell is unchecked, which through its listener runs the removal path.
     */
    private void checkSelectedPopulations() {
        ObservableList<ColorListCell> pops = populationsTableView.getItems();
        ObservableList<VDJ_Population> popList = getVDJPopulations();
        PopNode pop;
        for (ColorListCell item : pops) {
            if (item.isOn() == true) {
                boolean success = false;
                pop = findVDJ_Population(item, popList);
                if (pop != null) {
                    success = addCellIDs(pop);

                }
                if (success == false) {
                    item.setOn(false);
                }
            }
        }
        
    }
    private void addAllPopulations() {
        // Each item switched from off to on fires its listener and merges its barcodes, one
        // population after another; items already on do not fire.
        populationsTableView.getItems().forEach(colorListCell -> colorListCell.setOn(true));
        populationsTableView.refresh();
    }
    private void removeAllPopulations() {
        populationsTableView.getItems().forEach((ColorListCell colorListCell) -> {
            colorListCell.setOn(false);
        });
        populationsTableView.refresh();
    }
    /**
     * With owned cells the menu buttons are enabled through enableHboxButtons with
     * menuButton_Summary passed along; without, disableHboxButtons is called with the Repertoire
     * and Exit buttons.
     */
    private void toggleAnalysisButtons() {
        if (cellsOwned() == true) {

            VDJ_Utilities.enableHboxButtons(menuHBox, menuButton_Summary);
        } else {
            VDJ_Utilities.disableHboxButtons(menuHBox, menuButton_Repertoire,menuButton_Exit);
        }
    }
    /**
     * Finds the population's barcodes the way addCellIDs does, from cellIDCache or a fresh export,
     * then releases the matching cells. With an empty ID list the result is the header check
     * alone.
     */
    private boolean removeCellIDs(PopNode pop) {

        boolean success = false;
        List<String> cellIDs;
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
        } else {
            File cellIDFile = exportCellIDs(pop);
            if (cellIDFile == null) {
                return false;
            }

            success = checkCellIDHeader(cellIDFile);
            cellIDs = readCellIDs(cellIDFile, pop);
        }
        if (cellIDs != null) {
            if (cellIDs.size() > 0) {
                success = unMergePopulation(pop, cellIDs);
            }
        }
        return success;
        
    }

    /**
     * Only cells whose barcode is listed and whose owning sample, parent and population all match
     * this node, ignoring case, are released, so a cell that a later merge gave to another
     * population keeps that owner.
     */
    private boolean unMergePopulation(PopNode pop, List<String> cellIDs) {
        syso("Unmerging cellIDs " + cellIDs.size());
        String sample = pop.getSample().getName();
        String parent = VDJ_Utilities.getRealParent(pop).getName();
        String population = pop.getName();

        boolean foundOne = false;
        
         for (VDJ_Cell cell : cellList) {

             String barcode = cell.barcodeID();

             if (cellIDs.contains(barcode) && cell.getOwningSample().equalsIgnoreCase(sample)
                     && cell.getOwningParent().equalsIgnoreCase(parent)
                     && cell.getOwningPopulation().equalsIgnoreCase(population)) {
                 // Not_Assigned is the owner value written for released cells.
                 cell.setOwningPopulation("Not_Assigned");
                 cell.setOwningSample("Not_Assigned");
                 cell.setOwningParent("Not_Assigned");
                 cell.setOwned(false);
                 foundOne = true;
             }
         }
         return foundOne;
     

    }

    private void clearCellIDCache(){
        cellIDCache.clear();
    }
    private void initCellIDCache() {
    }
    
    
    private boolean addCellIDs(PopNode pop) {
        return addCellIDs(pop, false);
    }

    /**
     * IDs come from cellIDCache when present, so a population's barcodes are exported at most once
     * while they stay cached; only clearCellIDCache makes a later call export again.
     */
    private boolean addCellIDs(PopNode pop, boolean show) {
        
        boolean success = false;
        List<String> cellIDs;
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
            syso("AddCellIDs: found cache: "+pop.getName());
        } else {
            File cellIDFile = exportCellIDs(pop);
            if (cellIDFile == null) {
                return false;
            }
            // The header check result is replaced by the merge result whenever the file held any
            // IDs.
            success = checkCellIDHeader(cellIDFile);
            cellIDs = readCellIDs(cellIDFile, pop);
            
            syso("AddCellIDs: export IDs: "+pop.getName());
        }
        // With no IDs the merge is skipped and the result stays the header check.
        if (cellIDs.size() > 0) {
            syso("AddCellIDs: CellID Count: "+cellIDs.size());
            success = mergePopCellIDs(pop, cellIDs, show);
             if (success) {
                syso("AddCellIDs: Create Pops: "+cellIDs.size());

                // The samples list is rebuilt so its row counts show the new owners.
                createPopulationsCheckList();
              }
        }
        return success;
    }
    
    /**
     * Opens the population in the workspace only on the first call after firstPop is set, shows a
     * message and clears the flag. It returns false in every case, and the caller ignores the
     * result.
     */
    private boolean updatePop(PopNode pop) {
        if (pop != null && this.firstPop == true) {
            pop.open(VDJ_Explorer.getWorkspace());
            this.firstPop = false;
            DialogLauncher.showMessageDialog(root,"Updated populations before starting workflow.");
          
        }
        return false;
    }

    /**
     * Exports the cell IDs of a population to a CSV file.
     *
     * @param pop the node of the pop in the flowJo tree.
     * @return the CSV file with the cellIDs, or null if it could not be created.
     */
    private File exportCellIDs(PopNode pop) {
        // A null population or one with zero events yields null, and callers treat null as a
        // failed export.
        if (pop == null) {
            return null;
        }
        updatePop(pop);
        if (pop.getCount() > 0) {
            syso("Exporting CellIDs for " + pop.getName());
            // The engine writes the population's parameters to a random CSV file, whose first
            // column readCellIDs takes as the barcode.
            File outFile = VDJ_Utilities.getRandomCSVFile();
            outFile = JFX_Utilities.checkFileExtension(outFile, "csv");
            syso("Requested pop: " + outFile.getAbsolutePath() + " Exists " + outFile.exists());
            File sampleFile = pop.getSample().getFileRef().getLocalFile();
            syso("File for cellIDs " + sampleFile.getAbsolutePath());
            // The sample's local data file is the input of the export request.
            sampleFile.setReadable(true);
            EngineRequestElement fcmlElem = new EngineRequestElement("exportAnalytics");
            int numEvents = pop.getCount();
            ExternalPopulationAlgorithmUtility util = new ExternalPopulationAlgorithmUtility();
            // The request is composed by the engine utility for numEvents events; the Gate element
            // added below limits it to this population.
            SElement exportRequest = util.composeParameterExportQuery(sampleFile, outFile, fcmlElem, numEvents, "", null);
            SElement populationElement = exportRequest.findAnyChildWithName("Population");
            SElement gateElement = new SElement("Gate");
            // determine if population is gated
            if (!pop.isSampleNode()) {
                // A gated population writes its gate query into a temporary parent element, and
                // the resulting Gate is tagged with its analysis path; a sample node keeps the
                // empty Gate created above.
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
            // Caching is turned off so each export runs afresh, and the output file existing right
            // after executeQuery is taken as success.
            query.setNoCaching();
            query.executeQuery();
            syso(query.getResponseElement().toString());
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
     * Takes the first column of every row after the header as a barcode. The list is cached under
     * the given node only if that node has no entry yet, and the export file is deleted once read.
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
        // Row 0 is the header holding CellId, so reading starts at row 1.
        for (int i = 1; i < myEntries.size(); i++) {
            String[] line = myEntries.get(i);
            cellIDs.add(line[0]);
        }

        if (!this.cellIDCache.containsKey(pop)) {
            this.cellIDCache.put(pop, cellIDs);
        }
        outFile.delete();
        return cellIDs;
    }

    /**
     * Reads only the first row of the file. Returns false when the file cannot be opened or read,
     * is empty, or has no CellId column.
     */
    private boolean checkCellIDHeader(File file) {
        syso("Checking cellIDHeader");
        try {
            CSVReader reader = new CSVReader(new FileReader(file));
            String[] header = reader.readNext();
            for (String headerElement : header == null ? new String[0] : header) {
                if (headerElement.equalsIgnoreCase("CellId") && header.length > 0) {
                    syso("CellID file had CellID and was at least two columns in a readeable CSV file.");
                    return true;
                }
            }
            reader.close();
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
     * Every cell whose barcode is listed takes this population as owner, overwriting any earlier
     * owner, so a cell in two checked populations belongs to the one merged last.
     */
    private boolean mergePopCellIDs(PopNode pop, List<String> cellIDs, boolean show) {
        String owningSample = pop.getSample().getName();
        String owningPopulation = pop.getName();
        String parentName = VDJ_Utilities.getRealParent(pop).getName();
        int foundCount = 0;
        boolean found = false;
        boolean override = false;
        int cellsOverriden = 0;
        String csvFile = "none";
        for (VDJ_Cell cell : cellList) {
            String cellID = cell.barcodeID();
            // List.contains scans the whole ID list, so the cost grows with cells times IDs; a
            // large population on a large run makes this loop the slow part of a toggle.
            if (cellIDs.contains(cellID)) {
                cell.setOwningPopulation(owningPopulation);
                cell.setOwningParent(parentName);
                cell.setOwningSample(owningSample);
                cell.setOwned(true);
                found = true;
                foundCount++;
                // Keeps the file name of the last matching cell for the notification.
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
            // popAssigned is set only on success and is not cleared here when nothing matched.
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
        ObservableList<VDJ_Sample> samples = FXCollections.observableArrayList();
        // One VDJ_Sample per distinct metadata file name, case ignored, created at the file's
        // first cell with a count of 1 or 0 by ownership and raised by one for each further owned
        // cell; its total comes from that first cell. A file with 5 cells, 3 owned, shows 3 owned
        // rows.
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
                samples.add(new VDJ_Sample(owningCSVFile, owned ? 1 : 0, totalRows));
            }
        }
        );
        // setAll replaces the rows, and the cell factory is set again on every rebuild.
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
        refreshMenuItem.setOnAction(event -> rebuildPopulationsCheckList(event));
        tableContextMenu.getItems().addAll(refreshMenuItem);
        // setContextMenu replaces any menu set by an earlier call, so the list has one menu.
        samplesListView.setContextMenu(tableContextMenu);
    }

    /**
     * Replaces the settings color map with one entry per checked population, keyed by sample,
     * parent and name, with the row's color picker as value; bar and pie coloring read this map.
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
        // The listener refreshes the view being switched to.
        tabPane.getSelectionModel().selectedIndexProperty().addListener(
                new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov,
                    Number oldValue, Number newValue) {
                if (!oldValue.equals(newValue)) {
                    Number clonotypesTabIndex = 1;
                    // Tab 1 is Clonotypes, so leaving tab 1 means Metadata is now shown: a change
                    // from 1 to 0 gives true and from 0 to 1 gives false.
                    repertoireShowingMetadataTableView = oldValue.equals(clonotypesTabIndex);
                    syso("Metadata tab selected " + repertoireShowingMetadataTableView);
                    // The newly shown view is rebuilt: the metadata table rows or a fresh
                    // clonotype list.
                    checkAndUpdateRepertoire();
                }

            }
        });
        // Observe and change size accordingly
        repertoireClonotypeTablePane.widthProperty().addListener((observable, oldValue, newValue) ->
                resizeRepertoireTabs(tabPane, observable, oldValue, newValue));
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
        // The header row above the clonotype list: the chain button is 55 wide, the sequence
        // button 200, the others at least 100, all 50 high.
        HBox headerBox = new HBox(chain, sequence, variable, diversity, joining, constant, totalRows);
        addRowAttributes(headerBox);
        VBox repertoireListViewBox = new VBox(headerBox, repertoireListView);
        repertoireListView.setPrefSize(600, repertoireClonotypeTablePane.getHeight());
        metaDataTab.setContent(repertoireTableView);
        // On every width change a listener is added to the table header that sets reordering back
        // to false at once, so columns cannot be dragged; each resize adds one more such listener
        // when the header is found.
        repertoireTableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> source, Number oldWidth, Number newWidth) {
                if (repertoireTableView != null) {
                    TableHeaderRow header = (TableHeaderRow) repertoireTableView.lookup("TableHeaderRow");
                    if (header != null) {
                        header.reorderingProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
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
        // getClonotypes is computed again here. With no clonotype, the Clonotypes tab and the
        // Summary button are disabled with tooltips that say why.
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
        repertoireListViewInitialized = true;
        repertoireTableViewInitialized = true;
        // The Metadata tab is the one selected at first, so the flag starts true.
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
        // Only clonotypes with both chains assigned and at least one row pass extractClonotypes.
        ObservableList<VDJ_Clonotype> rawData = extractClonotypes(map);
        // Sorted by ComparatorVDJClonotypeTotalRows; the order matters because
        // repertoire_CreateTopClonotypes takes clonotypes from the front of this list.
        Collections.sort(rawData, new ComparatorVDJClonotypeTotalRows());
        if (rawData.size() < 1) {
            DialogLauncher.showNotificationTrayWarning("No clonotypes could be mapped.");
        }
        repertoireListView.setCellFactory(new Callback<ListView<VDJ_Clonotype>, ListCell<VDJ_Clonotype>>() {
            @Override
            public ListCell<VDJ_Clonotype> call(ListView<VDJ_Clonotype> listView) {
                return new VDJ_Clonotype_ListCell(controller);
            }
        });
        // All items pass at first; the search field listener replaces the predicate when the text
        // changes.
        FilteredList<VDJ_Clonotype> filteredList = new FilteredList(rawData, data -> true);
        repertoireListView.setItems(filteredList);
        repertoireListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each call adds one more listener to repertoireTableFilter, bound to this call's filtered
        // list.
        repertoireTableFilter.textProperty().addListener((observable, oldValue, newValue) ->
                applyClonotypeFilter(filteredList, observable, oldValue, newValue));
        // A change of the selected index redraws the chart or the summary for the new selection.
        repertoireListView.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) ->
                onClonotypeSelectionChanged(observable, oldValue, newValue));
        ContextMenu tableContextMenu = new ContextMenu();
        MenuItem clearFilterMenuItem = new MenuItem("Reset Selection");
        MenuItem refreshMenuItem = new MenuItem("Update");
        clearFilterMenuItem.setOnAction(event -> clearClonotypeFilter(event));
        tableContextMenu.getItems().addAll(clearFilterMenuItem, refreshMenuItem);
        // This menu sits on the title button; Reset Selection clears the search text, which shows
        // all clonotypes again.
        repertoireGraph_Title.setContextMenu(tableContextMenu);
    }

    /**
     * Apply styling to the repertoire split pane.
     */
    private void applyRepertoireTableStyling() {
        repertoireSplitPane.setStyle(".split-pane > .split-pane-divider {-fx-padding: 0 0.75em 0 0.75em} ");
    }

    /**
     * Builds a new list and puts it where the old one was shown.
     */
    private void updateRepertoireClonotypes() {
        JFXListView<VDJ_Clonotype> shownListView = repertoireListView;
        createClonotypeListView();
        // The Clonotypes tab shows the new list in place of the old one.
        repertoireListView.setPrefSize(shownListView.getPrefWidth(), shownListView.getPrefHeight());
        ((VBox) shownListView.getParent()).getChildren().set(1, repertoireListView);
    }

    /**
     * Loads the owned cells into the table and installs a handler that refreshes the table on any
     * key press.
     */
    private void updateRepertoireMetadata() {
        if (cellListFiltered().size() > 0) {
            FilteredList<VDJ_Cell> filteredList = new FilteredList(cellListFiltered());
            try {
                repertoireTableView.getItems().setAll(filteredList);
                repertoireTableView.setOnKeyPressed((KeyEvent event) -> refreshRepertoireTableOnKey(event));
            } catch (Exception e) {
                syso("Null in loading celllist to tableview");
            }
        } else if (debug) {
            DialogLauncher.showNotificationTrayWarning("Could not get Repertoire table.");
        }
        metadataTableFilter = new JFXTableFilter<>(repertoireTableView);
    }

	/**
	 * Builds repertoireTableView with its columns, multiple selection, column menu and context
	 * menu, then loads the owned cells.
	 */
	private void createRepertoireMetadataTable()
	{
		// This map is keyed by header text and keeps the order the columns are built in, which
		// setAll below takes; a repeated header would replace the earlier column.
		ObservableMap<String, TableColumn<VDJ_Cell, String>>	columns	= FXCollections.observableMap(new LinkedHashMap<>());

		syso("Create Repertoire table.");
		int startColumnWidthLarge = 80;

		repertoireTableView = new TableView<>();

		String columnName = "Population";
		TableColumn<VDJ_Cell, String> owning_population_col = new TableColumn<>(columnName);
		owning_population_col.setPrefWidth(startColumnWidthLarge); 
		owning_population_col.setText(columnName); 
	    // PropertyValueFactory looks up a property or getter by this name, such as
	    // owningPopulationProperty() or getOwningPopulation(); a name with no match leaves the
	    // column's cells empty.
	    owning_population_col.setCellValueFactory(new PropertyValueFactory<>("owningPopulation")); 
	    columns.put(columnName, owning_population_col);

		columnName = "Barcode";
		TableColumn<VDJ_Cell, String> owning_barcode_col = new TableColumn<>(columnName);
		owning_barcode_col.setPrefWidth(startColumnWidthLarge); 
		owning_barcode_col.setText(columnName); 
	    owning_barcode_col.setCellValueFactory(new PropertyValueFactory<>("barcodeID")); 
	    columns.put(columnName, owning_barcode_col);

		columnName = "CDR3";
		TableColumn<VDJ_Cell, String> cdr3_gene_col = new TableColumn<>(columnName);
		cdr3_gene_col.setPrefWidth(startColumnWidthLarge); 
		cdr3_gene_col.setText(columnName); 
	    cdr3_gene_col.setCellValueFactory(new PropertyValueFactory<>("sequenceCDR3")); 
	    columns.put(columnName, cdr3_gene_col);

		columnName = "Chain";
		TableColumn<VDJ_Cell, String> chain_ID_col = new TableColumn<>(columnName);
		chain_ID_col.setPrefWidth(startColumnWidthLarge); 
		chain_ID_col.setText(columnName); 
	    chain_ID_col.setCellValueFactory(new PropertyValueFactory<>("chainID")); 
	    columns.put(columnName, chain_ID_col);

		columnName = "Variable";
		TableColumn<VDJ_Cell, String> variable_gene_col = new TableColumn<>(columnName);
		variable_gene_col.setPrefWidth(startColumnWidthLarge); 
		variable_gene_col.setText(columnName); 
	    variable_gene_col.setCellValueFactory(new PropertyValueFactory<>("variableGene")); 
	    columns.put(columnName, variable_gene_col);

		columnName = "Diversity";
		TableColumn<VDJ_Cell, String> diversity_gene_col = new TableColumn<>(columnName);
		diversity_gene_col.setPrefWidth(startColumnWidthLarge); 
		diversity_gene_col.setText(columnName); 
	    diversity_gene_col.setCellValueFactory(new PropertyValueFactory<>("diversityGene")); 
	    columns.put(columnName, diversity_gene_col);

		columnName = "Joining";
		TableColumn<VDJ_Cell, String> joining_gene_col = new TableColumn<>(columnName);
		joining_gene_col.setPrefWidth(startColumnWidthLarge); 
		joining_gene_col.setText(columnName); 
	    joining_gene_col.setCellValueFactory(new PropertyValueFactory<>("joiningGene")); 
	    columns.put(columnName, joining_gene_col);

		// Built but not added to the table
		columnName = "Contig ID";
		TableColumn<VDJ_Cell, String> owning_contig_id_col = new TableColumn<>(columnName);
		owning_contig_id_col.setPrefWidth(startColumnWidthLarge); 
		owning_contig_id_col.setText(columnName); 
	    // An empty property name matches no getter, so this column would show no values.
	    owning_contig_id_col.setCellValueFactory(new PropertyValueFactory<>("")); 

		columnName = "Productive";
		TableColumn<VDJ_Cell, String> owning_productive_col = new TableColumn<>(columnName);
		owning_productive_col.setPrefWidth(startColumnWidthLarge); 
		owning_productive_col.setText(columnName); 
	    // For isProductive the lookup tries isProductiveProperty(), getIsProductive() and
	    // isIsProductive().
	    owning_productive_col.setCellValueFactory(new PropertyValueFactory<>("isProductive")); 
	    columns.put(columnName, owning_productive_col);
 
		columnName = "Full Length";
		TableColumn<VDJ_Cell, String> owning_full_length_col = new TableColumn<>(columnName);
		owning_full_length_col.setPrefWidth(startColumnWidthLarge); 
		owning_full_length_col.setText(columnName); 
	    owning_full_length_col.setCellValueFactory(new PropertyValueFactory<>("isFullLength")); 
	    columns.put(columnName, owning_full_length_col);

        // Columns appear in the order they were put in the map: Population, Barcode, CDR3, Chain,
        // Variable, Diversity, Joining, Productive, Full Length.
        repertoireTableView.getColumns().setAll(columns.values());
        
        repertoireTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        repertoireTableView.setEditable(false);
        
        repertoireTableView.setTableMenuButtonVisible(true);
        
        repertoireTableInitialized = true;
        
        // Width changes of the table box resize the title, filter field and types list to the
        // chart pane's width.
        repertoireClonotypeTableVBox.widthProperty().addListener((obs, oldVal, newVal) ->
        	resizeRepertoireControls(obs, oldVal, newVal));   
        
        ContextMenu	tableContextMenu = new ContextMenu();
		MenuItem	createPopMenuItem = new MenuItem("Auto-create populations from selection");
		MenuItem	createPopDialogMenuItem = new MenuItem("Create Populations dialog from selection");
		MenuItem	refreshMenuItem = new MenuItem("Refresh");
		MenuItem	clearFilterMenuItem = new MenuItem("Clear Filter");
        
        FontAwesomeIconView refreshIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
		refreshMenuItem.setGraphic(refreshIcon);
		refreshMenuItem.setOnAction(event -> refreshRepertoireTable(event));

        FontAwesomeIconView clearIcon = new FontAwesomeIconView(FontAwesomeIcon.CROSSHAIRS);
		clearFilterMenuItem.setGraphic(clearIcon);
		clearFilterMenuItem.setOnAction(event -> clearRepertoireTableFilter(event));

        FontAwesomeIconView createIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
		createPopMenuItem.setGraphic(createIcon);
		createPopMenuItem.setOnAction(event -> addPopulationsToRepertoire(event));

        FontAwesomeIconView plusCreateIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS_SQUARE);
		createPopDialogMenuItem.setGraphic(plusCreateIcon);
		createPopDialogMenuItem.setOnAction(event -> addPopulationsWithExport(event));

		tableContextMenu.getItems().addAll(createPopMenuItem, createPopDialogMenuItem, refreshMenuItem, clearFilterMenuItem);
		repertoireTableView.setContextMenu(tableContextMenu);

	    // The rows are loaded last, after the columns and menu exist.
	    updateRepertoireMetadata();
	}
	 
	/**
	 * Assigns a cell's chain and genes to the A side of the clonotype
	 * @param clonotype
	 * @param cell
	 * @return false if neither the variable gene nor the chain is assigned, true otherwise
	 */
	private boolean addClonotypeHeavyChain(VDJ_Clonotype clonotype, VDJ_Cell cell)
	{ 
		// Reads every field first; the cell's values are copied onto side A of the clonotype only
		// if the check below passes.
		String variable = cell.variableGene(); 
    	String diversity = cell.diversityGene();
    	String joining = cell.joiningGene();
    	String constant = cell.constantGene();
    	String cellID = cell.barcodeID();
    	String population = cell.owningPopulation();
    	String sample = cell.owningSample();
    	String chain = cell.getChainID();
    	String parent = cell.owningParent();  

		// A cell is rejected only when both its variable gene and its chain are unassigned; either
		// one alone is enough to add it.
		if(VDJ_Utilities.isVDJ_NOT_ASSIGNED(variable) 
				&& VDJ_Utilities.isVDJ_NOT_ASSIGNED(chain)) 
			return false;

		clonotype.setHeavyChain(chain); 
		clonotype.addCellID(cellID, sample, parent, population);  
		clonotype.setVariableA(variable); 
		clonotype.setDiversityA(diversity); 
		clonotype.setJoiningA(joining); 
		clonotype.setConstantA(constant); 

		// Each accepted cell adds one to the side A count and one to the total, which
		// ComparatorVDJClonotypeTotalRows and extractClonotypes read.
		clonotype.addTotalRowA(); 
		clonotype.addTotalRow(); 
		return true;
	}

	/**
	 * Assigns a cell's chain and genes to the B side of the clonotype
	 * @param clonotype
	 * @param cell
	 * @return false if neither the variable gene nor the chain is assigned, true otherwise
	 */
	private boolean addClonotypeLightChain(VDJ_Clonotype clonotype, VDJ_Cell cell)
	{
		String variable = cell.variableGene();
    	String joining = cell.joiningGene();
    	String diversity = cell.diversityGene();
    	String constant = cell.constantGene();
    	String cellID = cell.barcodeID();
    	String population = cell.owningPopulation();
    	String sample = cell.owningSample();
    	String chain = cell.getChainID();
    	String parent = cell.owningParent(); 

		// Same rule as the A side; accepted cells raise the side B count and the total.
		if(VDJ_Utilities.isVDJ_NOT_ASSIGNED(variable) 
				&& VDJ_Utilities.isVDJ_NOT_ASSIGNED(chain)) 
			return false;

		clonotype.setLightChain(chain);

		clonotype.addCellID(cellID, sample, parent, population); 

		clonotype.setVariableB(variable); 
		clonotype.setJoiningB(joining); 
		clonotype.setDiversityB(diversity); 
		clonotype.setConstantB(constant); 

		clonotype.addTotalRowB();
		clonotype.addTotalRow();
		return true;
	}

	/**
	 * Groups the filtered cells into clonotypes keyed by their paired CDR3
	 * sequences and keeps those that have at least one assigned chain.
	 */
	private Map<String, VDJ_Clonotype> getClonotypes() {
		Map<String, VDJ_Clonotype> chainMap = new HashMap<>();
		// cellListFiltered() runs once here, so only owned cells are grouped.
		for (VDJ_Cell cell : cellListFiltered())
		{
			String chain = cell.chainID();
			boolean isHeavy = VDJ_Utilities.isHeavyChain(chain);  
	 		boolean isLight = VDJ_Utilities.isLightChain(chain);

	 		String sequence = cell.sequenceCDR3();
			String resoluteSequence = cell.resoluteSequence();
			
			// A cell needs both its own CDR3 and a partner sequence set by the decoder's partner
			// pass; cells missing either are skipped.
			if (VDJ_Utilities.isVDJ_NOT_ASSIGNED(sequence) 
					|| VDJ_Utilities.isVDJ_10X_NONE(sequence) 
					|| VDJ_Utilities.isVDJ_NOT_ASSIGNED(resoluteSequence) 
					|| VDJ_Utilities.isVDJ_10X_NONE(resoluteSequence)
					) {
				syso("Cell not assigned to TRA or TRB");
				continue;
			}

			String sequenceID;
			// The key always puts the heavy sequence first: a heavy cell with CDR3 X and partner Y
			// gives "X # Y", and a light cell with CDR3 Y and partner X gives the same key, so
			// both chains of a pair land in one clonotype.
			if(isHeavy) {
				sequenceID = sequence + " # " + resoluteSequence;
			}else if(isLight) { 
				sequenceID = resoluteSequence + " # " + sequence;
			}else {
				syso("Cell is not TRA or TRB");
				continue;
			} 

			VDJ_Clonotype clonotype = null;  
			// A new key starts a clonotype with sequences in the same heavy-first order; if the
			// cell is rejected, continue skips the put, so no empty clonotype is stored.
			if (!chainMap.containsKey(sequenceID))
			{ 
				clonotype = new VDJ_Clonotype(); 
				
				if(isHeavy) { 

					clonotype.setSequences(sequence, resoluteSequence);
					boolean success = addClonotypeHeavyChain(clonotype, cell);
					if (!success) continue;

				} else if(isLight) {

					clonotype.setSequences(resoluteSequence, sequence);
					boolean success = addClonotypeLightChain(clonotype, cell);
					if (!success) continue;
				}
				 
			} else if (chainMap.containsKey(sequenceID)) {
				
				clonotype = chainMap.get(sequenceID);
				
				// An existing clonotype that is already assigned just gains the cell on its side;
				// one not yet assigned first gets its sequences set again from this cell.
				if (clonotype.assigned()) {
					
					if(isHeavy) {
						boolean success = addClonotypeHeavyChain(clonotype, cell);
						if (!success) continue;
						
					} else if (isLight) {
						boolean success = addClonotypeLightChain(clonotype, cell);
						if (!success) continue;
					}
			
				} else if (!clonotype.assigned()) {
					
					if(isHeavy) {

						clonotype.setSequences(sequence, resoluteSequence);
						boolean success = addClonotypeHeavyChain(clonotype, cell);
						if (!success) continue;

					} else if(isLight) {

						clonotype.setSequences(resoluteSequence, sequence);
						syso("New Chain : " + clonotype.getSequenceA() + " # " + clonotype.getSequenceB());
						boolean success = addClonotypeLightChain(clonotype, cell);
						if (!success) continue;
					}
					
				} else { 
					
					String chainSequenceA = clonotype.getSequenceA();
					String chainSequenceB = clonotype.getSequenceB();
							
					if (isHeavy) {
						if (!chainSequenceA.equalsIgnoreCase(sequence)
								&& !chainSequenceB.equalsIgnoreCase(resoluteSequence)) {
							clonotype = new VDJ_Clonotype(); 

							if(isHeavy) { 

								clonotype.setSequences(sequence, resoluteSequence);
								boolean success = addClonotypeHeavyChain(clonotype, cell);
								if (!success) continue;

							} else if(isLight) {

								clonotype.setSequences(resoluteSequence, sequence);
								boolean success = addClonotypeLightChain(clonotype, cell);
								if (!success) continue;
							}
							syso("New Chain combo: " + clonotype.getSequenceA() + " # " + clonotype.getSequenceB());
						}
					}
					
					syso("Finished: " + clonotype.getSequenceA() + " # " + clonotype.getSequenceB());
				}
			}
			
			if (clonotype != null)
				chainMap.put(sequenceID, clonotype);
		}
		// Clonotypes with neither chain assigned are dropped from the result.
		Map<String, VDJ_Clonotype> realChainMap = new HashMap<>(); 
		for (Map.Entry<String, VDJ_Clonotype> entry : chainMap.entrySet()) {
		    String key = entry.getKey();
		    VDJ_Clonotype value = entry.getValue();
		    if(VDJ_Utilities.isVDJ_NOT_ASSIGNED(value.lightChain()) && VDJ_Utilities.isVDJ_NOT_ASSIGNED(value.heavyChain()))
		    	continue;
		    realChainMap.put(key, value);
		}  
		syso("Chain map: " + realChainMap.size());
		return realChainMap;
	}

	/**
	 * Stricter than getClonotypes: a clonotype is listed only with at least one row and both
	 * chains assigned, so single-chain clonotypes never reach the list.
	 */
	private ObservableList<VDJ_Clonotype> extractClonotypes(Map<String, VDJ_Clonotype> map) {
         
        ObservableList<VDJ_Clonotype> data = FXCollections.observableArrayList();
        map.values().forEach(clonotype ->
        {      
        	if (
        			(clonotype.totalRowsAll() > 0)  
        			&& !VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype.heavyChain()) 
        			&& !VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype.lightChain())
        			) {
        		data.add(clonotype);
        	}
        }); 
        return data;
    }

	/**
	 * The item texts must match the case labels of the chart builders. Index 0 is selected before
	 * this call's listener is added, so on the first call no chart is drawn; each call adds one
	 * more listener.
	 */
	private void createRepertoireGraphTypesList()
	{
		syso("Initialized repertoire graph types list."); 
		List<String> graphTypes = new ArrayList<>();
		graphTypes.add("Repertoire Summary");
		graphTypes.add("Variable Gene Usage");
		graphTypes.add("Diversity Gene Usage");
		graphTypes.add("Joining Gene Usage");
		graphTypes.add("Constant Gene Usage");
		graphTypes.add("Clonotypes Diversity");
		graphTypes.add("Complementary Determining Region 3 Sequence"); 
		
		graphTypesList.getItems().setAll(graphTypes);
		graphTypesList.getSelectionModel().select(0); 
		updateChartTitle(graphTypes.get(0));

		graphTypesList.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal)
				-> onGraphTypeSelected(obs, oldVal, newVal));
		
		repertoireListInitialized = true;
	}
	
	/**
	 * Draws a stacked bar chart; with metadata each table cell counts once, otherwise counts come
	 * from the clonotype list's cell IDs per population.
	 */
	private void createRepertoireBarChart(String chartType, boolean metadata) {

		updateChartTitle(chartType);
		toggleChartPane(true);

		final CategoryAxis xAxis = new CategoryAxis();
		xAxis.setTickLabelRotation(45);
		final NumberAxis yAxis = new NumberAxis();
 
		final StackedBarChart<String, Number> barChart = new StackedBarChart<>(xAxis, yAxis);
		
		HashMap<String, HashMap<String, Integer>> datasetRoot;
		// Both builders return a map from population key to a map from category to count.
		if(metadata)
			datasetRoot = getMetadataCellData(chartType, true);
		else 
			datasetRoot = getClonotypeList(chartType, true);
		
		if(datasetRoot != null) {

			List<XYChart.Series> chartSeries = new ArrayList<>();
			// counter runs across all series and caps the total: points are added while it is 750
			// or less, so at most 751 appear; after the cap every later series stops at its first
			// valid category and is added empty.
			int counter = 0;
			for (String population : datasetRoot.keySet()) {
				
				XYChart.Series series = new XYChart.Series();

				HashMap<String, Integer> dataset = datasetRoot.get(population);
				
				// The series is named after the part after the last " # ", so two keys with the
				// same population part become two series with the same name.
				String interim = parseClonotypePopulation(population);
				if((dataset != null) && !dataset.isEmpty()) {
					for (String string : dataset.keySet()) {  
						series.setName(interim);
						// Unassigned values, the none marker and empty strings are not drawn.
						if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(string) 
								&& !VDJ_Utilities.isVDJ_10X_NONE(string) 
								&& !string.isEmpty()
								) {
							int count = dataset.get(string); 
							
							if(counter > 750) 
								break;
	
							XYChart.Data<String, Number> data = new XYChart.Data<String, Number>(string, count);
	
							series.getData().add(data);
							
							counter++;
						}
					} 
				}     
				
				// A series is added even when its dataset is empty.
				chartSeries.add(series);
			} 
			
			for (XYChart.Series series : chartSeries) {
				syso(series.getName() + " " + series.getData().size()); 
				barChart.getData().add(series); 
			} 
			addBarChartStyling(barChart);
			addBarChartDataStyling(barChart);
			installDynamicSizingChart(barChart);
			installHoverColorPalette(barChart);
			installGraphContextMenu(barChart);
			// The pane and the chart both get a minimum height of 500.
			repertoireChart_Pane.setMinHeight(500);
			barChart.setMinHeight(500);
			repertoireChart_Pane.getChildren().setAll(barChart);
			// The palette is rebuilt with toggle false, so the divider is not moved.
			showGraphEditDecorations(false);
			repertoireBarChartInitialized = true;
		}
		 
	}
	
	private void addBarChartStyling(final StackedBarChart<String, Number> barChart) {
		// Animation is off and the category gap is 0, so bars of neighbouring categories touch.
		barChart.setAnimated(false);
		barChart.setCategoryGap(0);
		barChart.setLegendVisible(false);
		barChart.setPrefSize(repertoireChart_Pane.getWidth(), repertoireChart_Pane.getHeight());
		barChart.setStyle("-fx-background-color: white;");
		// Only the child at index 1 is removed here; the caller's setAll then replaces all
		// children with the chart.
		if(repertoireChart_Pane.getChildren().size()>1)
			repertoireChart_Pane.getChildren().remove(1);
		repertoireGraphVBox.setFillWidth(true);
	}

	private void addBarChartDataStyling(final StackedBarChart<String, Number> barChart) { 
		
		// Series names hold only the population part, so parent and pop below both equal that name
		// and matchParentAndName is asked with the same text twice.
		ObservableMap<VDJ_Population, JFXColorPickerSquare> popColorMap = settings.getPopColorMap();

		syso("Barchart series: " + barChart.getData().size());
		for (XYChart.Series<String, Number> s : barChart.getData()) {

			String popName = s.getName();
			String parent = parseClonotypeSample(popName);
			String pop = parseClonotypePopulation(popName);
			String popColor = "-fx-background-color: lightseagreen;";
		    // Every color entry is checked and the last match sets the color; with no match the
		    // bars stay light sea green.
		    for (VDJ_Population population : popColorMap.keySet()) {
		    	syso("C: " + population.parent() +  " T: " + population.name());
		    	syso("P: " + parent + " N: " + pop);
				if(population.matchParentAndName(parent, pop)) {
					Color color = popColorMap.get(population).getValue();

					// The CSS color is the Color's hashCode printed as eight hexadecimal digits.
					String hexColor = String.format("#%08x", color.hashCode());

					popColor = "-fx-background-color: " + hexColor + ";";
					syso(popColor);
				}
			}

		    for (XYChart.Data<String, Number> d : s.getData() ) {

	    		d.getNode().setStyle(popColor);

	            // The tooltip joins series name, category and count with JFX_Utilities.doubleColon
	            // and is also kept under TOOLTIP in the node's properties.
	            Tooltip tooltip = new Tooltip(JFX_Utilities.doubleColon(popName + " # " + d.getXValue(), d.getYValue()));
	            d.getNode().getProperties().put(TOOLTIP, tooltip);
	            Tooltip.install(d.getNode(), tooltip);

		    	// Clicking a bar filters the metadata table to the bar's category.
		    	d.getNode().setOnMouseClicked((MouseEvent e) -> filterMetadataByBarValue(d, e));
			}
		}
 
	}

	/**
	 * Maps the selected chart to a metadata column header: both CDR3 charts map to CDR3, and
	 * Repertoire Summary, Clonotypes Diversity or no selection give Skip, which matches no column.
	 */
	private String getMetadataColumnName(){
		String chartType = graphTypesList.getSelectionModel().getSelectedItem();
		if(chartType == null){
			DialogLauncher.showNotificationTrayError("Coud not get chart type");
			return "Skip";
		}
		switch (chartType) {
		case "Variable Gene Usage":
			return "Variable";
		case "Diversity Gene Usage":
			return "Diversity";
		case "Joining Gene Usage":
			return "Joining";

		case "Constant Gene Usage":
			return "Constant";

		case "Complementary Determining Region 3 Length":
			return "CDR3";
		case "Complementary Determining Region 3 Sequence":
			return "CDR3";
		default:
			return "Skip";
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setMetadataTableColumnFilter(String filterValue){
		// Finds the column whose header equals the mapped name, ignoring case, and changes only
		// that column's filter; nothing happens before the table filter exists.
		String currentGraphType = getMetadataColumnName();
		syso("Setting column filter");
		if(metadataTableFilter!=null){
			ObservableList<ColumnFilter> filters = metadataTableFilter.getColumnFilters();
			for ( ColumnFilter columnFilter : filters) {
				String columnName = columnFilter.getTableColumn().getText();
				String columnID = columnFilter.getTableColumn().getId();
				syso("Col: "+columnName + " ID: "+ columnID );
				if(columnName.equalsIgnoreCase(currentGraphType)){
					FilterPanel panel = columnFilter.getFilterPanel();
					// If every value is still selected, all are cleared first, so the first click
					// shows only that value and later clicks add values: clicking V1 and then V2
					// leaves V1 and V2 selected.
					if(!columnFilter.hasUnselections()){
						panel.unSelectAllValues();
					}

					panel.selectValue(filterValue);
					// The filter is applied at once and the panel's menu opened; the method
					// returns after the first matching column.
					panel.fireApplyButton();
					panel.showContextMenu();
					DialogLauncher.showNotificationTrayInfo("Toggled filter: "+filterValue);
					return;
				}
			}
		}
	}

	private void installDynamicSizingChart(StackedBarChart<String, Number> barChart){
		// Each new chart adds its own width listener to the pane, and listeners of earlier charts
		// stay attached.
		repertoireChart_Pane.widthProperty().addListener((observable, oldValue, newValue) 
				-> resizeBarChartToPane(barChart,observable,oldValue,newValue)); 
	}

	private void installGraphContextMenu(XYChart<String,Number> chart){
		final ContextMenu tableContextMenu = new ContextMenu();					// installs a right click menu option
		tableContextMenu.setAutoHide(true);

		MenuItem editChart = new MenuItem("Toggle Edit Chart");
		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");

		FontAwesomeIconView editChartIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
		editChart.setGraphic(editChartIcon);
		// Toggle Edit Chart opens or closes the color palette; the other items only consume their
		// event.
		editChart.setOnAction(event -> showGraphEditDecorationsFromInstalledMenu(event));

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction(event -> consumeSaveChartFileEvent(event));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction(event -> consumeSaveChartLayoutEvent(event));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction(event -> consumeExportChartDataEvent(event));

		tableContextMenu.getItems().setAll(editChart,saveChartFile,saveChartLayout,exportChartData);

		// A click while the menu shows hides it; otherwise any button but the primary one opens
		// the menu at the click's screen position, anchored to repertoireChart_Pane.
		chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if(tableContextMenu.isShowing()){tableContextMenu.hide();return;} 	// turns off any currently visible menus
				else if (!MouseButton.PRIMARY.equals(event.getButton()))
					tableContextMenu.show(repertoireChart_Pane, event.getScreenX() , event.getScreenY());
			}
		});
	}

	private void showGraphEditDecorations(boolean toggle){
		// One row per population in the settings color map, each holding that population's picker
		// and name.
		VBox paletteVBox = new VBox();
		ObservableMap<VDJ_Population, JFXColorPickerSquare> colorMap = settings.getPopColorMap();
		Iterator<Map.Entry<VDJ_Population, JFXColorPickerSquare>> it = colorMap.entrySet().iterator();

		while(it.hasNext()){
			Map.Entry<VDJ_Population, JFXColorPickerSquare> entry =  it.next();
			VDJ_Population population = entry.getKey();
			JFXColorPickerSquare popColor = entry.getValue();

			// Picking a color redraws the bar chart for the selected type and current tab, which
			// reads the new color through the map.
			popColor.setOnAction(new EventHandler<Event>() {	
				@Override
				public void handle(Event event) {
					String chartType = graphTypesList.getSelectionModel().getSelectedItem();
					createRepertoireBarChart(chartType, repertoireShowingMetadataTableView);
				}
			});

			HBox popColorBox = new HBox();
			Text colorText = new Text(population.getName().get());

			popColorBox.setPadding(new Insets(5));
			popColorBox.setSpacing(25);
			// A node has one parent, so putting the picker into this row takes it out of wherever
			// it was shown before.
			popColorBox.getChildren().setAll(popColor,colorText);

			popColor.toBack();
			paletteVBox.getChildren().addAll(popColorBox);
		}

		ScrollPane colorPalettePane = new ScrollPane(paletteVBox);
		colorPalettePane.setStyle("-fx-background-color: white;");
		paletteVBox.setStyle("-fx-background-color: white;");
		colorPalettePane.setVisible(true);

		// With toggle, a divider below 1 is moved to 1, hiding the palette, and a divider at 1
		// opens it to 0.91; without toggle the divider stays where it is.
		if(toggle){
			double[] pos = repertoireGraphSplitPane.getDividerPositions();
			if(pos[0] < 1.0)
				repertoireGraphSplitPane.setDividerPositions(1,0);
			else
				repertoireGraphSplitPane.setDividerPositions(0.91f,0.09f);
		}

		repertoireChart_Pane_Right.getChildren().setAll(colorPalettePane);
	}

	private void installHoverColorPalette(XYChart<String,Number> chart){
	}

	private void updateChartTitle(String text){
		repertoireGraph_Title.setText(text);
	}

	private String getChartTitle(){
		return repertoireGraph_Title.getText();
	}

	public String getRepertoireFilter(){
		return repertoireTableFilter.getText();
	}

	public void setRepertoireFilter(String filter){
		repertoireTableFilter.setText(filter);
	}

	public void clearRepertoireFilter(){
		repertoireTableFilter.clear();
	}

	/**
	 * An empty selection stands for all items in the list; if the list is empty too, null is
	 * returned after a notification.
	 */
	private ObservableList<VDJ_Clonotype> checkClonotypeSelection(ObservableList<VDJ_Clonotype> selection){
		if(selection.isEmpty()){
			selection = repertoireListView.getItems();
			if(selection.isEmpty()){
				DialogLauncher.showNotificationTrayInfo("Could not fetch clonotypes");
				return null;
			}
			DialogLauncher.showNotificationTrayInfo("No clonotypes selected, get all.");
			return selection;
		}
		return selection;
	}

	/**
	 * true always shows the chart and hides the summary; false shows the summary only when the
	 * chart is visible, otherwise nothing changes.
	 */
	private void toggleChartPane(boolean showChart){
		if(repertoireChart_Pane.isVisible() && !showChart){
			repertoireSummary.setVisible(true);
			repertoireChart_Pane.setVisible(false);
			repertoireSummary.toFront();
		}else if(showChart){
			repertoireChart_Pane.setVisible(true);
			repertoireSummary.setVisible(false);
			repertoireSummary.toFront();
		}
	}

	private void updateRepertoireSummaryMetadata(){
		syso("Repertoire pane children: "+repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		// Uses the selected rows, or all rows when none is selected, and counts distinct values of
		// each kind.
		ObservableList<VDJ_Cell> selected = repertoireTableView.getSelectionModel().getSelectedItems();
		selected = checkCellsSelection(selected);
		if(selected != null){
			List<String> clonotypeList = new ArrayList<String>();
			List<String> variableList = new ArrayList<String>();
			List<String> diversityList = new ArrayList<String>();
			List<String> joiningList = new ArrayList<String>();
			List<String> constantList = new ArrayList<String>();
			int cells = 0;

			for (VDJ_Cell treeItem : selected) {
				String clonotype = treeItem.identifierCDR3();
				String variableA = treeItem.variableGene();
				// Both variable values read the same gene, so a cell adds at most one variable
				// entry.
				String variableB = treeItem.variableGene();
				String diversity = treeItem.diversityGene();
				String joiningA = treeItem.joiningGene();
				String constantA = treeItem.constantGene();
				// Every selected cell counts, including those whose values are all unassigned.
				cells++;
				// A value is counted once and unassigned values not at all: cells with V1, V1 and
				// V2 give a variable count of 2.
				if(!clonotypeList.contains(clonotype))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype)) clonotypeList.add(clonotype);
				if(!variableList.contains(variableA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableA)) variableList.add(variableA);
				if(!variableList.contains(variableB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableB)) variableList.add(variableB);
				if(!diversityList.contains(diversity))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(diversity)) diversityList.add(diversity);
				if(!joiningList.contains(joiningA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningA)) joiningList.add(joiningA);
				if(!constantList.contains(constantA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantA)) constantList.add(constantA);
			}

			usage_clonotype.setText(clonotypeList.size()+"");
			usage_variable.setText(variableList.size()+"");
			usage_diversity.setText(diversityList.size()+"");
			usage_joining.setText(joiningList.size()+"");
			usage_constant.setText(constantList.size()+"");
			usage_cells.setText(cells+"");

			updateChartTitle("Repertoire Summary");
		}
	}

	private void updateRepertoireSummaryClonotype(){
		syso("Repertoire pane children: "+repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		// Same counting for clonotypes, but cells is the sum of each clonotype's total rows and
		// the genes of both chains are counted.
		ObservableList<VDJ_Clonotype> selected = repertoireListView.getSelectionModel().getSelectedItems();
		selected = checkClonotypeSelection(selected);
		if(selected != null){
			List<String> clonotypeList = new ArrayList<String>();
			List<String> variableList = new ArrayList<String>();
			List<String> diversityList = new ArrayList<String>();
			List<String> joiningList = new ArrayList<String>();
			List<String> constantList = new ArrayList<String>();
			int cells = 0;
			for (VDJ_Clonotype treeItem : selected) {
				// Only sequence A counts toward distinct clonotypes, and only diversity B toward
				// diversity genes.
				String clonotype = treeItem.getSequenceA();
				String variableA = treeItem.variableA();
				String variableB = treeItem.variableB();
				String diversity = treeItem.diversityB();
				String joiningA = treeItem.joiningA();
				String joiningB = treeItem.joiningB();
				String constantA = treeItem.constantA();
				String constantB = treeItem.constantB();
				cells += treeItem.totalRowsAll();
				if(!clonotypeList.contains(clonotype))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype)) clonotypeList.add(clonotype);
				if(!variableList.contains(variableA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableA)) variableList.add(variableA);
				if(!variableList.contains(variableB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableB)) variableList.add(variableB);
				if(!diversityList.contains(diversity))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(diversity)) diversityList.add(diversity);
				if(!joiningList.contains(joiningA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningA)) joiningList.add(joiningA);
				if(!joiningList.contains(joiningB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningB)) joiningList.add(joiningB);
				if(!constantList.contains(constantA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantA)) constantList.add(constantA);
				if(!constantList.contains(constantB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantB)) constantList.add(constantB);
			}
			usage_clonotype.setText(clonotypeList.size()+"");
			usage_variable.setText(variableList.size()+"");
			usage_diversity.setText(diversityList.size()+"");
			usage_joining.setText(joiningList.size()+"");
			usage_constant.setText(constantList.size()+"");
			usage_cells.setText(cells+"");
			updateChartTitle("Repertoire Summary");
		}
	}

	/*
	 *  Counts the chosen attribute of both chains per population over all listed clonotypes,
	 *  so that stacked bar charts can show every population.
	 */
	private HashMap<String, HashMap<String, Integer>> getClonotypeList(String selection, boolean sort){
		// Uses all items currently in the list, after the search filter but without regard to the
		// selection; sort is not used.
		syso("Getting attributes from clonotypes");
		HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
		String attributeA = "";
		String attributeB = "";
		ObservableList<VDJ_Clonotype> selected = repertoireListView.getItems();
		if(selected != null){
			syso("Selected size: "+selected.size());
			boolean chainA = true;
			boolean chainB = true;

			for ( VDJ_Clonotype clonotype : selected) {

				boolean cdr3Length = false;

				// For the sequence charts, A and B get suffixes so the same sequence on both
				// chains stays two categories: CASS becomes CASSA and CASSB.
				switch (selection) {
				case "Variable Gene Usage":
					attributeA = clonotype.variableA();
					attributeB = clonotype.variableB();
					break;
				case "Diversity Gene Usage":
					attributeA = clonotype.diversityA();
					attributeB = clonotype.diversityB();
					break;
				case "Joining Gene Usage":
					attributeA = clonotype.joiningA();
					attributeB = clonotype.joiningB();
					break;
				case "Constant Gene Usage":
					attributeA = clonotype.constantA();
					attributeB = clonotype.constantB();
					break;
				case "Clonotypes Diversity":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				case "Complementary Determining Region 3 Sequence":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				case "Complementary Determining Region 3 Length":
					attributeA = clonotype.getSequenceA();
					attributeB = clonotype.getSequenceB();
					cdr3Length = true;
					break;
				default:
					break;
				}

				HashMap<String, List<String>> populations = clonotype.getCellIDMap();
				syso("PopMap : "+populations.size());
				// Each population the clonotype has cells in adds that cell count to both chains'
				// categories: a clonotype with 3 cells in P, V1 on A and V2 on B, adds P:{V1:3,
				// V2:3}. When A and B are the same category it is counted twice, giving 6.
				for (Map.Entry<String, List<String>> entry : populations.entrySet()) {
					String pop = entry.getKey();
					Integer cellCount = entry.getValue().size();
					syso("Pop: "+pop+" - cellCount: "+cellCount);
					if(datasetRoot.containsKey(pop)){
						HashMap<String, Integer> innerData = datasetRoot.get(pop);
						if(chainA){
							if(innerData.containsKey(attributeA)){
								innerData.put(attributeA, innerData.get(attributeA)+cellCount);
							}
							else{
								// For CDR3 length the value is the sequence length, set when the
								// category first appears and not added to later.
								if(cdr3Length){
									innerData.put(attributeA, attributeA.length());
								}else{
									innerData.put(attributeA, cellCount);
								}
							}
						}
						if(chainB){
							if(innerData.containsKey(attributeB)){
								innerData.put(attributeB, innerData.get(attributeB)+cellCount);
							}
							else{
								if(cdr3Length){
									innerData.put(attributeB, attributeB.length());
								}else{
									innerData.put(attributeB, cellCount);
								}
							}
						}

					}else{
						HashMap<String, Integer> newMap = new HashMap<>();
						if(chainA){
							if(cdr3Length) newMap.put(attributeA, attributeA.length());
							else		   newMap.put(attributeA, cellCount);
						}
						if(chainB){
							if(cdr3Length) newMap.put(attributeB, attributeB.length());
							else		   newMap.put(attributeB, newMap.getOrDefault(attributeB, 0) + cellCount);
						}
						datasetRoot.put(pop, newMap);
						syso("Put "+pop + " > map: "+ attributeA + " # "+ cellCount);
					}
				}
			}
			syso("Dataset root size: "+datasetRoot.size());
		}
		return datasetRoot;
	}

	private HashMap<String, HashMap<String, Integer>> getMetadataCellData(String selection, boolean sort){
		HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
		String attribute;
		syso(repertoireTableView.getItems().size()+"");
		// Takes all rows of the table; checkRepertoireSelection only swaps an empty list for the
		// table's items, so the selection is not used.
		ObservableList<VDJ_Cell> repertoireTableSelection = repertoireTableView.getItems();

		if(repertoireTableSelection == null){
			return null;
		}

		repertoireTableSelection = checkRepertoireSelection(repertoireTableSelection);

		if(repertoireTableSelection != null){
			for (VDJ_Cell cell : repertoireTableSelection) {
				if(cell==null){

				}else{
					boolean cdr3Length = false;	
					// NA is the category when the chart type matches none of the cases.
					attribute = "NA";
					try{

						switch (selection) {
						case "Variable Gene Usage":
							attribute = cell.variableGene();
							break;
						case "Diversity Gene Usage":
							attribute = cell.diversityGene();
							break;
						case "Joining Gene Usage":
							attribute = cell.joiningGene();
							break;
						case "Constant Gene Usage":
							attribute = cell.constantGene();
							break;
						case "Clonotypes Diversity":
							attribute = cell.rawClonotypeID();
							// The prefix makes a numeric ID read as a category: 12 becomes
							// Clonototype_12.
							attribute = "Clonototype_"+attribute;
							break;
						case "Complementary Determining Region 3 Sequence":
							attribute = cell.sequenceCDR3();
							break;
						case "Complementary Determining Region 3 Length":
							attribute = cell.sequenceCDR3();
							cdr3Length = true;
							break;
						default:
							break;
						}

						String population = cell.owningPopulation();
						String sample = cell.owningSample();
						// Cells are grouped by sample and population joined with doubleColon, and
						// each cell adds 1 to its category, so three cells with V1 in one
						// population give {V1:3}.
						String concatSample = (JFX_Utilities.doubleColon(sample, population));
						if(datasetRoot.containsKey(concatSample)){
							syso("Found: "+concatSample);
							HashMap<String, Integer> interim = datasetRoot.get(concatSample);
							if(interim.containsKey(attribute))
								interim.put(attribute, interim.get(attribute)+1);
							else
								interim.put(attribute,1);
							datasetRoot.put(concatSample, interim);
						}else{
							syso("Added: "+concatSample);
							HashMap<String, Integer> interim = new HashMap<>();
							syso("Set: "+attribute);
							interim.put(attribute,1);
							datasetRoot.put(concatSample, interim);
						}
					}catch(Exception e){syserr("Exception in getting VDJ attribute from cell.");}
				}
			}
		}
		syso("Dataset root: "+datasetRoot.size());
		return datasetRoot;
	}

    private ObservableList<VDJ_Cell> checkRepertoireSelection(ObservableList<VDJ_Cell> selection) {
        // An empty selection falls back to the table's items, and an empty table gives null after
        // an error notice.
        if (selection.isEmpty()) {
            selection = this.repertoireTableView.getItems();
            if (selection.isEmpty()) {
                DialogLauncher.showNotificationTrayError("Repertoire table view is empty");
                return null;
            }
            syso("Selection was empty, set to all items");
            return selection;
        } else {
            syso("Selection checked out, return as is");
            return selection;
        }
    }


    /**
     * Collects, per chain (TRA and TRB), the counts of the chosen attribute
     * (or the CDR3 lengths) from the clonotypes selected in
     * repertoireListView.
     *
     * @param selection Menu item expression to get specific gene data for
     * the map out.
     * @param sort whether to sort the map of not.
     * @return HashMap of elements to graph for particular selection of
     * clonotypes from listview
     */
    private HashMap<String, HashMap<String, Integer>> getClonotypeData(String selection, boolean sort) {
        syso("Getting attributes from clonotypes");
        HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
        HashMap<String, Integer> datasetA = new HashMap<>();
        HashMap<String, Integer> datasetB = new HashMap<>();

        // The selection is used first, and all list items when nothing is selected.
        ObservableList<VDJ_Clonotype> selected = repertoireListView.getSelectionModel().getSelectedItems();
        selected = checkClonotypeSelection(selected);

        boolean chainA = true;
        boolean chainB = true;
        if (selected != null) {
            for (VDJ_Clonotype clonotype : selected) {
                if (clonotype == null) {
                    continue;
                }
                // These start empty so a chain that a selection does not fill is dropped by the
                // isEmpty checks below. Diversity fills only attributeB and CDR3 length only
                // attributeA, and an unknown selection text collects nothing.
                String attributeA = "";
                String attributeB = "";
                boolean cdr3Length = false;
                switch (selection) {
                    case "Variable Gene Usage":
                        attributeA = clonotype.variableA();
                        attributeB = clonotype.variableB();
                        break;
                    case "Diversity Gene Usage":
                        attributeB = clonotype.diversityB();
                        break;
                    case "Joining Gene Usage":
                        attributeA = clonotype.joiningA();
                        attributeB = clonotype.joiningB();
                        break;
                    case "Constant Gene Usage":
                        attributeA = clonotype.constantA();
                        attributeB = clonotype.constantB();
                        break;
                    case "Clonotypes Diversity":
                        attributeA = clonotype.getSequenceA() + "A";
                        attributeB = clonotype.getSequenceB() + "B";
                        break;
                    case "Complementary Determining Region 3 Sequence":
                        attributeA = clonotype.getSequenceA() + "A";
                        attributeB = clonotype.getSequenceB() + "B";
                        break;
                    case "Complementary Determining Region 3 Length":
                        attributeA = clonotype.getSequenceA();
                        cdr3Length = true;
                        break;
                }
                // A null on either side skips the whole clonotype.
                if (attributeA == null || attributeB == null) {
                    continue;
                }
                if (chainA && !attributeA.isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA)) {
                    // For CDR3 length the category is the sequence and the value its length, set
                    // once: CASSL gives 5.
                    if (cdr3Length) {
                        if (!datasetA.containsKey(attributeA)) {
                            datasetA.put(attributeA, attributeA.length());
                        }
                    } else if (datasetA.containsKey(attributeA)) {
                        // Otherwise each clonotype adds 1, so the value counts clonotypes, not
                        // cells.
                        datasetA.put(attributeA, datasetA.get(attributeA) + 1);
                    } else {
                        datasetA.put(attributeA, 1);
                    }
                }
                if (chainB && !attributeB.isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeB)) {
                    if (cdr3Length) {
                        if (!datasetB.containsKey(attributeB)) {
                            datasetB.put(attributeB, attributeB.length());
                        }
                    } else if (datasetB.containsKey(attributeB)) {
                        datasetB.put(attributeB, datasetB.get(attributeB) + 1);
                    } else {
                        datasetB.put(attributeB, 1);
                    }
                }
            }
            syso("Collected Dataset: " + datasetA.size() + " # " + datasetB.size());
        }
        // A chain with no categories is left out of the result.
        if (chainA && !datasetA.isEmpty()) {
            datasetRoot.put("TRA", datasetA);
        }

        if (chainB && !datasetB.isEmpty()) {
            datasetRoot.put("TRB", datasetB);
        }

        // The sorted copies replace the chains' maps in the result.
        if (sort) {
            // Map.replace acts only on a key that is present, so an empty chain stays absent after
            // sorting.
            if (chainA) {
                datasetRoot.replace("TRA", JFX_Utilities.sortByValues(datasetA));
            }
            if (chainB) {
                datasetRoot.replace("TRB", JFX_Utilities.sortByValues(datasetB));
            }
        }
        return datasetRoot;
    }

    /**
     * Asks the user where to save the current visible graph as PNG, starting
     * in the user's desktop directory.
     *
     * @return Image file written to disk, or null if no file was selected
     */
    private File getImageRepertoireChart() {
        // The suggested name is VDJ_ with the chart title and three random characters.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Graph");

        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"));
        fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());
        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));

        File selectedFile = fileChooser.showSaveDialog(null);

        if (selectedFile == null) {
            DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
            return null;
        }
        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");
        return getImageRepertoireChart(selectedFile);
    }

    /**
     * Writes PNG image of repertoireGraphVBox to the file passed in.
     *
     * @param imageFile File to write image out to
     * @return File name written to disk
     */
    private File getImageRepertoireChart(File imageFile) {
        imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");
        // The image takes the box's current width and height, cut to whole pixels, so the window
        // size at save time sets the image size.
        WritableImage writableImage = new WritableImage((int) repertoireGraphVBox.getWidth(), (int) repertoireGraphVBox.getHeight());
        writableImage = repertoireGraphVBox.snapshot(null, writableImage);
        RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
        try {
            // ImageIO.write returns false when no writer handles the format, which is reported
            // apart from I/O errors.
            boolean written = ImageIO.write(renderedImage, "PNG", imageFile);
            if (!written) {
                DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
        }
        // The file is returned even when writing failed.
        return imageFile;
    }

    /**
     * Shows a JFXDialog asking whether to save the graph image to a file or
     * to a layout.
     */
    private void showSaveImage() {
        // Each dialog gets its own StackPane added to root; closing only hides and disables that
        // pane, so it stays among root's children.
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Save VDJ Graph"));
        content.setBody(new Text("Add graph to a layout in SeqGeq or save as PNG?"));
        JFXButton dialogSaveImageButton = new JFXButton("To File");
        JFXButton dialogSaveLayoutButton = new JFXButton("To Layout");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        dialogSaveLayoutButton.setButtonType(JFXButton.ButtonType.RAISED);
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        dialogSaveImageButton.setOnAction((ActionEvent event) -> saveRepertoireImageToFile(stackPaneDialog, dialog, event));
        dialogSaveLayoutButton.setOnAction((ActionEvent event) -> saveRepertoireImageToLayout(stackPaneDialog, dialog, event));
        cancelExitButton.setOnAction((ActionEvent event) -> hideSaveImageDialogFromShow(stackPaneDialog, dialog, event));
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
        // Both action buttons are marked default, with the layout button set last.
        dialogSaveLayoutButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
        stackPaneDialog.setPrefWidth(1244);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Shows a dialog to save the current graph data as CSV.
     */
    private void showExportData() {
        // Save closes the dialog and then exports the bar chart data through
        // saveExportedRepertoireData.
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Save Graph Data"));
        content.setBody(new Text("Save current data in Graph as CSV."));
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton dialogSaveImageButton = new JFXButton("Save");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        dialogSaveImageButton.setOnAction((ActionEvent event) -> saveExportedRepertoireData(stackPaneDialog, dialog, event));
        cancelExitButton.setOnAction((ActionEvent event) -> hideExportDialogFromShow(stackPaneDialog, dialog, event));
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(cancelExitButton, dialogSaveImageButton);
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
        stackPaneDialog.setPrefWidth(1244);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Returns data displayed in current graph as a List of String Arrays to be
     * written out for data export
     *
     * @return header row followed by one row per population, or null on error
     */
    private List<String[]> getRepertoireStackedChartData() {
        try {
            // Child 0 of the chart pane must be the bar chart; any other node fails the cast and,
            // like every error here, shows a message and returns null.
            if (repertoireChart_Pane.getChildren().size() <= 0) {
                return null;
            }
            syso("RepertoireChartPane; " + repertoireChart_Pane.getChildren().size());
            StackedBarChart<String, Number> barChart = (StackedBarChart<String, Number>) repertoireChart_Pane.getChildren().get(0);
            if (barChart == null) {
                DialogLauncher.showNotificationTrayError("Could not get data from chart, chart was null.");
                return null;
            }
            HashMap<String, HashMap<String, Integer>> popMap = new HashMap<>();
            List<String[]> dataOut = new ArrayList<>();
            List<String> popNames = new ArrayList<>();
            List<String> genes = new ArrayList<>();

            // Series with the same name are summed per category, and each category is recorded
            // once in first-seen order before sorting.
            for (XYChart.Series<String, Number> series : barChart.getData()) {
                String pop = series.getName();
                HashMap<String, Integer> currMap;
                if (!popMap.containsKey(pop)) {
                    currMap = new HashMap<>();
                    popMap.put(pop, currMap);
                    popNames.add(pop);
                } else {
                    currMap = popMap.get(pop);
                }
                for (XYChart.Data<String, Number> subData : series.getData()) {
                    String gene = subData.getXValue();
                    Integer geneCount = subData.getYValue().intValue();
                    if (!currMap.containsKey(gene)) {
                        currMap.put(gene, geneCount);
                        if (!genes.contains(gene)) {
                            genes.add(gene);
                        }
                    } else {
                        currMap.put(gene, (currMap.get(gene)) + geneCount);
                    }
                }
                popMap.put(pop, currMap);
            }
            // The categories are sorted as text, so "V10" comes before "V2".
            Collections.sort(genes);
            //HEADER
            int colHeader = 0;
            // For series P1 {V1:3, V2:1} and P2 {V2:2} the rows are [" ", V1, V2], [P1, 3, 1] and
            // [P2, 0, 2]; a missing category is written as 0.
            String[] header = new String[genes.size() + 1];
            header[colHeader] = " ";
            colHeader++;
            for (int i = 0; i < genes.size(); i++) {
                header[colHeader] = genes.get(i);
                colHeader++;
            }
            dataOut.add(header);

            //MATRIX
            for (String pop : popMap.keySet()) {
                int col = 0;
                String[] line = new String[genes.size() + 1];
                line[col] = pop;
                col++;
                HashMap<String, Integer> geneMap = popMap.get(pop);
                for (String gene : genes) {
                    if (geneMap.containsKey(gene)) {
                        line[col] = geneMap.get(gene) + "";
                    } else {
                        line[col] = "0";
                    }
                    col++;
                }
                dataOut.add(line);
            }
            // Commas become underscores because the writer does not quote values: "A,B" would
            // otherwise split into two columns.
            return removeListArrayCommas(dataOut);
        } catch (Exception e) {
            DialogLauncher.showMessageDialog(root, "Error in fetching data for export.");
            return null;
        }
    }

    private List<String[]> removeListArrayCommas(List<String[]> list) {
        List<String[]> retList = new ArrayList<>();
        for (String[] arr : list) {
            retList.add(removeArrayCommas(arr));
        }
        return retList;
    }

    private String[] removeArrayCommas(String[] array) {
        String[] retArr = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            retArr[i] = removeCommas(array[i]);
        }
        return retArr;
    }

    private String removeCommas(String str) {
        if (!str.contains(",")) {
            return str;
        }
        return str.replace(",", "_");
    }

    /**
     * Asks the user for a CSV file and writes the List of string arrays to it
     *
     * @param data rows to write
     * @return whether the file was written
     */
    private boolean saveRepertoireChartData(List<String[]> data) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Graph Data");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        // The suggested name is built from the repertoire chart title and three random characters.
        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));
        File desktopDirectory = JFX_Utilities.getDesktopFile();
        fileChooser.setInitialDirectory(desktopDirectory);
        File selectedFile = fileChooser.showSaveDialog(null);
        if (selectedFile == null) {
            return false;
        }
        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "CSV");
        return saveRepertoireChartData(data, selectedFile);
    }

    /**
     * Writes List of string arrays out to a specified CSV file
     *
     * @param data rows to write
     * @param csvFile file to write to
     * @return whether the file was written
     */
    private boolean saveRepertoireChartData(List<String[]> data, File csvFile) {
        try (Writer writer = new FileWriter(csvFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', (char) 0x00, '"', "\n");) {
            // The file is already opened for writing, and emptied if it existed, before the null
            // check runs.
            if (data == null) {
                DialogLauncher.showNotificationTrayError("Data was null, could not write Repertoire Chart out, try again.");
                return false;
            }
            csvWriter.writeAll(data);
            // Success is judged by the file existing after writeAll.
            if (csvFile.exists()) {
                if (debug) {
                    DialogLauncher.showNotificationTraySuccess("Finished writing data export to " + csvFile.getAbsolutePath());
                }
                return true;
            }

        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Error: Could not write Repertoire Chart out, try again.");
        }

        return false;
    }

    private void showExportPopsDialog() {
        syso("Entered export pops dialog");
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        // A copy of the FXML in the plugin folder is preferred over the one bundled with the
        // classes.
        URL url = VDJ_Explorer.class.getResource("/views/Export_Populations.fxml");
        try {
            File pluginCopy = new File(VDJ_Explorer.getPluginFolder(), "Export_Populations.fxml");
            if (pluginCopy.exists()) {
                url = pluginCopy.toURI().toURL();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
        }

        FXMLLoader fxmlLoader = new FXMLLoader();
        // An anonymous subclass is set as controller before load, so the FXML must not name its
        // own controller class, which FXMLLoader would refuse.
        Export_Populations_Controller exportPopController = new Export_Populations_Controller() {
        };
        // Classes named in the FXML load through JFX_Initializer's class loader.
        fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setController(exportPopController);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            syso("Could not get FXML for pops dialog");
            DialogLauncher.showMessageDialog(root, "Error getting FXML to show, please change tab or restart the plugin.");
            return;
        }
        Parent dialogBody = fxmlLoader.getRoot();

        // The dialog controller gets this controller, the dialog and its pane so it can create
        // populations and close itself.
        exportPopController.setController(this);
        exportPopController.setDialog(dialog);
        exportPopController.setRoot(stackPaneDialog);
        exportPopController.setSampleNameField(VDJ_Explorer.getSample().getName());

        // The barcode count shown is the number of selected table rows.
        ObservableList<VDJ_Cell> selected = this.repertoireTableView.getSelectionModel().getSelectedItems();
        if (selected != null) {
            exportPopController.setBarcodeCount(selected.size());
        }

        String columnFilters = getColumnFiltersString();
        // The suggested name is the current filter string, with _unique appended when a workspace
        // population already has that name.
        if (getWorkspacePopNames().contains(columnFilters)) {
            columnFilters = columnFilters + "_unique";
        }
        exportPopController.setPopulationNameField(columnFilters);

        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
        stackPaneDialog.setPrefWidth(1244);
        content.setPadding(Insets.EMPTY);
        content.setBody(dialogBody);
        this.root.getChildren().addAll(stackPaneDialog);

        dialog.show();
    }

    private void showExportClonotypesDialog() {
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        try {
            //Default get the fxml if in the local project
            URL url = VDJ_Explorer.class.getResource("/views/Export_Clonotypes.fxml");

            //Prefer the copy in the plugin folder
            try {
                // The bundled resource is used when the plugin folder has no copy.
                File pluginCopy = new File(VDJ_Explorer.getPluginFolder(), "Export_Clonotypes.fxml");
                if (pluginCopy.exists()) {
                    url = pluginCopy.toURI().toURL();
                }
            } catch (MalformedURLException ex) {
                Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
            }

            FXMLLoader fxmlLoader = new FXMLLoader();
            Export_Clonotypes_Controller exportClonotypesController
                    = new Export_Clonotypes_Controller() {
            };
            fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
            fxmlLoader.setLocation(url);
            fxmlLoader.setController(exportClonotypesController);
            
            int clonotypesSelected = 0;

            try {
                fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
            }
            Parent p = fxmlLoader.getRoot();

            exportClonotypesController.setController(this);
            exportClonotypesController.setDialog(dialog);
            exportClonotypesController.setRoot(stackPaneDialog);

            if (repertoireListView != null) {
                try {
                    // The count is the number of selected clonotypes, or all items when none is
                    // selected or reading the selection throws.
                    clonotypesSelected = repertoireListView.getSelectionModel().getSelectedItems().size();
                } catch (Exception e) {
                    clonotypesSelected = repertoireListView.getItems().size();
                }
            }
            
            if (clonotypesSelected == 0 && repertoireListView != null) {
                clonotypesSelected = repertoireListView.getItems().size();
            }
            
            exportClonotypesController.setClonotypeCount(clonotypesSelected);
            exportClonotypesController.setThreshold();

            stackPaneDialog.setPickOnBounds(false);
            stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
            stackPaneDialog.setPrefWidth(1244.0);
            content.setPadding(Insets.EMPTY);
            content.setBody(p);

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
        // "S1 # Tcells # CD4" gives "CD4", the text after the last separator; text without a
        // separator is returned unchanged.
        if (!samplePop.contains(" # ")) {
            return samplePop;
        }
        int index = samplePop.lastIndexOf(" # ") + 3;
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
        // "S1 # Tcells # CD4" gives "S1", the text before the first separator.
        if (!samplePop.contains(" # ")) {
            return samplePop;
        }
        return samplePop.substring(0, samplePop.indexOf(" # "));
    }

    /**
     * Export clonotypes boolean.
     *
     * @param showExportDialog should export dialog be shown, if false be quiet
     * @return the boolean
     */
    public boolean repertoireAddClonotypes(boolean showExportDialog) {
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

        // Selected clonotypes are used, or all listed ones when none is selected.
        ObservableList<VDJ_Clonotype> selection = repertoireListView.getSelectionModel().getSelectedItems();
        selection = checkClonotypeSelection(selection);

        //Pull all cellIDs at once, could select multiple
        List<String> cellIDs = new ArrayList<>();
        if (selection != null) {
            // The cell IDs of every chosen clonotype go into one list, so a barcode in two
            // clonotypes appears twice.
            selection.stream().map((vDJ_Clonotype) -> vDJ_Clonotype.getCellIDs()).forEachOrdered((clonotypeCellIDs) -> {
                cellIDs.addAll(clonotypeCellIDs);
            });
        }

        PopNode pop = VDJ_Explorer.getCurrentPop();
        // One population for all chosen clonotypes, named Clonotype with three random characters,
        // under the current population.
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
        
        // Items are taken from the front of the sorted, possibly filtered list.
        ObservableList<VDJ_Clonotype> selection = repertoireListView.getItems();
        if (selection == null) {
            return;
        }

        boolean success = false;
        syso("Selection size: " + selection.size());
        int count = 0;
        // count counts created populations, not clonotypes, and is checked only before each
        // clonotype: with a limit of 2 and a first clonotype spread over three populations, three
        // populations are made and the loop stops.
        for (VDJ_Clonotype clonotype : selection) {
            if (count >= topClonotypeCount) {
                break;
            }
            
            HashMap<String, List<String>> currentMap = clonotype.getCellIDMap();
            
            for (Map.Entry<String, List<String>> entry : currentMap.entrySet()) {
                String currentPopulation = entry.getKey();
                List<String> cellIDs = entry.getValue();

                syso("Parsing: " + currentPopulation);
                // Entries whose population is unassigned are skipped.
                if (VDJ_Utilities.isVDJ_NOT_ASSIGNED(currentPopulation)) {
                    continue;
                }

                String clonotypeID = JFX_Utilities.doubleColon(clonotype.getSequenceA(), clonotype.getSequenceB());

                // A clonotype without sequence A, or whose sequence A is the text null, is
                // skipped.
                if (clonotype.getSequenceA() == null || clonotype.getSequenceA().equalsIgnoreCase("null")) {
                    continue;
                }
                
                PopNode pop = VDJ_Explorer.getCurrentPop();
                // The IDs are copied because writePopulationCSV removes matched barcodes from the
                // list it receives, which would otherwise empty the clonotype's own map.
                success = createWorkspacePop(pop, new ArrayList<>(cellIDs), clonotypeID, false);
                if (success) {
                    count++;
                }
                    
            }
        }
        // success holds the last attempt only, so the notice depends on the final population
        // created.
        if (success) {
            createPopulationsCheckList();
            DialogLauncher.showNotificationTraySuccess("Created Top Clonotypes: ", topClonotypeCount);
        }
    }

    private ObservableList<VDJ_Cell> checkCellsSelection(ObservableList<VDJ_Cell> cells) {
        // Same fallback as checkRepertoireSelection, with its own message.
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

        // The active column filters, joined by underscores, become the population name.
        String columnFilters = getColumnFiltersString();
        syso("Current filter selections " + columnFilters);

        return repertoireAddPopulations(false, columnFilters);
    }

    /**
     * ["TRA", "V1"] gives "TRA_V1"; an empty list gives an empty string.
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
                // A column counts only if some of its values are unselected, and then its selected
                // values are added in column order.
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

        // With no active filter, the name is VDJ_ plus three random characters.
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
        // A name already used in the workspace opens the dialog so the user can choose another,
        // and the result stays false.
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
            for (VDJ_Cell cell : cells) {
                String popName = cell.owningPopulation();
                String sampleName = cell.owningSample();
                String parentName = cell.owningParent();
                String barcode = cell.barcodeID();

                // The owner of the first selected cell names the population, and every selected
                // barcode is added to it, even those owned elsewhere, so at most one population is
                // created.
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

                // The matching workspace population becomes the parent; without a match the sample
                // node is used.
                PopNode parentNode = findPopulationsObject(currentPopulation, pops);
                if (parentNode == null) {
                    parentNode = VDJ_Explorer.getSample().getSampleNode();

                }

                success = createWorkspacePop(parentNode, cellIDs, populationName, verbose);
            }
        }

        syso("Finished adding populations.");
        return success;

    }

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

    /**
     * Steps: get all cell IDs of the parent, write a CSV giving each one a marker value, merge the
     * CSV into the sample as a new parameter, then range gate on it; each step runs only if the
     * one before succeeded.
     */
    private boolean createWorkspacePop(PopNode pop, List<String> populationCellIDs, String parameterName, boolean showDialog) {
        syso("Start adding populations to " + pop.getName() + " cellID count: " + populationCellIDs.size() + " Gate name: " + parameterName);
        boolean success = false;

        // The parent supplies the full ID list; a node without a parent uses its sample node.
        Object parentPop = pop.getParentPop();
        if (parentPop == null) {
            syso("Could not get pop parent, set to root, must be root.");
            parentPop = pop.getSampleNode();
        }

        List<String> cellIDs;
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
        } else {
            File sampleCellIDFile = exportCellIDs((PopNode) parentPop);
            if (sampleCellIDFile == null) {
                syso("Failed to write export cellIDs");
                return false;
            }

            // The header check result is overwritten by writePopulationCSV below whenever IDs were
            // read.
            success = checkCellIDHeader(sampleCellIDFile);

            cellIDs = readCellIDs(sampleCellIDFile, pop);
        }
        
        File populationCSV = VDJ_Utilities.getRandomCSVFile();

        // Characters the parameter name must not hold become underscores: "CDR3:CASS+1,2-x"
        // becomes "CDR3_CASS_1_2_x".
        parameterName = parameterName.replaceAll(",", "_").replaceAll(":", "_").replaceAll("\\+", "_").replaceAll("-", "_");
        
        // A child with the same name, ignoring case, gets three random characters appended; a name
        // matched again later in the loop is extended again.
        for (PopNode child : VDJ_Utilities.getParentChildrens()) {
            if (child.getName().equalsIgnoreCase(parameterName)) {
                parameterName = parameterName + "_" + JFX_Utilities.getRandomString(3);
                DialogLauncher.showNotificationTrayInfo("Appended random string to avoid pop duplication");
            }
        }

        if (cellIDs != null) {
            success = writePopulationCSV(populationCSV, cellIDs, populationCellIDs, parameterName);
        }

        // With the root-only setting the merge and gate go to the current population instead of
        // pop.
        if (settings.getRootNodeOnly()) {
            pop = VDJ_Explorer.getCurrentPop();
        }

        if (success) {
            success = mergePopulationCSV(populationCSV, pop);
        }

        if (success) {
            syso("Success merging population csv");
            // The same text is both the parameter to gate on and the new population's name.
            success = rangeGatePopulation(pop, parameterName, parameterName);
        }

        return success;
    }

    private boolean writePopulationCSV(File popCSV, List<String> sampleCellIDs, List<String> popCellIDs, String parameterName) {
        List<String[]> exportArray = new ArrayList();

        String[] header = {"CellId", parameterName};
        exportArray.add(header);
        
        syso("sampleCellIDs size: " + sampleCellIDs.size());

        // The list given is changed here: each matched barcode is removed as it is written.
        if (popCellIDs == null) {
            return false;
        }
        
        //Population cells get 6000, all others 2000, so the range gate around 6000 selects them
        if (popCellIDs.size() >= 1 && cellListFiltered().size() >= 1) {
            // For sample IDs a, b, c and population IDs [b], the rows after the header are (a,
            // 2000), (b, 6000), (c, 2000), and the population list is left empty.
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
            // No population barcodes, or no owned cell in the run, gives false and writes nothing.
            return false;
        }

        return writeCSV(exportArray, popCSV);

    }

    private boolean rangeGatePopulation(PopNode parentNode, String parameter, String populationName) {

        try {
            syso("Creating range gate for " + parentNode.getName() + " parameter " + populationName);

            // The range encloses the 6000 marker and leaves out 2000, so only population cells
            // pass; offset is handed to RangeGate as it is.
            double offset = .3;
            double xmin = 5800;
            double xmax = 6200;

            Range range = new Range(xmin, xmax);
            RangeGate rangeGate = new RangeGate(parameter, range, offset);

            // The gate is marked as not drawn by the user.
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

            // The parameter exists only after a successful merge; without it no node is added.
            if (checkParameterExists(sample, parameter)) {
                PopNode subrangeNode = new PopNode(populationName, rangeGate, spec, ws, sample);

                // The node is added to the parent, given the selected color with a hairline,
                // marked dirty and updated so it computes its events.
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
            // Any failure is logged and reported as false.
            syso("Failed to create a range gate population");
            return false;
        }

    }

    private boolean checkParameterExists(Sample sample, String parameter) {
        syso("Checking if parameter exists");
        ParameterList parameters = sample.getAllParameters();

        boolean found = false;

        // Compares names ignoring case and scans every parameter.
        for (GParameter param : parameters) {
            if (param.getName().equalsIgnoreCase(parameter)) {
                found = true;
            }
        }

        syso("Found :" + parameter + ": " + found);
        return found;
    }

    private boolean writeCSV(List<String[]> data, File csvFile) {

        // Same writer settings as saveRepertoireChartData: comma separator and no quoting.
        try (Writer writer = new FileWriter(csvFile); CSVWriter csvWriter = new CSVWriter(writer, ',', (char) 0x00, '\"', "\n");) {
            if (data == null) {
                DialogLauncher.showNotificationTrayError("Could not write population csv, try again or change permissions.");
                return false;
            }

            // writeNext is called per row in order, header first.
            data.forEach((line) -> {
                csvWriter.writeNext(line);
            });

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

    /**
     * Merging a CSV file into a Population. Originally created from a CSV file.
     * Merge CSV into a CSV.
     *
     * @param mergeFile the CSV file to merge
     * @param pop the population whose sample receives the data
     * @return true if the merge succeeded
     */
    private boolean mergePopulationCSV(File mergeFile, PopNode pop) {

        try {
            // The CSV is wrapped as a file reference and merged into the population's sample,
            // which is cast to CSVSample; the two flags are passed to mergeDataFile as given.
            syso("Merging population CSV: " + mergeFile.getAbsolutePath() + " pop: " + pop.getName());
            FJFileRef mergeFileRef = FJFileRefFactory.make(mergeFile.getAbsolutePath());
            if (mergeFileRef != null) {
                syso("FJFileRef created: " + mergeFileRef.getLocalFilepath());
                Sample sample = pop.getSample();
                if (sample != null) {
                    syso("Sample: " + sample.getName());
                    CSVSample csvSample = (CSVSample) sample;
                    syso("CSVSample created from: " + csvSample.getName());

                    boolean success = false;
                    try {
                        success = csvSample.mergeDataFile(mergeFileRef, true, false);
                        syso("Success merging datafile " + success);
                    } catch (DemoModeException e) {
                        syso("Exception when merging population CSV");
                        syso("MergeFile: " + mergeFile.getAbsolutePath());
                        syso("Pop: " + pop.getName());
                    } catch (NullPointerException e) {
                        syso("Error: Null point caught");
                    }
                    return success;
                }
            }
            return false;
        } catch (IOException ex) {
            syso("Error: Failed to merge a populatin to the selected population.");
            return false;
        }
    }
    /**
     * Displays the color map/palette for comparison.
     *
     * @param toggle true to open or close the palette depending on its current
     * state, false to always open it
     */
    private void comparison_showGraphEditDecorations(boolean toggle) {
        VBox paletteVBox = new VBox();
        JFXColorPickerSquare popColor;
        HBox popColorBox;
        double popColorWidth = 0;
        Text colorText;
        ObservableMap<VDJ_Population, JFXColorPickerSquare> colorMap = settings.getPopColorMap();
        for (Map.Entry<VDJ_Population, JFXColorPickerSquare> entry : colorMap.entrySet()) {
            VDJ_Population population = entry.getKey();
            popColor = entry.getValue();
            // Picking a color redraws the comparison chart selected in the list.
            popColor.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    String chartType = comparisonChartList.getSelectionModel().getSelectedItem();
                    comparison_updateComparisonChart(chartType);
                }
            });
            popColorBox = new HBox();
            popColorWidth = popColor.getWidth();
            colorText = new Text(population.getName().get());
            popColorBox.setPadding(new Insets(5));
            popColorBox.setSpacing(25);
            // As in showGraphEditDecorations, each picker moves into its new row.
            popColorBox.getChildren().setAll(popColor, colorText);
            popColor.toBack();
            paletteVBox.getChildren().addAll(popColorBox);
        }

        ScrollPane colorPalettePane = new ScrollPane(paletteVBox);
        colorPalettePane.setStyle("-fx-background-color: white;");
        paletteVBox.setStyle("-fx-background-color: white;");
        comparisonChartPane_Right.setStyle("-fx-background-color: white;");
        colorPalettePane.setVisible(true);

        // Slide out the Color Palette on the comparison tab.
        if (toggle) {
            // With toggle a divider below 1 closes to 1 and one at 1 opens to 0.85; without toggle
            // it always opens to 0.85.
            double[] pos = comparisonGraphSplitPane.getDividerPositions();
            if (pos[0] < 1.0) {
                comparisonGraphSplitPane.setDividerPositions(new double[]{1.0, 0.0});
            } else {
                comparisonGraphSplitPane.setDividerPositions(new double[]{0.85f, 0.15f});
            }

        } else {
            comparisonGraphSplitPane.setDividerPositions(new double[]{0.85f, 0.15f});
        }

        comparisonChartPane_Right.getChildren().setAll(colorPalettePane);

    }

    /**
     * Populates the list of all implemented comparison charts in the combo box.
     */
    private void comparison_populateComparisonChartlist() {
        List<String> chartTypes = new ArrayList<>();

        chartTypes.add("Variable IRad Matrix");
        chartTypes.add("Variable IRad");
        chartTypes.add("Joining IRad Matrix");
        chartTypes.add("Joining IRad");
        chartTypes.add("Clonotype Diversity");
        chartTypes.add("Clonotype Diversity Matrix");

        comparisonChartList.getItems().setAll(chartTypes);
        // Redraw the comparison chart whenever another chart type is selected.
        comparisonChartList.getSelectionModel().selectedIndexProperty().addListener(
                (observed, oldIndex, newIndex) -> {
                    String chartType = comparisonChartList.getSelectionModel().getSelectedItem();
                    comparison_updateComparisonChart(chartType);
                });
        // Selecting index 0 after the listener is added fires it once, which draws the Variable
        // IRad Matrix.
        comparisonChartList.getSelectionModel().select(0);
    }

    /**
     * Checks the current option selected in the drop down to decide which chart
     * to display in the comparison area.
     *
     * @param chartType The type of chart to generate, it is based off of text
     * for each of the implemented charts. Options: Variable IRad, Joining IRad,
     * Clonotype Diversity and their matrix variants.
     */
    private void comparison_updateComparisonChart(String chartType) {
        // Joining IRad Matrix falls through to default after drawing, which only breaks.
        switch (chartType) {
            case "Variable IRad":
                comparison_addShannonDivergenceDoughnutChart("Variable");
                break;
            case "Joining IRad":
                comparison_addShannonDivergenceDoughnutChart("Joining");
                break;
            case "Clonotype Diversity":
                comparison_addClonotypeDiversityDoughnutChart();
                break;
            case "Clonotype Diversity Matrix":
                comparison_addClonotypeDiversityHeatMap();
                break;
            case "Variable IRad Matrix":
                comparison_addShannonDivergenceHeatMap("Variable");
                break;
            case "Joining IRad Matrix": 
                comparison_addShannonDivergenceHeatMap("Joining");
            default:
                break;
        }
    }

    /**
     * Displays a DoughnutChart to visualize Clonotype Diversity across all
     * available populations.
     */
    private void comparison_addClonotypeDiversityDoughnutChart() {
        // Clears the pane first, then builds one doughnut per population with Concensus and Unique
        // slices.
        comparisonChartPane.getChildren().clear();

        TilePane tlPane = new TilePane();
        ObservableList<VBox> charts = FXCollections.observableArrayList();
        HashMap<String, ObservableList<PieChart.Data>> mapClonotypeDiversity = comparison_getClonotypeDiversityPieChart();
        tlPane.setStyle("-fx-background-color: white;");

        for (String population : mapClonotypeDiversity.keySet()) {
            ObservableList<PieChart.Data> pieChartData = mapClonotypeDiversity.get(population);
            DoughnutChart chart = new DoughnutChart(pieChartData);
            chart.setTitle(parseClonotypePopulation(population));
            chart.setLegendVisible(false);
            addGraphContextMenu(chart);
            // Coloring sorts each chart's data list by value.
            applyCustomColorPieChart(pieChartData);

            VBox chartPane = new VBox(chart);

            charts.add(chartPane);
        }

        tlPane.getChildren().setAll(charts);

        // imagePanes now holds these chart boxes, which the save methods snapshot one by one.
        imagePanes.setAll(charts);

        // ZoomHandler scales the inner group on scroll, and the outer group around it is what the
        // ScrollPane scrolls.
        Group innerGroup = new Group(tlPane);
        Group outerGroup = new Group(innerGroup);

        ScrollPane scroll = new ScrollPane();
        scroll.setContent(outerGroup);
        scroll.setOnScroll(new ZoomHandler(innerGroup));
        scroll.setStyle("-fx-background-color: white;");
        int offset = 0;
        // The scroll pane and tiles take the chart pane's size at this moment; offset is 0.
        scroll.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        tlPane.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        tlPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        comparisonChartPane.getChildren().setAll(scroll);
        // The palette opens with toggle false, which always sets the divider to 0.85.
        comparison_showGraphEditDecorations(false);
    }

    /**
     * Display a series of DoughnutCharts to visualize the Jensen-Shannon
     * Divergence for each population relative to all other populations.
     *
     */
    private void comparison_addShannonDivergenceDoughnutChart(String gene) {

        // One doughnut per population whose slices are its divergence from each other population,
        // named by their population part and colored with the user's colors.
        TilePane tlPane = new TilePane();

        ObservableList<VBox> charts = FXCollections.observableArrayList();
        HashMap<String, ObservableList<PieChart.Data>> mapJSD = comparison_getJSDPieChart(gene);

        tlPane.setStyle("-fx-background-color: white;");
        syso("JSD size: " + mapJSD.size());

        for (String population : mapJSD.keySet()) {
            ObservableList<PieChart.Data> pieChartData = mapJSD.get(population);
            // Titles use only the population part, so two samples with the same population name
            // give charts with the same title.
            population = parseClonotypePopulation(population);
            DoughnutChart chart = new DoughnutChart(pieChartData);
            sysom(population);
            chart.setTitle(population);
            chart.setLegendVisible(false);
            addGraphContextMenu(chart);
            applyPopColorPieChartData(pieChartData);

            VBox chartPane = new VBox(chart);
            charts.add(chartPane);
        }

        tlPane.getChildren().setAll(charts);

        imagePanes.setAll(charts);

        Group innerGroup = new Group(tlPane);
        Group outerGroup = new Group(innerGroup);

        ScrollPane scroll = new ScrollPane();
        scroll.setContent(outerGroup);
        scroll.setOnScroll(new ZoomHandler(innerGroup));
        scroll.setStyle("-fx-background-color: white;");

        comparisonChartPane.setStyle("-fx-background-color: white;");
        tlPane.setStyle("-fx-background-color: white;");
        int offset = 0;
        scroll.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        tlPane.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        tlPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        
        comparisonChartPane.getChildren().setAll(scroll);
    }

    /**
     * Shades a value between min and max: for min 0, max 1 and value 0.8 the fraction is 0.8 and
     * the red part 200, giving rgba(200,0,0,1); value 0.2 gives 50 and, being below the midpoint
     * 0.5, goes to the blue part as rgba(0,0,50,1). Equal min and max give 0/0, whose int cast is
     * 0.
     */
    private String applyColorHeatMap(double min, double max, double value) {
        int g = 0;
        int b = 0;
        double dif = max - min;
        double mid = dif / 2 + min;

        double adjV = value - min;
        double div = adjV / dif;

        int red = (int) (250 * div);
        double alpha = 1;

        // Values above the midpoint are shaded red, the rest blue.
        String color;
        if (value > mid) {
            color = "-fx-background-color: rgba(" + red + "," + g + "," + b + "," + alpha + ");\n";
        } else {
            color = "-fx-background-color: rgba(" + b + "," + g + "," + red + "," + alpha + ");\n";
        }

        return color;
    }

    /**
     * The header is VDJ_ and the gene, then the population keys; rows come from the same unchanged
     * map, so columns and rows share one order, and each row's own cell holds 100.
     */
    private List<String[]> comparison_getShannonDivergenceHeatmapData(String gene) {
        List<String[]> datas = new ArrayList<>();
        HashMap<String, Double[]> popMap = comparison_getJSDConfusionMatrix(gene);
        Set<String> header = popMap.keySet();
        String[] headerArray = new String[header.size() + 1];

        String[] headerArr = new String[header.size()];
        int pos = 0;
        for (String head : header) {
            headerArr[pos] = head;
            pos++;
        }
        headerArray[0] = "VDJ_" + gene;
        for (int i = 0; i < headerArr.length; i++) {
            headerArray[i + 1] = headerArr[i];
        }
        datas.add(headerArray);
        for (Map.Entry<String, Double[]> entry : popMap.entrySet()) {
            String key = entry.getKey();
            Double[] value = entry.getValue();
            String[] interim = new String[value.length + 1];
            interim[0] = key;
            for (int i = 0; i < value.length; i++) {
                interim[i + 1] = value[i] + "";
            }
            datas.add(interim);
        }

        return datas;
    }

    /**
     * Display a heat map to visualize the Jensen-Shannon-Divergence between
     * populations.
     */
    private void comparison_addShannonDivergenceHeatMap(String gene) {
        TilePane tilePane = new TilePane();
        tilePane.setStyle("-fx-background-color: white;");
        HashMap<String, Double[]> popMap = comparison_getJSDConfusionMatrix(gene);

        Set<String> pops = popMap.keySet();

        int innerRow = 0;
        GridPane grid = new GridPane();

        // min and max start at 0 and 1 and are replaced by the first value that is not the 100
        // used for a population against itself, so the diagonal does not stretch the color range.
        double min = 0, max = 1;
        boolean first = false;
        for (Map.Entry<String, Double[]> entry : popMap.entrySet()) {
            Double[] value = entry.getValue();
            for (Double cell : value) {
                if (cell != 100) {
                    if (!first) {
                        min = cell;
                        max = cell;
                        first = true;
                    }

                    if (cell > max) {
                        max = cell;
                    } else if (cell < min) {
                        min = cell;
                    }
                }
            }
        }
        syso("Min: " + min + " Max: " + max);

        for (Map.Entry<String, Double[]> entry : popMap.entrySet()) {
            String popName = entry.getKey();
            Double[] values = entry.getValue();
            popName = parseClonotypePopulation(popName);

            grid.add(new JFXButton(popName), 0, innerRow);
            int innerColumn = 1;
            for (int i = 0; i < values.length; i++) {
                JFXButton valButton = new JFXButton(values[i] + "");
                Pane pane = new Pane(valButton);
                // Cells left of the diagonal show no text and are striped grey and white by row,
                // since the divergence is symmetric and they repeat cells to the right; the
                // diagonal and the right side are colored.
                if (i < innerRow) {
                    valButton.setText(" ");
                    valButton.setTooltip(new Tooltip(popName + " :: " + values[i]));
                    if (innerRow % 2 == 1) {
                        pane.setStyle("-fx-background-color: lightgrey;");
                    } else {
                        pane.setStyle("-fx-background-color: white;");
                    }
                } else {
                    pane.setStyle(applyColorHeatMap(min, max, values[i]));
                    valButton.setTooltip(new Tooltip(popName + " :: " + values[i]));
                }
                valButton.setMinWidth(50);
                valButton.setButtonType(JFXButton.ButtonType.FLAT);
                valButton.setTextFill(Color.WHITE);
                // The value button is centered horizontally in its pane.
                valButton.layoutXProperty().bind(pane.widthProperty()
                        .subtract(valButton.widthProperty())
                        .divide(2));
                grid.add(pane, innerColumn, innerRow);
                innerColumn++;
            }
            innerRow++;
        }
        // Label the lower tier with the Population Names.
        grid.add(new JFXButton(" "), 0, innerRow);
        int index = 1;
        for (String pop : pops) {
            pop = parseClonotypePopulation(pop);
            JFXButton popButton = new JFXButton(pop);
            // Bottom labels are rotated by -45 degrees, their pane is 10 pixels tall per
            // character, and each label sits 0.8 of its width above the pane's bottom.
            popButton.setRotate(-45);
            Pane paneTop = new Pane(popButton);
            paneTop.setMinHeight(popButton.getText().length() * 10);
            grid.add(paneTop, index, innerRow);
            popButton.layoutYProperty().bind(paneTop.heightProperty()
                    .subtract(popButton.widthProperty().subtract(popButton.widthProperty().divide(5))));

            GridPane.setVgrow(paneTop, Priority.ALWAYS);

            index++;
        }
        innerRow++;

        VBox chartPane = new VBox(grid);

        // The one grid box becomes the only entry of imagePanes.
        imagePanes.setAll(chartPane);

        Group innerGroup = new Group(chartPane);
        Group outerGroup = new Group(innerGroup);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(outerGroup);
        scrollPane.setOnScroll(new ZoomHandler(innerGroup));

        scrollPane.setStyle("-fx-background-color: white;");
        int offset = 0;
        scrollPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        comparisonChartPane.getChildren().setAll(scrollPane);

    }

    /**
     * Display a heat map to visualize a comparison of Clonotype Diversity
     * between all populations. The heat map shows: Unique Clonotypes,
     * Concensus Clonotypes, and Frequency of Unique.
     */
    private void comparison_addClonotypeDiversityHeatMap() {
        TilePane tilePane = new TilePane();
        tilePane.setStyle("-fx-background-color: white;");
        HashMap<String, Double[]> popMap = comparison_getClonotypeDiversityHeatMap();

        Set<String> pops = popMap.keySet();

        int innerRow = 0;
        GridPane grid = new GridPane();

        grid.add(new JFXButton(" "), 0, innerRow);
        JFXButton uniqueButton = new JFXButton("Unique Clonotypes");
        Pane uniqueLabel = new Pane(uniqueButton);
        grid.add(uniqueLabel, 1, innerRow);

        JFXButton concensusButton = new JFXButton("Concensus Clonotypes");
        Pane concensusLabel = new Pane(concensusButton);
        grid.add(concensusLabel, 2, innerRow);

        JFXButton frequencyButton = new JFXButton("Frequency of Unique");
        Pane frequencyLabel = new Pane(frequencyButton);
        grid.add(frequencyLabel, 3, innerRow);

        // Rows are copied into a plain matrix so each column can be sorted on its own to find its
        // range.
        double[][] mat = new double[popMap.size()][3];

        int cur = 0;
        for (Map.Entry<String, Double[]> entry : popMap.entrySet()) {
            Double[] arr = entry.getValue();
            double[] arrD = new double[arr.length];
            for (int i = 0; i < arr.length; i++) {
                arrD[i] = arr[i];
            }
            mat[cur] = arrD;
            cur++;
        }
        double minUnique = 0;
        double minConcensus = 0;
        double minFreq = 0;

        double maxUnique = 0;
        double maxConcensus = 0;
        double maxFreq = 0;

        int numRows = mat.length;
        double[] uniqueArr = new double[numRows];
        double[] concensusArr = new double[numRows];
        double[] freqArr = new double[numRows];
        for (int row = 0; row < numRows; row++) {
            uniqueArr[row] = mat[row][0];
            concensusArr[row] = mat[row][1];
            freqArr[row] = mat[row][2];
        }
        // Sorted copies give each column's minimum at index 0 and maximum at the end, so every
        // column is shaded against its own range.
        Arrays.sort(uniqueArr);
        Arrays.sort(concensusArr);
        Arrays.sort(freqArr);

        minUnique = uniqueArr[0];
        minConcensus = concensusArr[0];
        minFreq = freqArr[0];

        maxUnique = uniqueArr[uniqueArr.length - 1];
        maxConcensus = concensusArr[concensusArr.length - 1];
        maxFreq = freqArr[freqArr.length - 1];

        innerRow = 1;
        for (Map.Entry<String, Double[]> entry : popMap.entrySet()) {
            String popName = entry.getKey();
            Double[] values = entry.getValue();
            popName = parseClonotypePopulation(popName);
            grid.add(new JFXButton(popName), 0, innerRow);
            int innerColumn = 1;
            for (int i = 0; i < values.length; i++) {
                JFXButton valButton = new JFXButton(values[i] + "");

                Pane pane = new Pane(valButton);
                if (i == 0) {
                    pane.setStyle(applyColorHeatMap(minUnique, maxUnique, values[i]));
                } else if (i == 1) {
                    pane.setStyle(applyColorHeatMap(minConcensus, maxConcensus, values[i]));
                } else if (i == 2) {
                    pane.setStyle(applyColorHeatMap(minFreq, maxFreq, values[i]));
                }
                valButton.setTooltip(new Tooltip(popName + " :: " + values[i]));
                valButton.setMinWidth(100);
                valButton.setButtonType(JFXButton.ButtonType.FLAT);
                valButton.setTextFill(Color.WHITE);
                valButton.layoutXProperty().bind(pane.widthProperty()
                        .subtract(valButton.widthProperty())
                        .divide(2));
                grid.add(pane, innerColumn, innerRow);
                innerColumn++;
            }
            innerRow++;
        }

        VBox chartPane = new VBox(grid);
        imagePanes.setAll(chartPane);
        Group innerGroup = new Group(chartPane);
        Group outerGroup = new Group(innerGroup);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(outerGroup);
        scrollPane.setOnScroll(new ZoomHandler(innerGroup));

        scrollPane.setStyle("-fx-background-color: white;");

        comparisonChartPane.setStyle("-fx-background-color: white;");
        tilePane.setStyle("-fx-background-color: white;");
        grid.setStyle("-fx-background-color: white;");
        chartPane.setStyle("-fx-background-color: white;");
        int offset = 0;
        scrollPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        comparisonChartPane.getChildren().setAll(scrollPane);
    }

    /**
     * Apply the user defined population colour to each matching Pie Chart slice.
     *
     * @param pieChartData (PieChart.Data)
     */
    private void applyPopColorPieChartData(ObservableList<PieChart.Data> pieChartData) {
        //Iterate over user defined population colours
        ObservableMap<VDJ_Population,JFXColorPickerSquare> popColorMap = settings.getPopColorMap();
        // Slice names are reduced to the population part and matched, ignoring case, against the
        // color map's population names; the first match colors the slice, and unmatched slices
        // keep the chart's default color.
        for(int i = 0;i<pieChartData.size();i++)
        {
            PieChart.Data data = pieChartData.get(i);
            String popName = data.getName();
            popName = parseClonotypePopulation(popName).trim();
            sysom("Data name: "+popName);
            for(VDJ_Population population : popColorMap.keySet())
            {
                String curr = population.name();
                sysom("-->"+curr);
                if(curr.equalsIgnoreCase(popName))
                {
                    Color color = popColorMap.get(population).getValue();
                    // Same hashCode-based hex color as the bar charts, set as -fx-pie-color.
                    String hexColor = String.format("#%08x", color.hashCode());
                    sysom(color.toString()+" "+hexColor);
                    data.getNode().setStyle("-fx-pie-color: "+hexColor+";");
                    break;
                }
            }
            
        }
    }
    
    /**
     * Apply styling to pie chart data.
     * Generate a colour based upon value in pie chart.
     *
     * Generate custom graph colouring
     *
     * @param pieChartData
     */
    private void applyCustomColorPieChart(ObservableList<PieChart.Data> pieChartData) {
        // Colors slices in ascending value order: with two slices the step is 200 / 2 = 100, so
        // the first gets rgb(200,50,50) and the second rgb(100,150,150). A part outside 10 to 254
        // is reset to 150 before use.
        int r = 200, g = 50, b = 50;
        if (pieChartData.size() > 0) {
            int step = 100 / pieChartData.size();
            int smallStep = 200 / pieChartData.size();
            //Sort pieData (Autumn Colouring on Smallest -> Largest)
            Collections.sort(pieChartData, new Comparator<PieChart.Data>() {
                @Override
                public int compare(PieChart.Data o1, PieChart.Data o2) {
                    // BigDecimal compares the exact double values.
                    return new BigDecimal(o1.getPieValue()).compareTo(new BigDecimal(o2.getPieValue()));
                }
            });

            for (int i = 0; i < pieChartData.size(); i++) {
                PieChart.Data data = pieChartData.get(i);
                //Reset colour components that leave the usable range
                if (r >= 255 || r < 10) {
                    r = 150;
                }
                if (g >= 255 || g < 10) {
                    g = 150;
                }
                if (b >= 255 || b < 10) {
                    b = 150;
                }

                data.getNode().setStyle("-fx-pie-color: rgb(" + r + "," + g + "," + (b) + ");");
                b += smallStep;
                g += smallStep;
                r -= smallStep;

            }
        }
    }

    /**
     * Create the graph context menu and create listener to set user option.
     *
     * Only the Toggle Edit Chart option is added to the menu.
     *
     * @param chart
     */
    private void addGraphContextMenu(DoughnutChart chart) {
        //Context menu for the chart
        final ContextMenu tableContextMenu = new ContextMenu();
        tableContextMenu.setAutoHide(true);

        //Create the MenuItem
        MenuItem changeTitle = new MenuItem("Change Title");
        MenuItem saveChartFile = new MenuItem("Save Chart to File");
        MenuItem saveChartAllFile = new MenuItem("Save Chart to File");
        MenuItem saveChartsAllFile = new MenuItem("Save Charts to File");
        MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
        MenuItem exportChartData = new MenuItem("Export Chart Data");
        MenuItem editChart = new MenuItem("Toggle Edit Chart");

        //Set EditChart Settings
        FontAwesomeIconView editChartIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
        editChart.setGraphic(editChartIcon);
        editChart.setOnAction(event -> showGraphEditDecorationsFromMenu(event));

        FontAwesomeIconView changeTitleIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
        changeTitle.setGraphic(changeTitleIcon);
        changeTitle.setOnAction(event -> consumeGraphMenuEditEvent(event));

        FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
        saveChartFile.setGraphic(saveChartFileIcon);
        saveChartFile.setOnAction(event -> consumeGraphMenuSaveFileEvent(event));

        FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
        saveChartLayout.setGraphic(saveChartLayoutIcon);
        saveChartLayout.setOnAction(event -> addDoughnutChartToLayout(chart, event));

        FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
        exportChartData.setGraphic(exportChartIcon);
        exportChartData.setOnAction(event -> saveDoughnutChartData(chart, event));

        //Add the options and action listener
        tableContextMenu.getItems().addAll(editChart);
        //Add listener to the chart
        chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
            // A click while the menu shows hides it; otherwise a non-primary click opens it at the
            // pointer, anchored to root.
            @Override
            public void handle(MouseEvent event) {
                if (tableContextMenu.isShowing()) {
                    tableContextMenu.hide();
                } else {
                    //Right click menu request
                    if (!MouseButton.PRIMARY.equals(event.getButton())) {
                        tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
                    }
                }
            }
        });

        //Set Tooltip
        chart.getData().stream().forEach(data -> {
            // Each slice gets a tooltip of name and value, kept current by a listener on the
            // slice's value.
            Tooltip tooltip = new Tooltip(JFX_Utilities.doubleColon(data.getName(), data.getPieValue()));
            Tooltip.install(data.getNode(), tooltip);
            data.pieValueProperty().addListener((observable, oldValue, newValue) -> updatePieTooltip(tooltip, data, observable, oldValue, newValue));
        });
    }

//<editor-fold defaultstate="collapsed" desc="Comparisons">
    private HashMap<String, HashMap<String, Integer>> getJSDGenes(String gene) {
        // Counts cells per population per gene of side A only, since chainB is false, over all
        // listed clonotypes whose A and B genes are both assigned: a clonotype with V1 on A and 4
        // cells in P adds 4 to P's V1.
        syso("Getting attributes from clonotypes");
        HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();

        ObservableList<VDJ_Clonotype> selected = repertoireListView.getItems();
        if (selected != null) {
            syso("Selected size: " + selected.size());
            boolean chainA = true, chainB = false;

            for (VDJ_Clonotype clonotype : selected) {
                String attributeA = "", attributeB = "";
                // Any gene name other than Variable or Joining leaves both sides as empty strings.
                switch (gene) {
                    case "Variable":
                        attributeA = clonotype.variableA();
                        attributeB = clonotype.variableB();
                        break;
                    case "Joining":
                        attributeA = clonotype.joiningA();
                        attributeB = clonotype.joiningB();
                        break;
                }

                if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeB)) {
                    HashMap<String, List<String>> populations = clonotype.getCellIDMap();
                    syso("PopMap : " + populations.size());
                    for (Map.Entry<String, List<String>> entry : populations.entrySet()) {
                        String pop = entry.getKey();
                        Integer cellCount = entry.getValue().size();
                        syso("Pop: " + pop + " - cellCount: " + cellCount);
                        if (datasetRoot.containsKey(pop)) {
                            //Update existing population counts
                            HashMap<String, Integer> innerData = datasetRoot.get(pop);
                            if (chainA) {
                                if (innerData.containsKey(attributeA)) {
                                    innerData.put(attributeA, innerData.get(attributeA) + cellCount);
                                } else {
                                    innerData.put(attributeA, cellCount);
                                }
                            }
                            if (chainB) {
                                if (innerData.containsKey(attributeB)) {
                                    innerData.put(attributeB, innerData.get(attributeB) + cellCount);
                                } else {
                                    innerData.put(attributeB, cellCount);
                                }
                            }
                        } else {
                            //Add new population counts
                            HashMap<String, Integer> newMap = new HashMap<>();
                            if (chainA) {
                                newMap.put(attributeA, cellCount);
                            }
                            if (chainB) {
                                newMap.put(attributeB, cellCount);
                            }
                            datasetRoot.put(pop, newMap);
                            syso("Put " + pop + " > map: " + attributeA + " # " + cellCount);
                        }
                    }
                }
            }
            syso("Dataset root size: " + datasetRoot.size());
        }
        return datasetRoot;
    }

    /**
     * Get radial chart data for cell count per population.
     */
    private ObservableList<ChartDataRadial> comparison_getRadialData() {
        //Extract pop data and format data
        HashMap<String, Double> data = new HashMap<>();
        // Counts owned cells per population part, so cells of same-named populations in different
        // samples add together.
        for (VDJ_Cell cell : this.cellListFiltered()) {
            String population = cell.owningPopulation();
            population = parseClonotypePopulation(population);
            //Update Map
            if (data.containsKey(population)) {
                Double count = data.get(population);
                data.put(population, count + 1);
            } else {
                data.put(population, 1d);
            }
        }

        //Convert to radial data
        ObservableList<ChartDataRadial> answer = FXCollections.observableArrayList();
        for (Map.Entry<String, Double> entry : data.entrySet()) {
            String key = entry.getKey();
            Double value = entry.getValue();
            syso("Key: " + key + " data: " + value);
            // Every bar gets the scene's selected color.
            ChartDataRadial currData = new ChartDataRadial(key, value, JFX_Utilities.getSceneSelectedColor());
            currData.setName(key);
            answer.add(currData);
        }
        return answer;
    }

    /**
     * Return Population->GeneUsage Array
     */
    private HashMap<String, Double[]> comparison_getGeneArrays(String gene) {

        //Align chains
        List<String> geneNames = new ArrayList<>();
        // Turns each population's gene counts into an array over one shared gene order, so arrays
        // can be compared position by position.
        HashMap<String, HashMap<String, Integer>> popUsage = getJSDGenes(gene);
        for (Map.Entry<String, HashMap<String, Integer>> entry : popUsage.entrySet()) {
            syso("Pop: " + entry.getKey());
            HashMap<String, Integer> geneMap = entry.getValue();
            for (Map.Entry<String, Integer> entry1 : geneMap.entrySet()) {
                String key = entry1.getKey();
                Integer value = entry1.getValue();
                syso("Gene: " + key + " Count: " + value);
                if (!geneNames.contains(key)) {
                    geneNames.add(key);
                }
            }
        }

        //Populate genes with 0 usage
        for (Map.Entry<String, HashMap<String, Integer>> entry : popUsage.entrySet()) {
            String pop = entry.getKey();
            syso("Pop: " + entry.getKey());
            HashMap<String, Integer> geneMap = entry.getValue();
            for (String geneName : geneNames) {
                if (!geneMap.containsKey(geneName)) {
                    geneMap.put(geneName, 0);
                    syso("Added: " + geneName);
                } else {
                    syso("Skipped: " + geneName);
                }
            }
            popUsage.put(pop, geneMap);
        }

        //Generate gene count arrays
        HashMap<String, Double[]> popMap = new HashMap<>();
        for (Map.Entry<String, HashMap<String, Integer>> entry : popUsage.entrySet()) {
            String population = entry.getKey();
            HashMap<String, Integer> geneMap = entry.getValue();
            syso("Gene map: " + geneMap.size());
            //Create count array in gene name order
            Double[] popArray = new Double[geneMap.size()];
            for (int i = 0; i < geneMap.size(); i++) {
                popArray[i] = geneMap.get(geneNames.get(i)) + 0d;
                syso("Gene " + geneNames.get(i) + " " + popArray[i] + "");
            }
            popMap.put(population, popArray);
        }
        syso("PopMap getGeneUsageMap: " + popMap.size());
        return popMap;
    }

    /**
     * Return expanded clonotype data
     *
     * - Grab a list of relevant clonotypes - For each clonotype assign to pop maps - For each population, take
     * its clonotypes and compare to the other aray clonotypes - Assign similarities and data
     */
    private HashMap<String, Double[]> comparison_getClonotypeDiversityHeatMap() {
        // Groups listed clonotypes by each population they have cells in, so a clonotype shared by
        // two populations appears in both groups.
        HashMap<String, Double[]> map = new HashMap<>();

        //Generate comparison maps
        HashMap<String, List<VDJ_Clonotype>> clonoMap = new HashMap<>();
        ObservableList<VDJ_Clonotype> clonotypes = repertoireListView.getItems();
        for (VDJ_Clonotype clonotype : clonotypes) {
            HashMap<String, List<String>> clonotypeMap = clonotype.getCellIDMap();
            for (Map.Entry<String, List<String>> entry : clonotypeMap.entrySet()) {
                String key = entry.getKey();
                if (!clonoMap.containsKey(key)) {
                    List<VDJ_Clonotype> clonoList = new ArrayList<>();
                    clonoList.add(clonotype);
                    clonoMap.put(key, clonoList);
                } else {
                    List<VDJ_Clonotype> clonoList = clonoMap.get(key);
                    clonoList.add(clonotype);
                    clonoMap.put(key, clonoList);
                }
            }
        }

        //For each out pop
        for (Map.Entry<String, List<VDJ_Clonotype>> outerMap : clonoMap.entrySet()) {
            String outPop = outerMap.getKey();
            List<VDJ_Clonotype> outerClonotypes = outerMap.getValue();
            //Create the pie chart data
            Double[] pieData;
            if (map.containsKey(outPop)) {
                pieData = map.get(outPop);
            } else {
                pieData = new Double[3];
            }
            //For each inner pop
            double concensus = 0d;
            for (Map.Entry<String, List<VDJ_Clonotype>> innerMap : clonoMap.entrySet()) {
                String innerPop = innerMap.getKey();
                if (!innerPop.equalsIgnoreCase(outPop)) {//If populations are different
                    List<VDJ_Clonotype> innerClonotypes = innerMap.getValue();
                    //Compare for matches
                    for (VDJ_Clonotype innerClonotype : innerClonotypes) {
                        String innerCDR3A = innerClonotype.getIdentifierA().get();
                        String innerCDR3B = innerClonotype.getIdentifierB().get();
                        //Identify outer pop clonotypes in inner pop
                        for (VDJ_Clonotype outerClonotype : outerClonotypes) {
                            String outerCDR3A = outerClonotype.getIdentifierA().get();
                            String outerCDR3B = outerClonotype.getIdentifierB().get();
                            // A clonotype counts as shared once for each matching clonotype in
                            // each other population: one found in two others adds 2.
                            if (outerCDR3A.equalsIgnoreCase(innerCDR3A) && outerCDR3B.equalsIgnoreCase(innerCDR3B)) {
                                concensus += 1;
                            }
                        }
                    }

                }
            }
            //The total sum clonotypes - concensus = unique
            double nonConcensus = outerClonotypes.size() - concensus;
            // With 4 clonotypes of which 1 is shared, the row is 3 unique, 1 shared and 1 / 3 ×
            // 100 = 33.33 as the frequency, rounded with Locale.ROOT so parseDouble reads the dot.
            pieData[0] = Double.parseDouble(String.format("%.0f", nonConcensus));
            pieData[1] = Double.parseDouble(String.format("%.0f", concensus));
            pieData[2] = Double.parseDouble(String.format(Locale.ROOT, "%.2f", (concensus / nonConcensus) * 100d));
            //Add data to map
            map.put(outPop, pieData);
        }

        return map;
    }

    /**
     * Return expanded clonotype data (Unique and Concensus populations)
     *
     * - Grab a list of relevant clonotypes - For each cloontype assgin to pop maps - For each population, take its
     * clonotypes and compare to the other aray clonotypes - Assign similarities and data
     */
    private HashMap<String, ObservableList<PieChart.Data>> comparison_getClonotypeDiversityPieChart() {
        // Same grouping and counting as the heat map version, giving two slices per population,
        // Concensus and Unique.
        HashMap<String, ObservableList<PieChart.Data>> map = new HashMap<>();

        //Generate comparison maps
        HashMap<String, List<VDJ_Clonotype>> clonoMap = new HashMap<>();
        ObservableList<VDJ_Clonotype> clonotypes = repertoireListView.getItems();
        for (VDJ_Clonotype clonotype : clonotypes) {
            HashMap<String, List<String>> clonotypeMap = clonotype.getCellIDMap();
            for (Map.Entry<String, List<String>> entry : clonotypeMap.entrySet()) {
                String key = entry.getKey();
                if (!clonoMap.containsKey(key)) {
                    List<VDJ_Clonotype> clonoList = new ArrayList<>();
                    clonoList.add(clonotype);
                    clonoMap.put(key, clonoList);
                } else {
                    List<VDJ_Clonotype> clonoList = clonoMap.get(key);
                    clonoList.add(clonotype);
                    clonoMap.put(key, clonoList);
                }
            }
        }

        //For each out pop
        for (Map.Entry<String, List<VDJ_Clonotype>> outerMap : clonoMap.entrySet()) {
            String outPop = outerMap.getKey();
            List<VDJ_Clonotype> outerClonotypes = outerMap.getValue();
            //Create the pie chart data
            ObservableList<PieChart.Data> pieData;
            if (map.containsKey(outPop)) {
                pieData = map.get(outPop);
            } else {
                pieData = FXCollections.observableArrayList();
            }
            //For each inner pop
            double concensus = 0d;
            for (Map.Entry<String, List<VDJ_Clonotype>> innerMap : clonoMap.entrySet()) {
                String innerPop = innerMap.getKey();
                if (!innerPop.equalsIgnoreCase(outPop)) {//If populations are different
                    List<VDJ_Clonotype> innerClonotypes = innerMap.getValue();
                    //Compare for matches
                    for (VDJ_Clonotype innerClonotype : innerClonotypes) {
                        String innerCDR3A = innerClonotype.getIdentifierA().get();
                        String innerCDR3B = innerClonotype.getIdentifierB().get();
                        //Identify outer pop clonotypes in inner pop
                        for (VDJ_Clonotype outerClonotype : outerClonotypes) {
                            String outerCDR3A = outerClonotype.getIdentifierA().get();
                            String outerCDR3B = outerClonotype.getIdentifierB().get();
                            if (outerCDR3A.equalsIgnoreCase(innerCDR3A) && outerCDR3B.equalsIgnoreCase(innerCDR3B)) {
                                concensus += 1;
                            }
                        }
                    }

                }
            }
            pieData.add(new PieChart.Data("Concensus", concensus));
            //The total sum clonotypes - concensus = unique
            double nonConcensus = outerClonotypes.size() - concensus;
            pieData.add(new PieChart.Data("Unique", nonConcensus));
            //Add data to map
            map.put(outPop, pieData);
        }

        return map;
    }

    /**
     * Calculate the JSD for parsed gene usage arrays.
     *
     * @param gene
     */
    private HashMap<String, ObservableList<PieChart.Data>> comparison_getJSDPieChart(String gene) {
        // Compares each population's gene array with every other one; values are rounded to two
        // decimals with Locale.ROOT so the text parses back with a dot.
        HashMap<String, Double[]> popMap = comparison_getGeneArrays(gene);

        HashMap<String, ObservableList<PieChart.Data>> map = new HashMap<>();
        for (Map.Entry<String, Double[]> outerPops : popMap.entrySet()) {
            String mainPop = outerPops.getKey();
            Double[] outerArray = outerPops.getValue();

            ObservableList<PieChart.Data> pieData;
            if (map.containsKey(mainPop)) {
                //Get pie data
                pieData = map.get(mainPop);
            } else {
                //Create pie data
                pieData = FXCollections.observableArrayList();
            }

            for (Map.Entry<String, Double[]> innerPops : popMap.entrySet()) {
                String comparatorPop = innerPops.getKey();
                //Skip matching populations
                if (!comparatorPop.equalsIgnoreCase(mainPop)) {
                    sysom(comparatorPop + " " + mainPop + " calc");
                    //Establish inner group
                    Double[] innerArray = innerPops.getValue();
                    double resultValue = performJSD(outerArray, innerArray);
                    sysom("JSD: " + comparatorPop + " " + resultValue);
                    String popOnly = parseClonotypePopulation(comparatorPop);
                    pieData.add(new PieChart.Data(popOnly, Double.parseDouble(String.format(Locale.ROOT, "%.2f", resultValue))));
                } else {
                    syso(comparatorPop + " " + mainPop + " skip");
                }
            }
            map.put(mainPop, pieData);
        }
        syso("JSD Map size:" + map.size());
        return map;
    }

    /**
     * Calculate the JSD for parsed gene usage arrays.
     *
     * @param gene
     */
    private HashMap<String, Double[]> comparison_getJSDConfusionMatrix(String gene) {
        // Rows and columns follow the same iteration of popMap, so column i of every row is the
        // same population.
        HashMap<String, Double[]> popMap = comparison_getGeneArrays(gene);

        HashMap<String, Double[]> map = new HashMap<>();
        for (Map.Entry<String, Double[]> outerPops : popMap.entrySet()) {
            String mainPop = outerPops.getKey();
            Double[] outerArray = outerPops.getValue();

            Double[] dataArray;
            if (map.containsKey(mainPop)) {
                //Get row data
                dataArray = map.get(mainPop);
            } else {
                //Create row data
                dataArray = new Double[popMap.keySet().size()];
            }
            int i = 0;
            for (Map.Entry<String, Double[]> innerPops : popMap.entrySet()) {
                String comparatorPop = innerPops.getKey();
                //Matching populations get a fixed value
                if (!comparatorPop.equalsIgnoreCase(mainPop)) {
                    //Establish inner group
                    Double[] innerArray = innerPops.getValue();
                    double resultValue = performJSD(outerArray, innerArray);
                    dataArray[i] = Double.parseDouble(String.format(Locale.ROOT, "%.2f", resultValue));
                } else {
                    // 100 marks a population against itself; the heat map leaves this value out
                    // when finding its color range.
                    dataArray[i] = 100d;
                }
                i++;
            }
            map.put(mainPop, dataArray);
        }
        syso("JSD Map size:" + map.size());
        return map;
    }
//</editor-fold>


    /**
     * Run Jensen-Shannon Divergence on Current and Comparator arrays.
     *
     * @param p1
     * @param comparator
     */
    private double performJSD(Double[] p1, Double[] comparator) {
        // Both arrays are normalized to percentages before the divergence: [3, 1] becomes [75,
        // 25]. Arrays of unequal length give 1 with an error notice, and any exception also leaves
        // the result at 1.
        double result = 1;
        try {
            if (p1.length != comparator.length) {
                DialogLauncher.showNotificationTrayError("P1 and P2 aren't the same length");
                return 1d;
            } else {
                double[] currentPop = Stream.of(p1)
                        .mapToDouble(Double::doubleValue)
                        .toArray();
                double[] comparatorPop = Stream.of(comparator)
                        .mapToDouble(Double::doubleValue)
                        .toArray();
                double sumCurrent = Arrays.stream(currentPop).sum();
                double sumComparator = Arrays.stream(comparatorPop).sum();
                for (int i = 0; i < currentPop.length; i++) {
                    currentPop[i] = (currentPop[i] / sumCurrent) * 100;
                    comparatorPop[i] = (comparatorPop[i] / sumComparator) * 100;
                }
                //Run Jensen-Shannon Divergence
                result = JSD.jensenShannonDivergence(currentPop, comparatorPop);
            }
        } catch (Exception e) {
            DialogLauncher.showNotificationTrayERROR("Error", "Failure in calculating JSD", 1);
        }

        return result;
    }

	/**
	 * Adds a node for each child gate of pop with its percentage of pop's count, skipping gates
	 * named like pop and gates at 0, and recurses into each added gate.
	 */
	private void recursionLeafNodes(TreeNode tree, AppNode pop) {
		if (pop != null) {
			syso("Pop: " + pop.getName());
			List<AppNode> gates = pop.getChildren();
			if (gates != null && gates.size() > 0) {
				for (AppNode gate : gates) {
					String gateName = gate.getName();
					// The percentage is 100 times the child count divided by the parent count.
					double gateCount = (100 * (gate.getCount() / pop.getCount()));
					syso("GateName: " + gateName);
					if (!pop.getName().equalsIgnoreCase(gateName) && gateCount != 0) {
						TreeNode subRootChild = new TreeNode(new ChartData(gateName, gateCount, JFX_Utilities.getJavaSceneRandomColor()), tree);
						List<AppNode> subGates = pop.getChildren();

						if (subGates.size() > 0) {
							syso("Children " + subGates.size() + " : " + pop.getName());
							recursionLeafNodes(subRootChild, gate);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a sunburst of the sample's gate tree, with each first-level gate as its percentage of
	 * the sample count, and puts an interactive chart into the comparison pane.
	 */
	private void addSunburstChart() {
		SampleNode curSample = VDJ_Explorer.getSample().getSampleNode();

		TreeNode topTree = new TreeNode(new ChartData(curSample.getName(), curSample.getFrequency(), JFX_Utilities.getJavaSceneRandomColor()));

		for (AppNode child : curSample.getChildren()) {
			double subRootCount = (100 * (child.getCount() / curSample.getCount()));
			String subRootName = child.getName();

			if (subRootCount == 0) {
				continue;
			}

			TreeNode subRoot = new TreeNode(new ChartData(subRootName, subRootCount, JFX_Utilities.getJavaSceneRandomColor()), topTree);
			if (child.getChildCount() > 0) {
				recursionLeafNodes(subRoot, child);
			}
		}
		// Selecting a segment only logs its name and value.
		topTree.setOnTreeNodeEvent(e -> {
			TreeNodeEvent.EventType type = e.getType();
			if (TreeNodeEvent.EventType.NODE_SELECTED == type) {
				TreeNode segment = e.getSource();
				syso(segment.getData().getName() + ": " + segment.getData().getValue());
			}
		});

		SunburstChartBuilder.create().prefSize(400, 400)
				.tree(topTree)
				.textOrientation(TextOrientation.TANGENT)
				.useColorFromParent(false)
				.visibleData(VisibleData.NAME)
				.backgroundColor(Color.WHITE)
				.textColor(Color.WHITE)
				.autoTextColor(true)
				.useChartDataTextColor(true)
				.decimals(1)
				.interactive(false).build();

		// The interactive chart is the one shown, sized to the comparison pane at this moment.
		final SunburstChart interactiveSunburstChart = SunburstChartBuilder.create().prefSize(400, 400)
				.tree(topTree)
				.textOrientation(TextOrientation.TANGENT)
				.useColorFromParent(false)
				.visibleData(VisibleData.NAME)
				.backgroundColor(Color.WHITE)
				.textColor(Color.WHITE)
				.autoTextColor(true)
				.useChartDataTextColor(true)
				.decimals(1)
				.interactive(true).build();

		interactiveSunburstChart.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		interactiveSunburstChart.setPrefSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		comparisonChartPane.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		comparisonChartPane.getChildren().setAll(interactiveSunburstChart);

		final ContextMenu tableContextMenu = new ContextMenu();

		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");
		MenuItem refreshGraph = new MenuItem("Export Chart Data");

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction(action -> saveSunburstChartImage(action));

		FontAwesomeIconView refreshFileIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
		refreshGraph.setGraphic(refreshFileIcon);
		refreshGraph.setOnAction(action -> addSunburstChartFromMenu(action));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction(action -> saveSunburstChartToLayout(action));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction(action -> consumeSunburstEvent(action));

		tableContextMenu.getItems().addAll(refreshGraph, saveChartFile, saveChartLayout, exportChartData);
		// Any non-primary click opens the menu at the pointer.
		interactiveSunburstChart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!MouseButton.PRIMARY.equals(event.getButton())) {
					tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
				}
			}
		});
	}

	/**
	 * Shows owned cell counts per population as a radial chart in the comparison pane, with a menu
	 * for saving or exporting.
	 */
	private void addRadialChart() {
		ObservableList<ChartDataRadial> chartDatas = comparison_getRadialData();
		RadialChart graph = new RadialChart();
		chartDatas.forEach(chartData -> graph.addChartData(chartData));

		graph.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
		graph.setBarBorderColor(Color.rgb(90, 90, 90, 0.1));
		graph.setTextColor(javafx.scene.paint.Color.BLACK);

		graph.setPrefSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		comparisonChartPane.getChildren().setAll(graph);

		final ContextMenu tableContextMenu = new ContextMenu();

		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction(action -> saveRadialChartImage(action));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction(action -> saveRadialChartToLayout(action));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction(action -> consumeRadialChartEvent(action));

		tableContextMenu.getItems().addAll(saveChartFile, saveChartLayout, exportChartData);
		graph.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!MouseButton.PRIMARY.equals(event.getButton())) {
					tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
				}
			}
		});
	}

	/**
	 * A header of Population and the chart title, then one row per slice with its name and value.
	 */
	private List<String[]> getDoughnutChartData(DoughnutChart chart) {
		ObservableList<PieChart.Data> data = chart.getData();
		List<String[]> outData = new ArrayList<>();
		String[] header = { "Population", chart.getTitle() };
		outData.add(header);

		for (PieChart.Data point : data) {
			outData.add(new String[] { point.getName(), point.getPieValue() + "" });
		}

		return outData;
	}

	/**
	 * Concatenates the blocks of all doughnuts, each starting with its own header row.
	 */
	private List<String[]> comparison_getComparisonChartsData() {
		ObservableList<DoughnutChart> donuts = comparison_getDoughnutCharts();

		List<String[]> datas = new ArrayList<>();

		for (DoughnutChart donut : donuts) {
			List<String[]> data = getDoughnutChartData(donut);
			datas.addAll(data);
		}

		return datas;
	}

	/**
	 * Asks for a PNG name based on the repertoire chart title and writes it through
	 * getImageRepertoireChart(File).
	 */
	private File comparison_getImageChart() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save VDJ Graph");
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"));
		fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());
		fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));
		File selectedFile = fileChooser.showSaveDialog(null);

		if (selectedFile == null) {
			DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
			return null;
		}
		selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");

		return getImageRepertoireChart(selectedFile);
	}

	/**
	 * Snapshots the whole comparison pane at its current size into a PNG.
	 */
	private File comparison_getImageChartFile(File imageFile) {
		imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");
		WritableImage writableImage = new WritableImage((int) comparisonChartPane.getWidth(), (int) comparisonChartPane.getHeight());
		writableImage = comparisonChartPane.snapshot(null, writableImage);
		RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
		try {
			boolean written = ImageIO.write(renderedImage, "PNG", imageFile);
			if (!written) {
				DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
			}
		} catch (IOException ex) {
			DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
		}
		return imageFile;
	}

	private File comparison_getImageMatrixFile(Node node) {
		return comparison_getImageMatrixFile(node, VDJ_Explorer.getPluginFolder());
	}

	/**
	 * The image is named after the run name and four random characters; a node that is not a Pane
	 * fails the cast and gives null.
	 */
	private File comparison_getImageMatrixFile(Node node, File dir) {
		File imageFile = new File(dir, this.settings.getRunName() + "_" + JFX_Utilities.getRandomString(4) + "png");
		try {
			Pane chart = (Pane) node;
			imageFile = JFX_Utilities.checkFileExtension(imageFile, "png");
			WritableImage writableImage = new WritableImage((int) chart.getWidth(), (int) chart.getHeight());
			writableImage = node.snapshot(null, writableImage);
			RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
			try {
				boolean written = ImageIO.write(renderedImage, "png", imageFile);
				if (!written) {
					DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
				}
			} catch (IOException ex) {
				DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
			}
			return imageFile;
		} catch (Exception e) {
			syso("not a chart");
			return null;
		}
	}

	private File comparison_getImageChartFile(Pane node) {
		return comparison_getImageChartFile(node, VDJ_Explorer.getPluginFolder());
	}

	/**
	 * Writes a snapshot of the given pane to a random PNG in dir; the file is returned even if
	 * nothing was written.
	 */
	private File comparison_getImageChartFile(Pane chart, File dir) {
		File imageFile = JFX_Utilities.getRandomPNG(dir);
		WritableImage writableImage = new WritableImage((int) chart.getWidth(), (int) chart.getHeight());
		writableImage = chart.snapshot(null, writableImage);

		if (writableImage == null) {
			syso("Null png writeable Image");
		}

		RenderedImage renderedImage = null;

		if (writableImage != null) {
			renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
		}

		if (renderedImage == null) {
			syso("Null png renderedImage Image");
		} else {
			try {
				boolean written = ImageIO.write(renderedImage, "png", imageFile);
				if (!written) {
					DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
				}
			} catch (IOException ex) {
				DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
			}
		}
		return imageFile;
	}

	/**
	 * Charts are found only along the path pane, ScrollPane, outer Group, zoomed Group, TilePane,
	 * VBox, chart; a ScrollPane whose content is not a Group throws a ClassCastException, and an
	 * empty pane yields an empty list.
	 */
	private ObservableList<DoughnutChart> comparison_getDoughnutCharts() {
		ObservableList<DoughnutChart> donuts = FXCollections.observableArrayList();
		ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();

		if (!scrollChildren.isEmpty()) {
			for (Node scroll : scrollChildren) {
				if (scroll instanceof ScrollPane) {
					ScrollPane scrollPane = (ScrollPane) scroll;
					Group innerGroup = (Group) ((Group) scrollPane.getContent()).getChildren().get(0);

					for (Node node : innerGroup.getChildren()) {
						if (node instanceof TilePane) {
							TilePane tlPane = (TilePane) node;

							for (Node chartPane : tlPane.getChildren()) {
								Node chart = ((VBox) chartPane).getChildren().get(0);
								if ((chart instanceof DoughnutChart)) {
									donuts.add((DoughnutChart) chart);
								}
							}
						}
					}
				}
			}
		}
		return donuts;
	}

	/**
	 * Looks for GridPane children of TilePanes directly inside each ScrollPane's content group.
	 */
	private ObservableList<GridPane> comparison_getHeatMaps() {
		ObservableList<GridPane> heatMaps = FXCollections.observableArrayList();
		ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();

		if (!scrollChildren.isEmpty()) {
			for (Node scroll : scrollChildren) {
				if (scroll instanceof ScrollPane) {
					ScrollPane scrollPane = (ScrollPane) scroll;
					Group outerGroup = (Group) scrollPane.getContent();

					for (Node node : outerGroup.getChildren()) {
						if (node instanceof TilePane) {
							TilePane tlPane = (TilePane) node;

							for (Node child : tlPane.getChildren()) {
								if ((child instanceof GridPane)) {
									heatMaps.add((GridPane) child);
								}
							}
						}
					}
				}
			}
		}
		return heatMaps;
	}

	/**
	 * Doughnut chart types export every doughnut's data, and the IRad matrices export the
	 * divergence matrix recomputed from the current list.
	 */
	private void comparison_exportCharts() {
		String chartType = comparisonChartList.getSelectionModel().getSelectedItem();
		List<String[]> datas = null;
		switch (chartType) {
		case "Variable IRad":
			datas = comparison_getComparisonChartsData();
			break;
		case "Joining IRad":
			datas = comparison_getComparisonChartsData();
			break;
		case "Clonotype Diversity":
			datas = comparison_getComparisonChartsData();
			break;
		case "Variable IRad Matrix":
			datas = comparison_getShannonDivergenceHeatmapData("Variable");
			break;
		case "Joining IRad Matrix":
			datas = comparison_getShannonDivergenceHeatmapData("Joining");
			break;
		default:
			break;
		}

		if (datas != null) {
			saveRepertoireChartData(datas);
		}
	}

	/**
	 * Snapshots to the plugin folder and adds the images to a layout.
	 */
	private boolean comparison_saveChartPanes() {
		return this.comparison_saveChartPanes(true, VDJ_Explorer.getPluginFolder());
	}

	/**
	 * Asks for a directory starting on the desktop; with toLayout false the PNG files are left
	 * there.
	 */
	private boolean comparison_saveChartPanes(boolean toLayout) {
		File desktopDirectory = JFX_Utilities.getDesktopFile();
		DirectoryChooser fileChooser = new DirectoryChooser();
		fileChooser.setTitle("Save Comparison Graphs");

		fileChooser.setInitialDirectory(desktopDirectory);
		File selectedFile = fileChooser.showDialog(null);
		if (selectedFile == null) {
			DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
			return false;
		}

		return comparison_saveChartPanes(toLayout, selectedFile);
	}

	/**
	 * Writes one image per entry of imagePanes, so it saves whatever the last comparison chart put
	 * there.
	 */
	private boolean comparison_saveChartPanes(boolean toLayout, File directory) {
		List<File> images = new ArrayList<>();

		syso("Images: " + imagePanes.size());

		for (VBox imagePane : imagePanes) {
			File image = comparison_getImageChartFile(imagePane, directory);
			if (image != null) {
				images.add(image);
			} else {
				syso("Null image");
			}
		}

		if (toLayout) {
			return addImagesToLayout(images);
		}
		return false;
	}

	private boolean addImagesToLayout(List<File> images) {
		boolean success = false;

		if (!images.isEmpty()) {
			// The layout name is Comparison_Run_, the run name and three random characters, so
			// settings must hold a run name.
			String layoutName = "Comparison_Run_" + this.settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
			success = JFX_Utilities.addImageToLE(images, VDJ_Explorer.getSample(), layoutName, 2, false, true);
		} else {
			DialogLauncher.showNotificationTrayError("Could not find any images");
		}

		if (success) {
			DialogLauncher.showNotificationTrayInfo("Added images to layout.");
		}
		return false;
	}

	/**
	 * Saves only the pane holding the given doughnut and adds that image to a layout.
	 */
	private void comparison_toLayoutCharts(DoughnutChart doughnutChart) {
		ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();

		if (!scrollChildren.isEmpty()) {
			List<File> images = new ArrayList<>();

			for (Node scroll : scrollChildren) {
				if (scroll instanceof ScrollPane) {
					ScrollPane scrollPane = (ScrollPane) scroll;
					// The same path as comparison_getDoughnutCharts: outer Group, zoomed Group,
					// TilePane, then one VBox per chart.
					TilePane tlPane = (TilePane) ((Group) ((Group) scrollPane.getContent()).getChildren().get(0)).getChildren().get(0);

					for (Node node : tlPane.getChildren()) {
						// The pane holding the given chart matches, and the scan stops at the first
						// hit in each ScrollPane.
						if (node instanceof Pane && ((Pane) node).getChildren().contains(doughnutChart)) {
							Pane chart = (Pane) node;
							File image = comparison_getImageChartFile(chart);

							if (image != null) {
								images.add(image);
							}
							break;
						}
					}
				}
			}
			addImagesToLayout(images);
		}
	}

    /**
     * COMPARISON TAB
     */

    private void comparison_showSaveImage() {

        // hide the pane and dialog after clicking a button

        StackPane stackPaneDialog = new StackPane();
        // To File lets the user pick a directory for the PNGs; To Layout writes them to the plugin
        // folder and adds them to a layout.
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Save VDJ Graph"));
        content.setBody(new Text("Add graph to a layout in SeqGeq or save as PNG?"));
        JFXButton dialogSaveImageButton;
        JFXButton dialogSaveLayoutButton;
        JFXButton cancelExitButton;
        dialogSaveImageButton = new JFXButton("To File");
        dialogSaveLayoutButton = new JFXButton("To Layout");
        cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        dialogSaveLayoutButton.setButtonType(JFXButton.ButtonType.RAISED);
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        // save image
        dialogSaveImageButton.setOnAction(event -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            comparison_saveChartPanes(false);

            event.consume();
        });

        // add to layout
        dialogSaveLayoutButton.setOnAction(event -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            comparison_saveChartPanes();

            event.consume();
        });

        // cancel exit
        cancelExitButton.setOnAction(event -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            event.consume();

        });

        dialogSaveImageButton.setDefaultButton(true);

        stackPaneDialog.setPickOnBounds(false);

        content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
        dialogSaveLayoutButton.setDefaultButton(true);

        stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
        stackPaneDialog.setPrefWidth(1244.0);

        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }

    /// Export graph data to csv

    private void comparison_showExportData() {

        StackPane stackPaneDialog = new StackPane();

        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Save Graph Data"));
        content.setBody(new Text("Save current data in Graph as CSV."));

        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        JFXButton dialogSaveImageButton = new JFXButton("Save");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);

        // save button
        dialogSaveImageButton.setOnAction(event -> {

            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            event.consume();
        });

        // cancel exit
        cancelExitButton.setOnAction(event -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();

            event.consume();

        });

        dialogSaveImageButton.setDefaultButton(true);

        stackPaneDialog.setPickOnBounds(false);

        content.setActions(cancelExitButton, dialogSaveImageButton);

        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
        stackPaneDialog.setPrefWidth(1244.0);

        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }

    /*
     **  RADIAL CHART MENU ACTIONS
     */

    private static void consumeRadialChartEvent(ActionEvent event) {
        event.consume();
    }

    /**
     * The file name is eight random characters in the plugin folder;
     * comparison_getImageChartFile(File) writes a snapshot of the whole comparison pane to it.
     */
    private void saveRadialChartToLayout(ActionEvent event) {
        File outputFile = new File(VDJ_Explorer.getPluginFolderPath(), JFX_Utilities.getRandomString(8));
        String layoutName = "ComparisonChart_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
        JFX_Utilities.addImageToLE(comparison_getImageChartFile(outputFile), VDJ_Explorer.getSample(), layoutName);
        event.consume();
    }

    private void saveRadialChartImage(ActionEvent event) {
        comparison_getImageChart();
        event.consume();
    }

    /**
     * SUNBURST CHART MENU ACTIONS
     */

    private static void consumeSunburstEvent(ActionEvent event) {
        event.consume();
    }

    private void saveSunburstChartToLayout(ActionEvent event) {
        // Same as saveRadialChartToLayout: the whole comparison pane is captured.
        File outputFile = new File(VDJ_Explorer.getPluginFolderPath(), JFX_Utilities.getRandomString(8));
        String layoutName = "ComparisonChart_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
        JFX_Utilities.addImageToLE(comparison_getImageChartFile(outputFile), VDJ_Explorer.getSample(), layoutName);
        event.consume();
    }

    private void addSunburstChartFromMenu(ActionEvent event) {
        addSunburstChart();
        event.consume();
    }

    private void saveSunburstChartImage(ActionEvent event) {
        comparison_getImageChart();
        event.consume();
    }

    // also setting tooltip when update is called
    private static void updatePieTooltip(Tooltip tooltip, PieChart.Data data, ObservableValue observable, Number oldValue, Number newValue) {

        // Keeps the tooltip text in step with a changed slice value.
        tooltip.setText(JFX_Utilities.doubleColon(data.getName(), newValue));
    }

    /**
     * MENU ACTIONS
     * DOUGHNUT
     */

    private void saveDoughnutChartData(DoughnutChart chart, ActionEvent event) {

        List<String[]> data = getDoughnutChartData(chart);
        saveRepertoireChartData(data);
        event.consume();
    }

    private void addDoughnutChartToLayout(DoughnutChart chart, ActionEvent event) {

        comparison_toLayoutCharts(chart);//add donut
        event.consume();
    }

    private static void consumeGraphMenuSaveFileEvent(ActionEvent event) {

        event.consume();
    }

    private static void consumeGraphMenuEditEvent(ActionEvent event) {

        event.consume();
    }

    private void showGraphEditDecorationsFromMenu(ActionEvent event) {

        comparison_showGraphEditDecorations(true);
        event.consume();
    }

    private void onComparisonChartSelected(ObservableValue o, Number oldVal, Number newVal) { // combo box selector selected

        // Ignores repeated selections and a cleared selection, whose new index is -1.
        if (!oldVal.equals(newVal) && newVal.intValue() >= 0) {
            syso("Updating table: " + oldVal + " " + newVal);
            String chartType = comparisonChartList.getItems().get(newVal.intValue());

            comparison_updateComparisonChart(chartType);
        }
    }

    private static void hideExportDialogFromShow(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();
        event.consume();
    }

    /**
     * The dialog is closed before the file chooser for the CSV opens.
     */
    private void saveExportedRepertoireData(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();

        List<String[]> data = getRepertoireStackedChartData();
        saveRepertoireChartData(data);

        event.consume();
    }

    /**
     * Repertoire Context Menu
     **/

    private static void hideSaveImageDialogFromShow(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();
        event.consume();
    }

    private void saveRepertoireImageToLayout(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();
        File outputFile = new File(VDJ_Explorer.getPluginFolderPath(), JFX_Utilities.getRandomString(8));
        // The layout name is the chart title, _Run_, the run name and three random characters.
        String layoutName = (repertoireGraph_Title.getText() + "_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3));
        JFX_Utilities.addImageToLE(getImageRepertoireChart(outputFile), VDJ_Explorer.getSample(), layoutName);
        event.consume();
    }

    // export image of repertoire chart
    private void saveRepertoireImageToFile(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();
        // Asks for a file and writes the chart there.
        getImageRepertoireChart();
        event.consume();
    }

    /*
     * Repertoire graph context menu
     */

    private static void consumeExportChartDataEvent(ActionEvent event) {

        event.consume();
    }

    // consume event
    private static void consumeSaveChartLayoutEvent(ActionEvent event) {

        event.consume();
    }

    // consume event
    private static void consumeSaveChartFileEvent(ActionEvent event) {
        event.consume();
    }

    // consume event and show edit points
    private void showGraphEditDecorationsFromInstalledMenu(ActionEvent event) {
        showGraphEditDecorations(true);
        event.consume();
    }

    private void resizeBarChartToPane(StackedBarChart barChart, ObservableValue obs, Number oldValue, Number newValue) {

        // resize bar chart to the pane width
        if (oldValue != newValue) {
            // Only the width follows the pane; the chart keeps its current height, and the title
            // is resized too.
            barChart.setPrefSize(repertoireChart_Pane.getWidth(), barChart.getHeight());
            //resize title
            repertoireGraph_Title.setPrefWidth(repertoireChart_Pane.getWidth());
        }
    }

    /*
     * REPERTOIRE CHART / TABLE VIEW FILTER (Populations Tab)
     */

    private void filterMetadataByBarValue(XYChart.Data d, MouseEvent e) {

        // set value in repertoire tab text box that will filter table view
        setMetadataTableColumnFilter((String) d.getXValue());
    }

    private void onGraphTypeSelected(ObservableValue o, Number oldVal, Number newVal) {

        // combo box selector selected
        if (!oldVal.equals(newVal) && newVal != null) {
            syso("Updating table: " + oldVal + " " + newVal);
            // Guards against an empty list and the -1 index of a cleared selection.
            if ((!graphTypesList.getItems().isEmpty()) && newVal.intValue() >= 0) {
                String chartType = (graphTypesList.getItems().get(newVal.intValue()));
                // Repertoire Summary shows counts for the current tab; every other type draws a
                // bar chart from the metadata or the clonotypes depending on the tab.
                if (chartType.equalsIgnoreCase("Repertoire Summary")) {
                    if (repertoireShowingMetadataTableView) {
                        updateRepertoireSummaryMetadata();
                    } else {
                        updateRepertoireSummaryClonotype();
                    }
                } else {
                    createRepertoireBarChart(chartType, repertoireShowingMetadataTableView);
                }
            }
        }
    }

    /*
     * POPULATIONS ACTIIONS
     */

    private void addPopulationsWithExport(ActionEvent event) {

         repertoireAddPopulations(true);
        event.consume();
    }

    private void addPopulationsToRepertoire(ActionEvent event) {

         repertoireAddPopulations();
        event.consume();
    }

    /**
     * Clearing the text lets the clonotype filter listener show every clonotype again.
     */
    private void clearRepertoireTableFilter(ActionEvent event) {

        // clear search box and reset data
        repertoireTableFilter.setText("");
        event.consume();

    }

    private void refreshRepertoireTable(ActionEvent event) {

        repertoireTableView.refresh();
    }

    private void resizeRepertoireControls( ObservableValue obs, Number oldValue, Number newValue) {

        repertoireGraph_Title.setPrefWidth(repertoireChart_Pane.getWidth());
        repertoireTableFilter.setPrefWidth(repertoireChart_Pane.getWidth());
        graphTypesList.setPrefWidth(repertoireChart_Pane.getWidth());
    }

    private void refreshRepertoireTableOnKey(KeyEvent event) {

        repertoireTableView.refresh();
    }

    private void clearClonotypeFilter(ActionEvent event) {
        repertoireTableFilter.setText("");
    }

    private void onClonotypeSelectionChanged(ObservableValue o, Number oldVal, Number newVal) {

        // Any index change redraws: the summary when Repertoire Summary is chosen, otherwise the
        // bar chart built from clonotypes.
        if (!oldVal.equals(newVal)) {
            syso("Selected clonotype rows: " + oldVal + " " + newVal);
            String chartType = graphTypesList.getSelectionModel().getSelectedItem();
            if (chartType.equalsIgnoreCase("Repertoire Summary")) {
                updateRepertoireSummaryClonotype();
            } else {
                createRepertoireBarChart(chartType, false);
            }
        }
    }

    private static void applyClonotypeFilter(FilteredList<VDJ_Clonotype> filteredList, ObservableValue observable, String oldValue, String newValue) {

        // An empty filter shows every clonotype; otherwise a clonotype stays if containsAttribute
        // matches the text.
        filteredList.setPredicate(data -> {
            // If filter text is empty, display all clonotypes.
            if (newValue == null || newValue.isEmpty() || data == null) {
                return true;
            }

            return  data.containsAttribute(newValue);

        });
    }

    @SuppressWarnings("Duplicates")
    private void resizeRepertoireTabs(JFXTabPane tabPane, ObservableValue obs, Number oldValue, Number newValue) {

        // resize controls to the pane width
        if (!oldValue.equals(newValue)) {

            // All four controls take the pane's new width.
            populationsActionsHBox.setPrefWidth(repertoireClonotypeTablePane.getWidth());
            tabPane.setPrefWidth(repertoireClonotypeTablePane.getWidth());
            // Resize table width
            repertoireListView.setPrefWidth(repertoireClonotypeTablePane.getWidth());
            repertoireTableView.setPrefWidth(repertoireClonotypeTablePane.getWidth());
        }
    }

    private void rebuildPopulationsCheckList(ActionEvent event) {

        // This creates a check list of populations to process
        createPopulationsCheckList();

    }

    /**
     * Reacts to a population's check changing. Checking merges its barcodes into cellList and
     * unchecks the item again if none map; unchecking releases the cells it owns. In both cases
     * the menu buttons and the samples list are updated afterwards.
     */
    private void onPopulationToggled(ColorListCell item, ObservableList pops, ObservableValue obs, Boolean wasOn, Boolean isNowOn) {

        if (cellListLoaded) {

            if (isNowOn) {
                // add
                syso("Merging cellIDs " + item.toString());

                boolean success = false;

                PopNode pop = findVDJ_Population(item, pops); //add population across all Samples

                if (pop != null) {

                    // show is true so a success notification names the mapped rows.
                    success = addCellIDs(pop, true);//add population cellids to metadata
                    // alert if fail to map
                    if (!success) {
                        DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                        // Unchecking here fires this listener again, which takes the removal path
                        // for the same population.
                        item.setOn(false);
                    }
                }

            } else if (wasOn) {
                // remove
                syso("Removing cellIDs: " + item.toString());

                boolean success = false;
                PopNode pop = findVDJ_Population(item, pops);

                if (pop != null) {
                    // removeCellIDs exports again if the population's IDs were never cached.
                    success = removeCellIDs(pop);
                    if (success) {
                        DialogLauncher.showNotificationTraySuccess("Population's barcodes were removed from metadata row list");
                    }
                }
            }

            toggleAnalysisButtons();

            createPopulationsCheckList();

            populationsTableView.refresh();

        } else {

            // Without loaded cells nothing is merged and the check is taken back.
            DialogLauncher.showMessageDialog(root, "Click to add metadata files.");
            item.setOn(false);
            populationsTableView.refresh();
        }
    }

    private static void applyPopulationFilter(FilteredList<ColorListCell> filteredList, ObservableValue observable, String oldValue, String newValue) {

        // An empty search shows all items; otherwise ColorListCell.contains decides.
        filteredList.setPredicate(data -> {
            // If filter text is empty, display all populations.
            if (newValue == null || newValue.isEmpty()) {
                return true;
            }

            return  data.contains(newValue);

        });
    }

    // Passes focus changes on to focusState
    private void onFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {

        focusState(newValue);
    }

}
