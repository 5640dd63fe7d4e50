package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.DemoModeException;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import renlelio.DoughnutChart;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;
import renlelio.ZoomHandler;

public class VDJ_Main_Controller implements Initializable {

    /*
        ------- Class Variables --------
     */
    @FXML
    private AnchorPane comparisonChartPane;
    @FXML
    private AnchorPane comparisonChartPane_Right;

    @FXML
    private JFXComboBox<String> comparisonChartList;

    @FXML
    private SplitPane comparisonGraphSplitPane;


    VDJ_Settings settings = null;
    /**
     * {@link ObservableList} to store the JavaFX Nodes for all of the Charts
     * that exist on the UI.
     */
    ObservableList<VBox> imagePanes = FXCollections.observableArrayList();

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
            syso("Merging population CSV: " + mergeFile.getAbsolutePath() + " pop: " + pop.getName());
            FJFileRef mergeFileRef = FJFileRefFactory.make(mergeFile.getAbsolutePath());
            if (mergeFileRef != null) {
                syso("FJFileRef created: " + mergeFileRef.getLocalFilepath());
                Sample sample = pop.getSample();
                if (sample != null) {
                    syso("Sample: " + sample.getName());
                    // The population's sample must be a CSVSample; any other sample type makes
                    // this cast throw ClassCastException, which is not caught here.
                    CSVSample csvSample = (CSVSample) sample;
                    syso("CSVSample created from: " + csvSample.getName());

                    boolean success = false;
                    try {
                        // DemoModeException and NullPointerException are caught and logged, and
                        // success stays false. Returns false as well when the file reference or
                        // the sample is null, or when an IOException occurs.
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
        VBox stPane = new VBox();
        JFXColorPickerSquare popColor;
        HBox popColorBox;
        double popColorWidth = 0;
        Text colorText;
        ObservableMap<VDJ_Population, JFXColorPickerSquare> colorMap = settings.getPopColorMap();
        for (Map.Entry<VDJ_Population, JFXColorPickerSquare> entry : colorMap.entrySet()) {
            VDJ_Population population = entry.getKey();
            popColor = entry.getValue();
            // Each call replaces the picker's previous handler rather than adding one, so
            // rebuilding the palette does not stack redraws.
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
            // The pickers are shared instances from settings. Since a JavaFX node has only one
            // parent, adding one here removes it from the box built by any earlier call.
            popColorBox.getChildren().setAll(popColor, colorText);
            popColor.toBack();
            stPane.getChildren().addAll(popColorBox);
        }

        ScrollPane colorPalettePane = new ScrollPane(stPane);
        colorPalettePane.setStyle("-fx-background-color: white;");
        stPane.setStyle("-fx-background-color: white;");
        comparisonChartPane_Right.setStyle("-fx-background-color: white;");
        colorPalettePane.setVisible(true);

        // Slide out the Color Palette on the comparison tab.
        if (toggle) {
            double[] pos = comparisonGraphSplitPane.getDividerPositions();
            // A first divider below 1.0 means the palette is showing, so toggling collapses it.
            // Otherwise the palette opens to 15% of the width.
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

        // These labels must match the case strings in comparison_updateComparisonChart exactly;
        // any other text draws nothing.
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
        // Unlike the JSD doughnut view, this view clears the pane first and then opens the colour
        // palette.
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
            applyCustomColorPieChart(pieChartData);

            VBox chartPane = new VBox(chart);

            charts.add(chartPane);
        }

        tlPane.getChildren().setAll(charts);

        // Replaces the previous contents, so imagePanes holds only the charts of the view
        // currently shown.
        imagePanes.setAll(charts);

        // The zoom handler gets the inner group, while the outer group wraps it. Because a Group's
        // bounds include its children's transforms, scaling the inner group changes the size the
        // ScrollPane sees.
        Group innerGroup = new Group(tlPane);
        Group outerGroup = new Group(innerGroup);

        ScrollPane scroll = new ScrollPane();
        scroll.setContent(outerGroup);
        scroll.setOnScroll(new ZoomHandler(innerGroup));
        scroll.setStyle("-fx-background-color: white;");
        int offset = 0;
        // Sizes are copied from the pane's current width and height, not bound. Later resizing of
        // comparisonChartPane does not resize the chart area.
        scroll.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        tlPane.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
        tlPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        comparisonChartPane.getChildren().setAll(scroll);
        comparison_showGraphEditDecorations(true);
    }

    /**
     * Display a series of DoughnutCharts to visualize the Jensen-Shannon
     * Divergence for each population relative to all other populations.
     *
     */
    private void comparison_addShannonDivergenceDoughnutChart(String gene) {

        TilePane tlPane = new TilePane();

        ObservableList<VBox> charts = FXCollections.observableArrayList();
        HashMap<String, ObservableList<PieChart.Data>> mapJSD = comparison_getJSDPieChart(gene);

        tlPane.setStyle("-fx-background-color: white;");
        syso("JSD size: " + mapJSD.size());

        for (String population : mapJSD.keySet()) {
            ObservableList<PieChart.Data> pieChartData = mapJSD.get(population);
            // The map lookup must use the raw key before it is replaced by the parsed display
            // name; the map keys themselves are unchanged.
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
     * Maps a value to a CSS background colour within the range min..max. The colour channel is 250
     * * (value - min) / (max - min), truncated to an int. For example, min 0, max 1 and value 0.8
     * give 200 and a mid of 0.5, so the result is rgba(200,0,0,1). A value of 0.2 gives 50 and
     * lands at or below mid, so the result is rgba(0,0,50,1).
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
        // Values above the midpoint of the range go to the red channel and the rest go to the blue
        // channel, using the same intensity.
        if (value > mid) {
            color = "-fx-background-color: rgba(" + red + "," + g + "," + b + "," + alpha + ");\n";
        } else {
            color = "-fx-background-color: rgba(" + b + "," + g + "," + red + "," + alpha + ");\n";
        }

        return color;
    }

    /**
     * Builds a table of strings from the JSD matrix. The first row is "VDJ_" + gene followed by
     * the population keys, and every later row is a key followed by its values. Header and row
     * order both come from the same HashMap, so columns stay aligned.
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
                // String concatenation turns a null element into the text "null" rather than
                // failing.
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
        TilePane vBox = new TilePane();
        vBox.setStyle("-fx-background-color: white;");
        HashMap<String, Double[]> popMap = comparison_getJSDConfusionMatrix(gene);

        Set<String> pops = popMap.keySet();

        int innerRow = 0;
        GridPane grid = new GridPane();

        double min = 0, max = 1;
        boolean first = false;
        for (Map.Entry<String, Double[]> entry : popMap.entrySet()) {
            Double[] value = entry.getValue();
            for (Double cell : value) {
                // Cells equal to 100 are left out of the colour range, so min and max come only
                // from the other cells. If no cell qualifies, the starting values 0 and 1 are
                // kept.
                if (cell != 100) {
                    // The first counted cell seeds both min and max, which is why the else-if
                    // below cannot miss a new minimum.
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

            // The first column holds the population's display name, and values start at column 1.
            grid.add(new JFXButton(popName), 0, innerRow);
            int innerColumn = 1;
            for (int i = 0; i < values.length; i++) {
                JFXButton valButton = new JFXButton(values[i] + "");
                Pane pane = new Pane(valButton);
                // Cells left of the diagonal (column index below row index) are blanked and
                // striped by row parity instead of coloured; the tooltip still shows the value.
                // Rows and columns line up only because both follow the iteration order of the
                // same popMap.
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
                // Centres the value horizontally in its cell: (pane width - button width) / 2. For
                // example, 120 and 50 give 35.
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
        // These labels come from popMap's keySet, which iterates in the same order as the entrySet
        // that built the rows. This keeps each bottom label under its matching column as long as
        // the map is not changed in between.
        for (String pop : pops) {
            pop = parseClonotypePopulation(pop);
            JFXButton popButton = new JFXButton(pop);
            popButton.setRotate(-45);
            Pane paneTop = new Pane(popButton);
            // Reserves 10 pixels of height per character so the label still fits once it is
            // rotated by -45 degrees.
            paneTop.setMinHeight(popButton.getText().length() * 10);
            grid.add(paneTop, index, innerRow);
            // Places the rotated label at the pane height minus four fifths of its width. For
            // example, height 120 and width 100 give a y of 40.
            popButton.layoutYProperty().bind(paneTop.heightProperty()
                    .subtract(popButton.widthProperty().subtract(popButton.widthProperty().divide(5))));

            GridPane.setVgrow(paneTop, Priority.ALWAYS);

            index++;
        }
        // The bottom label row takes one grid row after all value rows.
        innerRow++;

        VBox chartPane = new VBox(grid);

        imagePanes.setAll(chartPane);

        Group innerGroup = new Group(chartPane);
        Group outerGroup = new Group(innerGroup);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(outerGroup);
        scrollPane.setOnScroll(new ZoomHandler(innerGroup));

        ScrollPane scroll = new ScrollPane(chartPane);
        scroll.setStyle("-fx-background-color: white;");
        int offset = 0;
        scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        comparisonChartPane.getChildren().setAll(scroll);

    }

    /**
     * Display a heat map to visualize a comparison of Clonotype Diversity
     * between all populations. The heat map shows: Unique Clonotypes,
     * Concensus Clonotypes, and Frequency of Unique.
     */
    private void comparison_addClonotypeDiversityHeatMap() {
        TilePane vBox = new TilePane();
        vBox.setStyle("-fx-background-color: white;");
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

        // Each row is replaced below by a copy sized to its own array, so the 3 here is not
        // enforced. Every value array still needs at least three entries for the column split that
        // follows.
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
        // Sorted copies of each column give per-column min and max. The three columns are each
        // coloured against their own range, not a shared one. If popMap is empty, reading the
        // first element throws ArrayIndexOutOfBoundsException.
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
                // Column index picks the range: 0 is unique, 1 is concensus, 2 is frequency. Any
                // further entries get no colour.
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

        ScrollPane scroll = new ScrollPane(chartPane);
        scroll.setStyle("-fx-background-color: white;");

        comparisonChartPane.setStyle("-fx-background-color: white;");
        vBox.setStyle("-fx-background-color: white;");
        grid.setStyle("-fx-background-color: white;");
        chartPane.setStyle("-fx-background-color: white;");
        int offset = 0;
        scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

        comparisonChartPane.getChildren().setAll(scroll);
    }

}
