package views;

import au.com.bytecode.opencsv.CSVWriter;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane root;

    /**
     * Panes, scroll panes, vboxes and other layouts to be used for resizing
     */
    @FXML
    private Pane repertoireChart_Pane;
    @FXML
    private VBox repertoireGraphVBox;

    boolean debug = false;

    private JFXListView<VDJ_Clonotype> repertoireListView;

    /**
     * TableView containing RepertoireTableView view
     */
    private TableView<VDJ_Cell> repertoireTableView;

    /**
     * An empty selection falls back to every item in the table. If the table is empty too, this
     * notifies and returns null. A non-empty selection is returned unchanged.
     */
    private ObservableList<VDJ_Cell> checkRepertoireSelection(ObservableList<VDJ_Cell> selection) {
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

        ObservableList<VDJ_Clonotype> selected = repertoireListView.getSelectionModel().getSelectedItems();
        selected = checkClonotypeSelection(selected);

        // Both flags are fixed to true here; they gate each per-chain step below.
        boolean chainA = true;
        boolean chainB = true;
        if (selected != null) {
            for (VDJ_Clonotype clonotype : selected) {
                if (clonotype == null) {
                    continue;
                }
                // These start empty so a chain that a selection does not fill is dropped by the
                // isEmpty checks below. Diversity and CDR3 length fill only attributeA, and an
                // unknown selection text collects nothing.
                String attributeA = "";
                String attributeB = "";
                boolean cdr3Length = false;
                switch (selection) {
                    case "Variable Gene Usage":
                        attributeA = clonotype.variableA();
                        attributeB = clonotype.variableB();
                        break;
                    case "Diversity Gene Usage":
                        attributeA = clonotype.diversityB();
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
                        // The chain letter is appended, so the same sequence on both chains gives
                        // different keys, e.g. "CASSL" becomes "CASSLA" and "CASSLB".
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
                // A null attribute on either chain skips the whole clonotype, including the other
                // chain's valid value.
                if (attributeA == null || attributeB == null) {
                    continue;
                }
                if (chainA && !attributeA.isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA)) {
                    // For CDR3 length the value is the sequence length, stored once per distinct
                    // sequence rather than counted. For example, "CAVRD" maps to 5 however many
                    // clonotypes carry it.
                    if (cdr3Length) {
                        if (!datasetA.containsKey(attributeA)) {
                            datasetA.put(attributeA, attributeA.length());
                        }
                    } else if (datasetA.containsKey(attributeA)) {
                        // Counts occurrences, e.g. three clonotypes sharing one V gene give that
                        // gene a value of 3.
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
        // Chains with no data are left out, so the result may have zero, one or two keys ("TRA",
        // "TRB").
        if (chainA && !datasetA.isEmpty()) {
            datasetRoot.put("TRA", datasetA);
        }

        if (chainB && !datasetB.isEmpty()) {
            datasetRoot.put("TRB", datasetB);
        }

        // datasetRoot already holds these same map objects, so only in-place changes made by
        // sortByValues reach the returned result.
        if (sort) {
            if (chainA) {
                JFX_Utilities.sortByValues(datasetA);
            }
            if (chainB) {
                JFX_Utilities.sortByValues(datasetB);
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
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Graph");

        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"));
        fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());
        // Initial name is "VDJ_", then the chart title, then three random characters. The
        // extension is added by checkFileExtension.
        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));

        File selectedFile = fileChooser.showSaveDialog(null);
        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");

        if (selectedFile == null) {
            DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
            return null;
        }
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
        // The snapshot uses the VBox's current size truncated to int, e.g. 812.6 x 400.2 gives an
        // 812 x 400 image.
        WritableImage writableImage = new WritableImage((int) repertoireGraphVBox.getWidth(), (int) repertoireGraphVBox.getHeight());
        writableImage = repertoireGraphVBox.snapshot(null, writableImage);
        RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
        try {
            // ImageIO.write returns false when no PNG writer accepts the image. The file is
            // returned either way, so a non-null result does not prove the image was written.
            boolean written = ImageIO.write(renderedImage, "PNG", imageFile);
            if (!written) {
                DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
        }
        return imageFile;
    }

    /**
     * Shows a JFXDialog asking whether to save the graph image to a file or
     * to a layout.
     */
    private void showSaveImage() {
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
        dialogSaveImageButton.setOnAction((ActionEvent event) -> _lambda$showSaveImage$32(stackPaneDialog, dialog, event));
        dialogSaveLayoutButton.setOnAction((ActionEvent event) -> _lambda$showSaveImage$33(stackPaneDialog, dialog, event));
        cancelExitButton.setOnAction((ActionEvent event) -> _lambda$showSaveImage$34(stackPaneDialog, dialog, event));
        dialogSaveImageButton.setDefaultButton(true);
        // With pickOnBounds off, clicks on the empty area of the overlay pane reach the controls
        // beneath it.
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
        dialogSaveLayoutButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(747);
        stackPaneDialog.setPrefWidth(1244);
        // The dialog's StackPane is added as a child of root, and the dialog is shown inside it at
        // the fixed 1244 x 747 preferred size.
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Shows a dialog to save the current graph data as CSV.
     */
    private void showExportData() {
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Save Graph Data"));
        content.setBody(new Text("Save current data in Graph as CSV."));
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton dialogSaveImageButton = new JFXButton("Save");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        dialogSaveImageButton.setOnAction((ActionEvent event) -> _lambda$showExportData$35(stackPaneDialog, dialog, event));
        cancelExitButton.setOnAction((ActionEvent event) -> _lambda$showExportData$36(stackPaneDialog, dialog, event));
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(cancelExitButton, dialogSaveImageButton);
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(747);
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
            // Only the first child is read, and it is cast to StackedBarChart. Any other node type
            // throws, which is caught below and reported as an export error.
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

            // Series with the same name are merged into one population row. Values for the same
            // gene within that population are summed, e.g. 3 and 2 give 5.
            for (XYChart.Series<String, Number> data : barChart.getData()) {
                String pop = data.getName();
                HashMap<String, Integer> currMap;
                if (!popMap.containsKey(pop)) {
                    currMap = new HashMap<>();
                    popMap.put(pop, currMap);
                    popNames.add(pop);
                } else {
                    currMap = popMap.get(pop);
                }
                for (XYChart.Data<String, Number> subData : data.getData()) {
                    String gene = subData.getXValue();
                    Integer geneCount = subData.getYValue().intValue();
                    if (!currMap.containsKey(gene)) {
                        currMap.put(gene, geneCount);
                        genes.add(gene);
                    } else {
                        currMap.put(gene, (currMap.get(gene)) + geneCount);
                    }
                }
                popMap.put(pop, currMap);
            }
            // Gene columns are sorted alphabetically. Population rows follow HashMap key order,
            // not the order of the series in the chart.
            Collections.sort(genes);
            //HEADER
            int colHeader = 0;
            String[] header = new String[genes.size() + 1];
            // The top-left cell is a blank placeholder above the population name column.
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
                        // A gene that a population never reported is written as 0, so every row
                        // has genes.size() + 1 cells.
                        line[col] = "0";
                    }
                    col++;
                }
                dataOut.add(line);
            }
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
        // A string without commas is returned as the same instance.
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
            // The file is opened before this check, so null data still creates or truncates the
            // chosen file.
            if (data == null) {
                DialogLauncher.showNotificationTrayError("Data was null, could not write Repertoire Chart out, try again.");
                return false;
            }
            csvWriter.writeAll(data);
            // Success is reported to the user only when debug is set.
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

        URL url = VDJ_Explorer.class.getResource("/views/Export_Populations.fxml");
        try {
            url = new File(VDJ_Explorer.getPluginFolder(), "Export_Populations.fxml").toURI().toURL();
        } catch (MalformedURLException ex) {
            Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
        }

        FXMLLoader fxmlLoader = new FXMLLoader();
        Export_Populations_Controller exportPopController = new Export_Populations_Controller() {
        };
        // Classes named in the FXML are resolved through JFX_Initializer's class loader.
        fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setController(exportPopController);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            syso("Could not get FXML for pops dialog");
        }
        // If loading failed, getRoot returns null and the dialog is shown with no body.
        Parent dialogBody = fxmlLoader.getRoot();

        exportPopController.setController(this);
        exportPopController.setDialog(dialog);
        exportPopController.setRoot(stackPaneDialog);
        exportPopController.setSampleNameField(VDJ_Explorer.getSample().getName());

        // The barcode count comes from the explicit table selection only. Unlike
        // checkRepertoireSelection, it does not fall back to all items.
        ObservableList<VDJ_Cell> selected = this.repertoireTableView.getSelectionModel().getSelectedItems();
        if (selected != null) {
            exportPopController.setBarcodeCount(selected.size());
        }

        String columFilter = getColumnFiltersString();
        // A name already used in the workspace gets "_unique" appended once, e.g. "CD4" becomes
        // "CD4_unique". The new name is not checked again.
        if (getWorkspacePopNames().contains(columFilter)) {
            columFilter = columFilter + "_unique";
        }
        exportPopController.setPopulationNameField(columFilter);

        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(747);
        stackPaneDialog.setPrefWidth(1244);
        content.setPadding(Insets.EMPTY);
        content.setBody(dialogBody);
        this.root.getChildren().addAll(stackPaneDialog);

        dialog.show();
    }

}
