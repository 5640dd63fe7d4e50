/*
 * Opens the repertoire page after files are imported and populations switched on. Each test checks
 * the cell table, clonotype list, usage buttons or stacked bar chart against the parsed cells.
 * Charts are read from the first child of the chart pane. Clicks on bars, gene buttons and the
 * chart are fired as synthetic mouse events inside fx. Two tests write a small contigs CSV, built
 * with contig under the real file's header, so that pairing and chain handling can be checked on a
 * few known rows. The chart type is chosen either through the graphTypesList combo box or through
 * the controller's summary handlers.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTabPane;
import com.treestar.flowjo.application.leditor.Layout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;

class RepertoireTest extends PluginTestBase {

    @Test
    void showsTableClonotypesAndSummaryOfMappedCells() throws Exception {
        // Before any import, opening the repertoire shows the metadata hint. After an import with
        // no population on, it shows the assign hint instead.
        call(controller, "openRepertoire", (Object) null);
        assertTrue(texts().contains("Load a metadata file and then assign populations."));
        importFile(CONTIGS);
        call(controller, "openRepertoire", (Object) null);
        assertTrue(texts().contains("Assign populations to loaded CSV files."));

        // The table must hold exactly the owned cells of the populations passed to openRepertoire.
        openRepertoire("CD4 T cells", "CD8 T cells");
        assertTrue(fx(() -> PluginStartTest.lookup("#pane_Repertoire").isVisible()));
        List<VDJ_Cell> owned = cells().stream().filter(VDJ_Cell::owned).collect(Collectors.toList());
        TableView<VDJ_Cell> table = get(controller, "repertoireTableView");
        assertEquals(owned.size(), fx(() -> table.getItems().size()));
        // Every column must give a non-null value for the first row, with the column title as the
        // failure message.
        fx(() -> {
            for (TableColumn<VDJ_Cell, ?> column : table.getColumns()) {
                assertNotNull(column.getCellObservableValue(0).getValue(), column.getText());
            }
            return null;
        });

        // There is one clonotype per distinct CDR3 identifier among owned cells, leaving out
        // Not_Assigned. The list is ordered by totalRowsAll from largest down.
        List<VDJ_Clonotype> clonotypes = clonotypes();
        assertEquals(owned.stream().map(VDJ_Cell::identifierCDR3).filter(id -> !id.equals("Not_Assigned")).distinct().count(),
                clonotypes.size());
        assertEquals(clonotypes.stream().sorted(Comparator.comparing(VDJ_Clonotype::totalRowsAll).reversed()).collect(Collectors.toList()),
                clonotypes);
        // The largest clonotype in the sample data pairs a TRA and a TRB chain with these CDR3
        // sequences.
        VDJ_Clonotype top = clonotypes.get(0);
        assertEquals(List.of("TRA", "TRB", "CAVHVDPEIHHF", "CASSSEFEHLMMF"),
                List.of(top.heavyChain(), top.lightChain(), top.getSequenceA(), top.getSequenceB()));

        // The usage buttons show their counts as text: clonotypes, owned cells and distinct
        // variable genes.
        assertEquals(clonotypes.size() + "", text("usage_clonotype"));
        assertEquals(owned.size() + "", text("usage_cells"));
        assertEquals(owned.stream().map(VDJ_Cell::variableGene).distinct().count() + "", text("usage_variable"));
    }

    @Test
    void chartsCountAttributesPerPopulationAndFilterTheTable() throws Exception {
        importFile(CONTIGS);
        openRepertoire("CD4 T cells", "CD8 T cells");

        // Each bar's height is the number of cells of that population with that variable gene.
        // Series names are trimmed before comparing, so they may carry padding.
        call(controller, "summary_variable", (Object) null);
        StackedBarChart<String, Number> chart = chart();
        for (String population : new String[]{"CD4 T cells", "CD8 T cells"}) {
            XYChart.Series<String, Number> series = chart.getData().stream()
                    .filter(s -> s.getName().trim().equals(population)).findFirst().get();
            for (XYChart.Data<String, Number> bar : series.getData()) {
                assertEquals(cells().stream().filter(c -> c.owningPopulation().equals(population)
                        && c.variableGene().equals(bar.getXValue())).count(), bar.getYValue().longValue());
            }
        }

        // A primary single click on a bar filters the table to the cells with that bar's gene.
        XYChart.Data<String, Number> bar = chart.getData().get(0).getData().get(0);
        fx(() -> {
            bar.getNode().fireEvent(click(MouseButton.PRIMARY, 1));
            return null;
        });
        TableView<VDJ_Cell> table = get(controller, "repertoireTableView");
        List<VDJ_Cell> shown = fx(() -> List.copyOf(table.getItems()));
        assertFalse(shown.isEmpty());
        assertTrue(shown.stream().allMatch(c -> c.variableGene().equals(bar.getXValue())));

        JFXComboBox<String> graphTypes = get(controller, "graphTypesList");
        fx(() -> {
            // Choosing the CDR3 chart by its combo text rebuilds the chart, so the bar is read
            // again from chart() rather than reused.
            graphTypes.getSelectionModel().select("Complementary Determining Region 3 Sequence");
            return null;
        });
        XYChart.Data<String, Number> cdr3 = chart().getData().get(0).getData().get(0);
        fx(() -> {
            cdr3.getNode().fireEvent(click(MouseButton.PRIMARY, 1));
            return null;
        });
        assertTrue(fx(() -> table.getItems().stream().allMatch(c -> c.sequenceCDR3().equals(cdr3.getXValue()))));

        // summary_clonotypes also moves the combo to Clonotypes Diversity. Every bar in that chart
        // is labelled with the Clonototype_ prefix.
        call(controller, "summary_clonotypes", (Object) null);
        assertEquals("Clonotypes Diversity", fx(() -> graphTypes.getSelectionModel().getSelectedItem()));
        assertTrue(chart().getData().stream().allMatch(s -> s.getData().stream().allMatch(d -> d.getXValue().startsWith("Clonototype_"))));
    }

    @Test
    void paletteRecoloursTheChart() throws Exception {
        importFile(CONTIGS);
        openRepertoire("CD4 T cells");
        call(controller, "summary_joining", (Object) null);
        // A secondary click on the chart opens a context menu. Its Toggle Edit Chart item is fired
        // by scanning every open window for context menus.
        fx(() -> {
            chart().fireEvent(click(MouseButton.SECONDARY, 1));
            return null;
        });
        fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof ContextMenu menu) {
                    for (MenuItem item : menu.getItems()) {
                        if (item.getText().equals("Toggle Edit Chart")) {
                            item.fire();
                        }
                    }
                }
            }
            return null;
        });
        Pane palette = get(controller, "repertoireChart_Pane_Right");
        layout();
        // The first colour square found in the right-hand pane stands for the first series.
        JFXColorPickerSquare square = fx(() -> (JFXColorPickerSquare) find(palette, JFXColorPickerSquare.class).get(0));
        fx(() -> {
            // The square's first child is its ColorPicker. Setting blue and firing an ActionEvent
            // on the picker reaches the square's handler, which must restyle the first bar with
            // #0000ff.
            ColorPicker picker = (ColorPicker) square.getChildrenUnmodifiable().get(0);
            picker.setValue(Color.BLUE);
            picker.fireEvent(new ActionEvent());
            return null;
        });
        assertTrue(fx(() -> chart().getData().get(0).getData().get(0).getNode().getStyle()).contains("#0000ff"));
    }

    @Test
    void clonotypeValuesFilterTheListAndCopy() throws Exception {
        importFile(CONTIGS);
        openRepertoire("CD4 T cells", "CD8 T cells");
        // The clonotype list sits in the second tab of the tab pane inside the clonotype table
        // pane.
        JFXTabPane tabs = fx(() -> (JFXTabPane) find(get(controller, "repertoireClonotypeTablePane"), JFXTabPane.class).get(0));
        fx(() -> {
            tabs.getSelectionModel().select(1);
            return null;
        });
        layout();
        JFXListView<VDJ_Clonotype> list = get(controller, "repertoireListView");
        JFXComboBox<String> graphTypes = get(controller, "graphTypesList");
        fx(() -> {
            graphTypes.getSelectionModel().select("Joining Gene Usage");
            return null;
        });
        // Each series is a population and each clonotype has a J gene on both chains. So a series'
        // bar heights sum to twice the cell IDs listed under "sample_cells.csv # " plus the series
        // name.
        for (XYChart.Series<String, Number> series : chart().getData()) {
            String key = "sample_cells.csv # " + series.getName();
            int cellIDs = fx(() -> list.getItems().stream().mapToInt(c -> c.getCellIDMap().getOrDefault(key, List.of()).size()).sum());
            assertEquals(2 * cellIDs, series.getData().stream().mapToInt(d -> d.getYValue().intValue()).sum(), "both chains");
        }

        // Firing the TRAV13-1 gene button filters the list to clonotypes whose A or B variable
        // gene is TRAV13-1. The filtered list must not be empty.
        JFXButton gene = fx(() -> (JFXButton) find(list, JFXButton.class).stream()
                .filter(b -> ((JFXButton) b).getText().equals("TRAV13-1")).findFirst().get());
        fx(() -> {
            gene.fire();
            return null;
        });
        List<VDJ_Clonotype> shown = fx(() -> List.copyOf(list.getItems()));
        assertTrue(shown.size() > 0 && shown.size() < clonotypes().size() + 1);
        assertTrue(shown.stream().allMatch(c -> c.variableA().equals("TRAV13-1") || c.variableB().equals("TRAV13-1")));

        // A primary double click on the same button copies its text to the system clipboard.
        fx(() -> {
            gene.fireEvent(click(MouseButton.PRIMARY, 2));
            return null;
        });
        assertEquals("TRAV13-1", fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void clonotypeListKeepsOnlyPairedClonotypes() throws Exception {
        // Takes one barcode from each host population and writes three contigs: a TRA for the CD4
        // cell, and a TRA plus a TRB for the CD8 cell. Both TRA contigs share the CDR3 CAVRDF.
        String cd4 = hostPopulation("CD4 T cells").getCellIds().get(0);
        String cd8 = hostPopulation("CD8 T cells").getCellIds().get(0);
        File contigs = new File(Files.createTempDirectory("pairs").toFile(), "all_contig_annotations.csv");
        Files.write(contigs.toPath(), List.of(Files.readAllLines(CONTIGS.toPath()).get(0),
                contig(cd4, 1, "TRA", "TRAV1-2", "CAVRDF"),
                contig(cd8, 1, "TRA", "TRAV1-2", "CAVRDF"),
                contig(cd8, 2, "TRB", "TRBV28", "CASSLGF")));
        importFile(contigs);
        openRepertoire("CD4 T cells");
        // With only CD4 shown, its lone TRA cell takes CASSLGF from the CD8 cell's TRB as its
        // resolute sequence. Even so, no clonotype is listed, since within CD4 it has one chain.
        assertEquals("CASSLGF", cells().get(0).resoluteSequence(), "paired through the other cell's TRB");
        assertTrue(clonotypes().isEmpty(), "a clonotype with one chain is not listed");

        // Once CD8 is opened too, there is one clonotype, named by both CDR3s joined with " # ".
        // Its cell ID map lists each barcode under its own file and population key.
        openRepertoire("CD8 T cells");
        VDJ_Clonotype pair = clonotypes().get(0);
        assertEquals(1, clonotypes().size());
        assertEquals("CAVRDF # CASSLGF", cells().get(0).identifierCDR3());
        assertEquals(List.of(cd4), pair.getCellIDMap().get("sample_cells.csv # CD4 T cells"));
        assertEquals(List.of(cd8), pair.getCellIDMap().get("sample_cells.csv # CD8 T cells"));
    }

    @Test
    void clonotypeChartsCountTheGenesOfBothChains() throws Exception {
        String cd4 = hostPopulation("CD4 T cells").getCellIds().get(0);
        File contigs = new File(Files.createTempDirectory("heavy").toFile(), "all_contig_annotations.csv");
        // The first ",None," in a contig row is the D gene field, so the IGH contig gets IGHD3-10
        // there while the IGK contig keeps None.
        Files.write(contigs.toPath(), List.of(Files.readAllLines(CONTIGS.toPath()).get(0),
                contig(cd4, 1, "IGH", "IGHV1-2", "CARDYW").replaceFirst(",None,", ",IGHD3-10,"),
                contig(cd4, 2, "IGK", "IGKV1-39", "CQQSYF")));
        importFile(contigs);
        openRepertoire("CD4 T cells");
        JFXTabPane tabs = fx(() -> (JFXTabPane) find(get(controller, "repertoireClonotypeTablePane"), JFXTabPane.class).get(0));
        JFXComboBox<String> graphTypes = get(controller, "graphTypesList");
        fx(() -> {
            tabs.getSelectionModel().select(1);
            graphTypes.getSelectionModel().select("Diversity Gene Usage");
            return null;
        });
        // The diversity chart has the single bar IGHD3-10, because only the heavy chain carries a
        // D gene.
        assertEquals(List.of("IGHD3-10"), chart().getData().get(0).getData().stream().map(XYChart.Data::getXValue)
                .collect(Collectors.toList()), "the heavy chain's D gene");
    }

    /**
     * Builds one row in the column order of the real file's header, with the D gene left as None,
     * the J and C genes named from the chain, and fixed trailing values. For example contig("X",
     * 1, "TRA", "TRAV1-2", "CAVRDF") gives
     * X,True,X_contig_1,True,500,TRA,TRAV1-2,None,TRAJ1-1,TRAC,True,True,CAVRDF,TGTGCC,1000,5,clonotype7,None.
     */
    static String contig(String barcode, int contig, String chain, String vGene, String cdr3) {
        return String.join(",", barcode, "True", barcode + "_contig_" + contig, "True", "500", chain, vGene, "None",
                chain + "J1-1", chain + "C", "True", "True", cdr3, "TGTGCC", "1000", "5", "clonotype7", "None");
    }

    @Test
    void savesTheChartAsImageLayoutAndData() throws Exception {
        importFile(CONTIGS);
        importFile(VQUEST);
        openRepertoire("CD4 T cells", "CD8 T cells", "Non T cells");
        call(controller, "summary_variable", (Object) null);

        // The chart is written to a temporary PNG, which must decode to an image of non-zero
        // width.
        File png = Files.createTempFile("chart", ".png").toFile();
        call(controller, "getImageRepertoireChart", png);
        assertTrue(ImageIO.read(png).getWidth() > 0);

        // The To Layout button must create exactly one layout, named from the chart type with a
        // _Run_ suffix, holding one image.
        call(controller, "saveRepertoireGraph", (Object) null);
        clickButton("To Layout");
        List<Layout> layouts = sample.getWorkspace().getLayoutEditor().getLayouts();
        assertEquals(1, layouts.size());
        assertTrue(layouts.get(0).getName().startsWith("Variable Gene Usage_Run_"));
        assertEquals(1, layouts.get(0).getImages().size());

        File csv = Files.createTempFile("chart", ".csv").toFile();
        // The header row is a blank cell followed by the genes, sorted and without duplicates.
        // Commas inside a gene name become underscores, giving "IGKV1-39*1_ IGKV1D-39*1".
        call(controller, "saveRepertoireChartData", call(controller, "getRepertoireStackedChartData"), csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        List<String> genes = List.of(lines.get(0).split(","));
        assertEquals(" ", genes.get(0));
        assertEquals(genes.subList(1, genes.size()).stream().sorted().distinct().collect(Collectors.toList()), genes.subList(1, genes.size()));
        assertTrue(genes.contains("IGKV1-39*1_ IGKV1D-39*1"), "commas replaced");
        // Each data row starts with the population name, and values are read at the column index
        // found in the header. Non T cells holds 0 for TRBV20-1 and 3 for the IGK gene.
        String nonT = lines.stream().filter(l -> l.startsWith("Non T cells,")).findFirst().get();
        assertEquals("0", nonT.split(",")[genes.indexOf("TRBV20-1")]);
        assertEquals("3", nonT.split(",")[genes.indexOf("IGKV1-39*1_ IGKV1D-39*1")]);
    }

    List<VDJ_Clonotype> clonotypes() throws Exception {
        JFXListView<VDJ_Clonotype> list = get(controller, "repertoireListView");
        return fx(() -> List.copyOf(list.getItems()));
    }

    /**
     * The cast holds only while the chart is the pane's first child.
     */
    @SuppressWarnings("unchecked")
    StackedBarChart<String, Number> chart() throws Exception {
        Pane pane = get(controller, "repertoireChart_Pane");
        return fx(() -> (StackedBarChart<String, Number>) pane.getChildren().get(0));
    }

    /**
     * Reads the label of a usage button looked up by its controller field name.
     */
    String text(String button) throws Exception {
        JFXButton usage = get(controller, button);
        return fx(usage::getText);
    }
}
