/*
 * Checks that the plug-in creates host populations from the repertoire table selection, from a
 * chosen clonotype and from the top clonotypes, and that the settings dialog changes the clonotype
 * threshold and the gate colour. Setup imports the contigs file, opens the repertoire for the CD4
 * and CD8 T cell populations and turns the host's demo mode off, and the after-each hook turns it
 * back on. New populations are found by comparing the sample node's gate list before and after a
 * call, or by their names. The last test turns demo mode on itself to show that no gate is added.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.nodes.PopNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Settings;

class HostPopulationsTest extends PluginTestBase {

    @BeforeEach
    void mapPopulations() throws Exception {
        importFile(CONTIGS);
        openRepertoire("CD4 T cells", "CD8 T cells");
        // Demo mode goes off only after the repertoire is open, and it stays off for the
        // population-creating calls in each test.
        Workspace.setDemoMode(false);
    }

    @AfterEach
    void demoModeBackOn() {
        Workspace.setDemoMode(true);
    }

    @Test
    void createsPopulationsFromTheTableSelection() throws Exception {
        // summary_variable draws a stacked bar chart into this pane, and the first bar of its
        // first series is clicked to filter the table.
        Pane chartPane = get(controller, "repertoireChart_Pane");
        call(controller, "summary_variable", (Object) null);
        @SuppressWarnings("unchecked")
        XYChart.Data<String, Number> bar = fx(() -> ((StackedBarChart<String, Number>) chartPane.getChildren().get(0))
                .getData().get(0).getData().get(0));
        TableView<VDJ_Cell> table = get(controller, "repertoireTableView");
        // The click, the select-all and the read run in one JavaFX task, so the barcodes come from
        // the filtered table.
        Set<String> selected = fx(() -> {
            bar.getNode().fireEvent(click(MouseButton.PRIMARY, 1));
            table.getSelectionModel().selectAll();
            return table.getItems().stream().map(VDJ_Cell::barcodeID).collect(Collectors.toSet());
        });
        // A primary click creates the population at once, named after the bar's x value with
        // hyphens turned into underscores and holding exactly the selected barcodes.
        call(controller, "fireCreatePopulations", click(MouseButton.PRIMARY, 1));
        assertEquals(selected, new HashSet<>(hostPopulation(bar.getXValue().replace("-", "_")).getCellIds()),
                "named from the column filter");

        // A secondary click instead opens the population dialog, here for the single first row.
        fx(() -> {
            table.getSelectionModel().clearAndSelect(0);
            return null;
        });
        call(controller, "fireCreatePopulations", click(MouseButton.SECONDARY, 1));
        // CSS and layout run first so the dialog's sampleField has built its Text child before it
        // is read.
        String sampleShown = fx(() -> {
            Parent window = JFX_Initializer.stage.getScene().getRoot();
            window.applyCss();
            window.layout();
            return ((Text) find(PluginStartTest.lookup("#sampleField"), Text.class).get(0)).getText();
        });
        assertEquals("sample_cells.csv", sampleShown, "the sample name keeps its underscore");
        // With the name field emptied, Create must fall back to a name of VDJ_ followed by three
        // capitals or digits, which the filter below matches.
        fx(() -> {
            ((JFXTextField) PluginStartTest.lookup("#populationNameField")).setText("");
            return null;
        });
        clickButton("Create");
        PopNode named = sample.getSampleNode().getAllGates().stream().filter(p -> p.getName().matches("VDJ_[A-Z0-9]{3}"))
                .findFirst().get();
        assertEquals(List.of(fx(() -> table.getItems().get(0).barcodeID())), named.getCellIds());
    }

    @Test
    void createsPopulationsFromClonotypes() throws Exception {
        // The second tab of the clonotype pane holds the clonotype list; a primary click with its
        // second clonotype selected must add one gate named from Clonotype with that clonotype's
        // cells.
        JFXTabPane tabs = fx(() -> (JFXTabPane) find(get(controller, "repertoireClonotypeTablePane"), JFXTabPane.class).get(0));
        fx(() -> {
            tabs.getSelectionModel().select(1);
            return null;
        });
        JFXListView<VDJ_Clonotype> list = get(controller, "repertoireListView");
        VDJ_Clonotype second = fx(() -> {
            list.getSelectionModel().clearAndSelect(1);
            return list.getItems().get(1);
        });
        int gates = sample.getSampleNode().getAllGates().size();
        call(controller, "fireCreatePopulations", click(MouseButton.PRIMARY, 1));
        // Only the single gate appended after the earlier count is inspected.
        List<PopNode> added = sample.getSampleNode().getAllGates().subList(gates, gates + 1);
        assertTrue(added.get(0).getName().startsWith("Clonotype"));
        assertEquals(new HashSet<>(second.getCellIDs()), new HashSet<>(added.get(0).getCellIds()));

        // The top clonotype's barcodes are copied before the call, so the last assertion can show
        // that creating populations left its list unchanged.
        VDJ_Clonotype top = fx(() -> list.getItems().get(0));
        List<String> topCells = List.copyOf(top.getCellIDs());
        // A secondary click opens the top clonotypes dialog, and the typed threshold is parsed by
        // createClonotypesAction when Create is clicked.
        call(controller, "createTopClonotypes", click(MouseButton.SECONDARY, 1));
        fx(() -> {
            ((JFXTextField) PluginStartTest.lookup("#thresholdField")).setText("1");
            return null;
        });
        clickButton("Create");
        // The top clonotype yields two gates that start with its sequences, and their cells
        // together must equal its barcodes.
        List<PopNode> topPops = sample.getSampleNode().getAllGates().stream()
                .filter(p -> p.getName().startsWith("CAVHVDPEIHHF # CASSSEFEHLMMF")).collect(Collectors.toList());
        assertEquals(2, topPops.size(), "one population for each population holding the top clonotype");
        assertEquals(new HashSet<>(topCells), topPops.stream().flatMap(p -> p.getCellIds().stream()).collect(Collectors.toSet()));
        assertEquals(topCells, top.getCellIDs(), "the clonotype keeps its barcodes");
    }

    @Test
    void settingsChangeTheThresholdAndGateColour() throws Exception {
        // The settings object is the controller's own, so values saved through the dialog show
        // here.
        VDJ_Settings settings = get(controller, "settings");
        call(controller, "openSettings", (Object) null);
        // The settings dialog is the last child of the window root, and its first text field holds
        // the clonotype threshold.
        fx(() -> {
            List<Node> overlays = JFX_Initializer.stage.getScene().getRoot().getChildrenUnmodifiable();
            ((JFXTextField) find(overlays.get(overlays.size() - 1), JFXTextField.class).get(0)).setText("top five");
            return null;
        });
        clickButton("Save");
        // Text that is not a number must leave the threshold at 10 after saving.
        assertEquals(10, settings.getClonotypeThreshold(), "a threshold that is not a number keeps the old one");

        call(controller, "openSettings", (Object) null);
        // The second pass saves threshold 1, red as the colour and the first checkbox cleared, and
        // the primary click below then adds gates without a dialog.
        fx(() -> {
            List<Node> overlays = JFX_Initializer.stage.getScene().getRoot().getChildrenUnmodifiable();
            Node dialog = overlays.get(overlays.size() - 1);
            ((JFXTextField) find(dialog, JFXTextField.class).get(0)).setText("1");
            ((ColorPicker) find(dialog, ColorPicker.class).get(0)).setValue(Color.RED);
            ((JFXCheckBox) find(dialog, JFXCheckBox.class).get(0)).setSelected(false);
            return null;
        });
        clickButton("Save");
        int gates = sample.getSampleNode().getAllGates().size();
        call(controller, "createTopClonotypes", click(MouseButton.PRIMARY, 1));
        // Every gate appended since the count is taken; two must be added, the first with red as a
        // java.awt colour.
        List<PopNode> added = sample.getSampleNode().getAllGates().subList(gates, sample.getSampleNode().getAllGates().size());
        assertEquals(2, added.size());
        assertEquals(java.awt.Color.RED, added.get(0).getGateColor());
    }

    @Test
    void demoModeHostCreatesNothing() throws Exception {
        // With demo mode on, the same primary click must leave the gate count as it was.
        Workspace.setDemoMode(true);
        int gates = sample.getSampleNode().getAllGates().size();
        call(controller, "createTopClonotypes", click(MouseButton.PRIMARY, 1));
        assertEquals(gates, sample.getSampleNode().getAllGates().size());
    }
}
