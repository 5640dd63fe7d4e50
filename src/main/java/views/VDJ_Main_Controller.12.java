package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.core.nodes.PopNode;
import java.io.File;
import java.util.List;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import renlelio.ColorListCell;
import renlelio.DoughnutChart;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;

public class VDJ_Main_Controller implements Initializable {

    /**
     * Stays null until settings are assigned. Any export that builds a layout name from the run
     * name needs it set first.
     */
    VDJ_Settings settings = null;

    // MAIN
    @FXML
    private AnchorPane root;

    // Populations Actions
    @FXML
    private JFXListView<ColorListCell> populationsTableView;

    // Comparison Tab
    boolean cellListLoaded = false;
    @FXML
    private JFXComboBox<String> comparisonChartList;

    // Repertoire Tab
    @FXML
    private JFXComboBox<String> graphTypesList;
    @FXML
    private Pane repertoireClonotypeTablePane;
    @FXML
    private JFXButton repertoireGraph_Title;
    @FXML
    private HBox populationsActionsHBox;
    @FXML
    private Pane repertoireChart_Pane;
    @FXML
    private JFXTextField repertoireTableFilter;
    boolean repertoireShowingMetadataTableView = true;
    private JFXListView<VDJ_Clonotype> repertoireListView;
    private TableView<VDJ_Cell> repertoireTableView;

    /**
     * COMPARISON TAB
     */

