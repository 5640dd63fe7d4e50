/*
 * Checks the Comparison charts of the Summary pane after the contigs file is imported and the CD4
 * and CD8 T cell populations are switched on. Each test first draws a chart type through the
 * doughnuts helper, which selects it in the combo box, lays the window out and maps each
 * doughnut's title to its slice names and values. The tests compare these slices with the heatmap
 * matrix, the repertoire list, the saved images and the exported CSV, and check performJSD on two
 * hand-worked inputs.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.treestar.flowjo.application.leditor.Layout;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.chart.PieChart;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import renlelio.DoughnutChart;
import renlelio.VDJ_Clonotype;

class ComparisonTest extends PluginTestBase {

    /**
     * JUnit runs the base class's setup first, so the controller already exists here; openSummary
     * is called with a null event in place of a button click.
     */
    @BeforeEach
    void mapPopulations() throws Exception {
        importFile(CONTIGS);
        openRepertoire("CD4 T cells", "CD8 T cells");
        call(controller, "openSummary", (Object) null);
    }

    /**
     * Read once when the class loads, so restoreLocale can undo the German locale that the
     * divergence test sets.
     */
    static final Locale LOCALE = Locale.getDefault();

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    @Test
    void divergenceDoughnutsAndMatrixAgree() throws Exception {
        // Under a German default locale, locale-dependent number formatting would write a decimal
        // comma, which Double.parseDouble below would refuse; the matrix must therefore keep a
        // dot.
        Locale.setDefault(Locale.GERMANY);
        assertTrue(fx(() -> PluginStartTest.lookup("#pane_Summary").isVisible()));
        // The divergence must be symmetric, so the CD8 slice of the CD4 chart equals the CD4 slice
        // of the CD8 chart, and strictly between 0 and 100, the two extremes worked out at the end
        // of this test.
        Map<String, Map<String, Double>> doughnuts = doughnuts("Variable IRad");
        double cd4ToCd8 = doughnuts.get("CD4 T cells").get("CD8 T cells");
        assertEquals(cd4ToCd8, doughnuts.get("CD8 T cells").get("CD4 T cells"));
        assertTrue(cd4ToCd8 > 0 && cd4ToCd8 < 100, cd4ToCd8 + "");

        @SuppressWarnings("unchecked")
        List<String[]> matrix = (List<String[]>) call(controller, "comparison_getShannonDivergenceHeatmapData", "Variable");
        // Row 0 is the header, with a fixed label first and then population names, and column 0 of
        // every later row names its population. A cell whose column and row name the same
        // population must read 100, and every other cell must equal the doughnut value.
        assertEquals("VDJ_Variable", matrix.get(0)[0]);
        for (int row = 1; row < matrix.size(); row++) {
            for (int column = 1; column < matrix.get(row).length; column++) {
                boolean diagonal = matrix.get(0)[column].equals(matrix.get(row)[0]);
                assertEquals(diagonal ? 100.0 : cd4ToCd8, Double.parseDouble(matrix.get(row)[column]));
            }
        }

        // The population's picker holds a ColorPicker as its first child; setting it to blue must
        // recolour the CD8 slice once the chart is redrawn.
        fx(() -> {
            ((ColorPicker) population("CD8 T cells").getColorPicker().getChildrenUnmodifiable().get(0)).setValue(Color.BLUE);
            return null;
        });
        call(controller, "comparison_updateComparisonChart", "Variable IRad");
        layout();
        // Exactly one slice named CD8 T cells must carry the blue colour's hex code in its node
        // style.
        assertEquals(1L, fx(() -> find(get(controller, "comparisonChartPane"), DoughnutChart.class).stream()
                .flatMap(chart -> ((DoughnutChart) chart).getData().stream())
                .filter(slice -> slice.getName().equals("CD8 T cells") && slice.getNode().getStyle().contains("#0000ff")).count()));

        // Worked cases: {3,0} against {0,5} share no category and give 100, while {2,6} against
        // {1,3} have the same 1:3 proportions and give 0 within 1e-9, so the result follows
        // proportions and not totals.
        assertEquals(100.0, call(controller, "performJSD", new Double[]{3.0, 0.0}, new Double[]{0.0, 5.0}));
        assertEquals(0.0, (double) call(controller, "performJSD", new Double[]{2.0, 6.0}, new Double[]{1.0, 3.0}), 1e-9);
    }

    @Test
    void clonotypeDiversityCountsSharedAndUniqueClonotypes() throws Exception {
        Map<String, Map<String, Double>> doughnuts = doughnuts("Clonotype Diversity");
        // Clonotypes 1, 2 and 3 are found in both populations.
        assertEquals(3.0, doughnuts.get("CD4 T cells").get("Concensus"));
        assertEquals(3.0, doughnuts.get("CD8 T cells").get("Concensus"));
        // Unique must equal the number of listed clonotypes that have cells keyed by this
        // population, minus the three shared ones; the key is the sample file name and the
        // population name joined by " # ".
        JFXListView<VDJ_Clonotype> list = get(controller, "repertoireListView");
        for (String population : new String[]{"CD4 T cells", "CD8 T cells"}) {
            long found = fx(() -> list.getItems().stream()
                    .filter(c -> c.getCellIDMap().containsKey("sample_cells.csv # " + population)).count());
            assertEquals(found - 3.0, doughnuts.get(population).get("Unique"));
        }
        // This chart type must also put content into the right-hand comparison pane.
        Pane palette = get(controller, "comparisonChartPane_Right");
        assertTrue(fx(() -> !palette.getChildren().isEmpty()));
    }

    @Test
    void savesImagesAndExportsData() throws Exception {
        // Draws the Joining IRad charts first, so the save below has chart panes to write.
        doughnuts("Joining IRad");
        File folder = Files.createTempDirectory("images").toFile();
        // Exactly two PNG files must land in the new temp folder.
        call(controller, "comparison_saveChartPanes", false, folder);
        assertEquals(2, folder.listFiles((dir, name) -> name.endsWith(".png")).length);

        // Choosing To Layout in the save dialog must add a single layout to the host workspace
        // that holds both chart images.
        call(controller, "showSaveComparisonImage", (Object) null);
        clickButton("To Layout");
        List<Layout> layouts = sample.getWorkspace().getLayoutEditor().getLayouts();
        assertEquals(1, layouts.size());
        assertEquals(2, layouts.get(0).getImages().size());

        // The chart data is read back from the controller and written to a temp CSV, which must
        // have a header starting with Population and three more lines.
        File csv = Files.createTempFile("comparison", ".csv").toFile();
        call(controller, "saveRepertoireChartData", call(controller, "comparison_getComparisonChartsData"), csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).startsWith("Population,"));
    }

    /**
     * Selects the chart type and reads each doughnut's slices by name.
     */
    Map<String, Map<String, Double>> doughnuts(String chartType) throws Exception {
        // The selection is expected to redraw the charts, and layout then applies CSS and layout,
        // so the chart nodes exist before they are read.
        JFXComboBox<String> charts = get(controller, "comparisonChartList");
        fx(() -> {
            charts.getSelectionModel().select(chartType);
            return null;
        });
        layout();
        return fx(() -> {
            Map<String, Map<String, Double>> values = new HashMap<>();
            for (javafx.scene.Node node : find(get(controller, "comparisonChartPane"), DoughnutChart.class)) {
                DoughnutChart chart = (DoughnutChart) node;
                Map<String, Double> slices = new HashMap<>();
                for (PieChart.Data data : chart.getData()) {
                    // Names and titles are trimmed before they become keys, so padded labels still
                    // match the population names the tests look up.
                    slices.put(data.getName().trim(), data.getPieValue());
                }
                values.put(chart.getTitle().trim(), slices);
            }
            return values;
        });
    }
}
