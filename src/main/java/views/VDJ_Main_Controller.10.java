package views;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXListView;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.hansolo.fx.radialchart.ChartDataRadial;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import renlelio.DoughnutChart;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;
import galvebex.JFX_Utilities;
import galvebex.JSD;
import galvebex.VDJ_Utilities;

/**
 * Controller for the main view. root anchors the chart context menu, and the comparison methods
 * read clonotypes from repertoireListView's current items.
 */
public class VDJ_Main_Controller implements Initializable {

    @FXML private AnchorPane root;
    VDJ_Settings settings = null;

    private JFXListView<VDJ_Clonotype> repertoireListView;

    /**
     * Apply the user defined population colour to each matching Pie Chart slice.
     *
     * @param pieChartData (PieChart.Data)
     */
    private void applyPopColorPieChartData(ObservableList<PieChart.Data> pieChartData) {
        //Iterate over user defined population colours
        ObservableMap<VDJ_Population,JFXColorPickerSquare> popColorMap = settings.getPopColorMap();
        for(int i = 0;i<pieChartData.size();i++)
        {
            PieChart.Data data = pieChartData.get(i);
            String popName = data.getName();
            // Slice names pass through parseClonotypePopulation and trim before a case-insensitive
            // comparison with the population names.
            popName = parseClonotypePopulation(popName).trim();
            sysom("Data name: "+popName);
            // The first matching population wins. Slices with no match keep their current colour.
            for(VDJ_Population population : popColorMap.keySet())
            {
                String curr = population.name();
                sysom("-->"+curr);
                if(curr.equalsIgnoreCase(popName))
                {
                    Color color = (Color) popColorMap.get(population).getValue();
                    String hex2 = "#" + Integer.toHexString(color.hashCode());
                    sysom(color.toString()+" "+hex2);
                    data.getNode().setStyle("-fx-pie-color: "+hex2+";");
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
        int r = 200, g = 50, b = 50;
        if (pieChartData.size() > 0) {
            int step = 100 / pieChartData.size();
            // Integer division. With 4 slices smallStep is 50, giving rgb(200,50,50),
            // (150,100,100), (100,150,150), (50,200,200). With more than 200 slices it is 0 and
            // every slice shares one colour.
            int smallStep = 200 / pieChartData.size();
            //Sort pieData (Autumn Colouring on Smallest -> Largest)
            Collections.sort(pieChartData, new Comparator<PieChart.Data>() {
                @Override
                public int compare(PieChart.Data o1, PieChart.Data o2) {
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

                // getNode() is null until the data belongs to a rendered chart, so call this only
                // after the data has been added.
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
        editChart.setOnAction(event -> _lambda$addGraphContextMenu$41(event));

        FontAwesomeIconView changeTitleIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
        changeTitle.setGraphic(changeTitleIcon);
        changeTitle.setOnAction(event -> _lambda$addGraphContextMenu$42(event));

        FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
        saveChartFile.setGraphic(saveChartFileIcon);
        saveChartFile.setOnAction(event -> _lambda$addGraphContextMenu$43(event));

        FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
        saveChartLayout.setGraphic(saveChartLayoutIcon);
        saveChartLayout.setOnAction(event -> _lambda$addGraphContextMenu$44(chart, event));

        FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
        exportChartData.setGraphic(exportChartIcon);
        exportChartData.setOnAction(event -> _lambda$addGraphContextMenu$45(chart, event));

        //Add the options and action listener
        tableContextMenu.getItems().addAll(editChart);
        //Add listener to the chart
        chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Any click while the menu is showing only hides it. A non-primary click opens it
                // at the pointer's screen position, owned by root.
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
            Tooltip tooltip = new Tooltip(JFX_Utilities.doubleColon(data.getName(), data.getPieValue()));
            Tooltip.install(data.getNode(), tooltip);
            data.pieValueProperty().addListener((observable, oldValue, newValue) -> _lambda$null$46(tooltip, data, observable, oldValue, newValue));
        });
    }

//<editor-fold defaultstate="collapsed" desc="Comparisons">
    private HashMap<String, HashMap<String, Integer>> getJSDGenes(String gene) {
        syso("Getting attributes from clonotypes");
        HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();

        ObservableList<VDJ_Clonotype> selected = repertoireListView.getItems();
        if (selected != null) {
            syso("Selected size: " + selected.size());
            // With these flags, only chain A attributes are counted. Both chains must still be
            // assigned for the clonotype to be counted at all.
            boolean chainA = true, chainB = false;

            for (VDJ_Clonotype clonotype : selected) {
                String attributeA = "", attributeB = "";
                // Only "Variable" and "Joining" set attributes. Any other value leaves both as
                // empty strings.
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
                    // Each population's cell count is the size of its cell-ID list. Example:
                    // {P1:[c1,c2], P2:[c3]} with variableA "V1" gives P1 {V1:2} and P2 {V1:1}. A
                    // second such clonotype with 3 P1 cells makes P1 {V1:5}.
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
        // Counts filtered cells per parsed population name. Cells whose names parse to the same
        // string are counted together.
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
            // One radial entry per population, all in the scene's selected colour.
            ChartDataRadial currData = new ChartDataRadial(key, value, JFX_Utilities.getSceneSelecteddolor());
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
            // This only replaces the value of a key that already exists, so the map does not
            // change structurally while its entrySet is being iterated.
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
                // Index i means geneNames.get(i) in every population's array, so arrays line up
                // gene by gene. After zero-filling, geneMap.size() equals geneNames.size().
                // Example: P1 {A:2} and P2 {B:3} give geneNames [A,B], so P1 becomes [2,0] and P2
                // becomes [0,3].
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
        HashMap<String, Double[]> map = new HashMap<>();

        //Generate comparison maps
        HashMap<String, List<VDJ_Clonotype>> clonoMap = new HashMap<>();
        ObservableList<VDJ_Clonotype> clonotypes = repertoireListView.getItems();
        // A clonotype is added to the list of every population in its cell-ID map, so the same
        // clonotype can appear in several lists.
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
                            // A match needs both identifiers equal, ignoring case. Matches are
                            // counted per pair, so one outer clonotype found in two other
                            // populations adds 2.
                            if (outerCDR3A.equalsIgnoreCase(innerCDR3A) && outerCDR3B.equalsIgnoreCase(innerCDR3B)) {
                                concensus += 1;
                            }
                        }
                    }

                }
            }
            //The total sum clonotypes - concensus = unique
            double nonConcensus = outerClonotypes.size() - concensus;
            // "%.0f" rounds to a whole number. "%.2f" in the next lines keeps two decimals.
            pieData[0] = Double.parseDouble(String.format("%.0f", nonConcensus));
            pieData[1] = Double.parseDouble(String.format("%.0f", concensus));
            pieData[2] = Double.parseDouble(String.format("%.2f", (concensus / nonConcensus) * 100d));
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
                    pieData.add(new PieChart.Data(popOnly, Double.parseDouble(String.format("%.2f", resultValue))));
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
            // Column order follows popMap's iteration order. popMap is not modified here, so every
            // row uses the same column order, and it matches the order of the row keys.
            for (Map.Entry<String, Double[]> innerPops : popMap.entrySet()) {
                String comparatorPop = innerPops.getKey();
                //Matching populations get a fixed value
                if (!comparatorPop.equalsIgnoreCase(mainPop)) {
                    //Establish inner group
                    Double[] innerArray = innerPops.getValue();
                    double resultValue = performJSD(outerArray, innerArray);
                    dataArray[i] = Double.parseDouble(String.format("%.2f", resultValue));
                } else {
                    // The diagonal, where a population meets itself, is fixed at 100 instead of
                    // being computed.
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
        // Starts at 1, so a length mismatch or any exception returns 1. An exception includes
        // unboxing a null element.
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
                // Each array is scaled so that it sums to 100. Example: [2,0,2] becomes [50,0,50]
                // and [1,3,0] becomes [25,75,0]. The divergence then compares shapes, not absolute
                // cell counts.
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


}