    private void comparison_showSaveImage() {

        // hide the pane and dialog after clicking a button

        StackPane stackPaneDialog = new StackPane();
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
            // The overlay is hidden and disabled before the dialog closes, so it stops catching
            // mouse input. Closing only hides the pane; it stays a child of root.
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            // Passing false sends the charts to an image file. The no-argument call in the layout
            // handler adds them to a layout instead.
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

        // Without bounds picking, clicks on the empty parts of this full-size overlay fall through
        // to the controls underneath, so only the dialog itself takes input.
        stackPaneDialog.setPickOnBounds(false);

        content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
        dialogSaveLayoutButton.setDefaultButton(true);

        // A fixed size, not bound to root's size.
        stackPaneDialog.setPrefHeight(747.0);
        stackPaneDialog.setPrefWidth(1244.0);

        // Each call adds a new overlay pane to root, so every dialog gets its own pane and
        // handlers.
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

        // Cancel comes first and Save last here, unlike the save-image dialog, which lists its
        // save buttons first.
        content.setActions(cancelExitButton, dialogSaveImageButton);

        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(747.0);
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

    private void saveRadialChartToLayout(ActionEvent event) {
        // Gives the image file a random 8-character name in the plugin folder, so repeated exports
        // do not overwrite each other.
        File outputFile = new File(VDJ_Explorer.getPluginFolderPath(), JFX_Utilities.getRandomString(8));
        // A 3-character random suffix keeps layout names apart when the same run is exported more
        // than once, e.g. "ComparisonChart_Run_" + run name + "_" + 3 random characters.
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

        // Runs on each value change, so the tooltip always shows the slice name with its current
        // value.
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

    private static void consumeGraphMenuAddEvent(ActionEvent event) {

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

        // A cleared selection reports index -1, so only non-negative indices are looked up. This
        // keeps the get call in range.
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

    private void saveExportedRepertoireData(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();

        // Rows come from the stacked chart currently shown. They are saved through the same
        // routine as doughnut chart data.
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
        // The layout name starts with the current chart title, so the exported layout shows which
        // repertoire graph it came from.
        String layoutName = (repertoireGraph_Title.getText() + "_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3));
        JFX_Utilities.addImageToLE(getImageRepertoireChart(outputFile), VDJ_Explorer.getSample(), layoutName);
        event.consume();
    }

    // export image of repertoire chart
    private void saveRepertoireImageToFile(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {

        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();
        getImageRepertoireChart();
        event.consume();
    }

    /*
     * Repertoire graph context menu
     */

    private static void consumeContextMenuEventA(ActionEvent event) {

        event.consume();
    }

    // consume event
    private static void consumeContextMenuEventB(ActionEvent event) {

        event.consume();
    }

    // consume event
    private static void consumeContextMenuEventC(ActionEvent event) {
        event.consume();
    }

    // consume event and show edit points
    private void showGraphEditDecorationsFromInstalledMenu(ActionEvent event) {
        showGraphEditDecorations(true);
        event.consume();
    }

    private void resizeBarChartToPane(StackedBarChart barChart, ObservableValue obs, Number n, Number n1) {

        // resize bar chart to the pane width
        if (n != n1) {
            // Only the width follows the pane; the chart keeps its current height. The title is
            // widened too so it stays aligned over the chart.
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
            // Checked before indexing, so a selection event that fires while the item list is
            // empty or cleared cannot index into it.
            if ((!graphTypesList.getItems().isEmpty()) && newVal.intValue() >= 0) {
                String chartType = (graphTypesList.getItems().get(newVal.intValue()));
                // The match ignores case. The summary view is the only type that does not build a
                // bar chart. It picks the metadata or clonotype variant from the current table
                // mode.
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

    private void clearRepertoireTableFilter(ActionEvent event) {

        // clear search box and reset data
        repertoireTableFilter.setText("");
        event.consume();

    }

    private void refreshRepertoireTable(ActionEvent event) {

        repertoireTableView.refresh();
    }

    /**
     * The title, filter box and graph-type selector are all kept at the chart pane's width.
     */
    private void resizeRepertoireControls( ObservableValue obs, Number n, Number n1) {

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

        if (!oldVal.equals(newVal)) {
            syso("Selected clonotype rows: " + oldVal + " " + newVal);
            String chartType = graphTypesList.getSelectionModel().getSelectedItem();
            if (chartType.equalsIgnoreCase("Repertoire Summary")) {
                updateRepertoireSummaryClonotype();
            } else {
                // A clonotype row selection always draws in clonotype mode (false), whatever the
                // metadata flag says. This assumes a graph type is already selected in the combo
                // box.
                createRepertoireBarChart(chartType, false);
            }
        }
    }

    private static void applyClonotypeFilter(FilteredList<VDJ_Clonotype> filteredList, ObservableValue observable, String oldValue, String newValue) {

        filteredList.setPredicate(data -> {
            // If filter text is empty, display all clonotypes.
            if (newValue == null || newValue.isEmpty() || data == null) {
                return true;
            }

            return  data.containsAttribute(newValue);

        });
    }

    @SuppressWarnings("Duplicates")
    private void resizeRepertoireTabs(JFXTabPane tabPane, ObservableValue obs, Number n, Number n1) {

        // resize controls to the pane width
        if (!n.equals(n1)) {

            // Every control in the clonotype area is kept at that pane's width, so the tabs, list
            // and table line up.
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

    private void onPopulationToggled(ColorListCell item, ObservableList pops, ObservableValue obs, Boolean wasOn, Boolean isNowOn) {

        // Populations can only be merged once metadata cell lists are loaded. Otherwise the toggle
        // is undone and the list refreshed, so the check box stays off.
        if (cellListLoaded) {

            if (isNowOn) {
                // add
                syso("Merging cellIDs " + item.toString());

                boolean success = false;

                PopNode pop = findVDJ_Population(item, pops); //add population across all Samples

                if (pop != null) {

                    // If the barcodes fail to map, the item is switched back off so its check
                    // state matches the metadata row list.
                    success = addCellIDs(pop, true);//add population cellids to metadata
                    // alert if fail to map
                    if (!success) {
                        DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                        item.setOn(false);
                    }
                }

            } else if (wasOn) {
                // remove
                syso("Removing cellIDs: " + item.toString());

                boolean success = false;
                PopNode pop = findVDJ_Population(item, pops);

                if (pop != null) {
                    success = removeCellIDs(pop);
                    if (success) {
                        DialogLauncher.showNotificationTraySuccess("Population's barcodes were removed from metadata row list");
                    }
                }
            }

            // After any add or remove, the analysis buttons are updated first, then the check list
            // is rebuilt, and only then is the list view refreshed to show the new state.
            toggleAnalysisButtons();

            createPopulationsCheckList();

            populationsTableView.refresh();

        } else {

            DialogLauncher.showMessageDialog(root, "Click to add metadata files.");
            item.setOn(false);
            populationsTableView.refresh();
        }
    }

    private static void applyPopulationFilter(FilteredList<ColorListCell> filteredList, ObservableValue observable, String oldValue, String newValue) {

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
