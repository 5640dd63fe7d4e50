/*
 * Drives the main controller's population list and checks what importing files, searching,
 * selecting and switching populations do to the listed items, the parsed cells and the per-file
 * row counts. Each test reaches private controller members by name through get and call. New host
 * populations are added as range gates on the sample's root node. They only appear in the list
 * after updatePopulations is called.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.data.Range;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Sample;

class PopulationsTest extends PluginTestBase {

    @Test
    void listsSearchesSelectsAndRefreshesHostPopulations() throws Exception {
        importFile(CONTIGS);
        importFile(VQUEST);
        // After both imports the list holds the four host populations followed by the sample
        // file's entry, in this order.
        assertEquals(List.of("T cells", "CD4 T cells", "CD8 T cells", "Non T cells", "sample_cells.csv"), names());
        // A listed population already has a colour before anyone picks one.
        assertTrue(population("CD8 T cells").getColorPicker().getValue() != null);

        JFXTextField search = get(controller, "populationsSearchField");
        // The lambda returns null because fx is used with value-returning lambdas. Lower-case cd4
        // still finds CD4 T cells, so the search ignores case.
        fx(() -> {
            search.setText("cd4");
            return null;
        });
        assertEquals(List.of("CD4 T cells"), names());
        // Clearing the search restores the full list so later steps see every population.
        fx(() -> {
            search.setText("");
            return null;
        });

        // The handlers are called with a null event, so they must not read it.
        call(controller, "selectAllPopulations", (Object) null);
        assertTrue(items().stream().allMatch(ColorListCell::isOn));
        call(controller, "unselectAllPopulations", (Object) null);
        assertTrue(items().stream().noneMatch(ColorListCell::isOn));
        // Unselecting all populations also releases every cell, not just the check marks.
        assertTrue(cells().stream().noneMatch(VDJ_Cell::owned));

        // The gate spans 4000 to 100000 on CD3.
        addHostPopulation("Memory", 4000, 100000);
        call(controller, "updatePopulations", (Object) null);
        assertTrue(names().contains("Memory"));
    }

    @Test
    void switchingAPopulationMapsAndReleasesItsBarcodes() throws Exception {
        importFile(CONTIGS);
        importFile(VQUEST);
        // cd4Rows counts parsed cells whose barcode is in the population, so a barcode with
        // several rows counts more than once.
        List<String> cd4 = hostPopulation("CD4 T cells").getCellIds();
        long cd4Rows = cells().stream().filter(c -> cd4.contains(c.barcodeID())).count();
        assertTrue(cd4Rows > 0);

        // Refreshing before the switch checks that a refresh does not double the work: exactly one
        // success popup may show for one switch.
        call(controller, "updatePopulations", (Object) null);
        switchPopulation("CD4 T cells", true);
        assertEquals(1, fx(() -> Window.getWindows().stream().filter(w -> w instanceof Popup popup && popup.isShowing())
                .flatMap(w -> ((Popup) w).getContent().stream())
                .filter(n -> n instanceof Label label && label.getText().startsWith("Success: Mapped")).count()),
                "one merge for one switch after a refresh");
        // The V-QUEST summary maps none of its rows to CD4 T cells, but 13 to Non T cells below.
        assertEquals(List.of("all_contig_annotations.csv " + cd4Rows, "Vquest_1_Summary.txt 0"), sampleCounts());
        for (VDJ_Cell cell : cells()) {
            assertEquals(cd4.contains(cell.barcodeID()), cell.owned());
            // An unowned cell carries the literal Not_Assigned as its population.
            assertEquals(cell.owned() ? "CD4 T cells" : "Not_Assigned", cell.owningPopulation());
        }
        // The owning parent is the gate above the switched one, here T cells.
        assertEquals("T cells", cells().stream().filter(VDJ_Cell::owned).findFirst().get().owningParent());

        // Switching a second population adds to the mapping; the contigs count stays at cd4Rows.
        switchPopulation("Non T cells", true);
        assertEquals(List.of("all_contig_annotations.csv " + cd4Rows, "Vquest_1_Summary.txt 13"), sampleCounts());

        // Switching CD4 off releases only its rows: the contigs file drops to 0 while the 13 Non T
        // cells rows stay.
        switchPopulation("CD4 T cells", false);
        assertEquals(List.of("all_contig_annotations.csv 0", "Vquest_1_Summary.txt 13"), sampleCounts());
    }

    @Test
    void emptyPopulationsAndMissingMetadataSwitchBackOff() throws Exception {
        // With no file imported the switch turns itself back off and the page prompts for metadata
        // files.
        switchPopulation("T cells", true);
        assertFalse(population("T cells").isOn());
        assertTrue(texts().contains("Click to add metadata files."));

        importFile(CONTIGS);
        // A gate from 1e9 to 2e9 on CD3 holds no events, so switching it on maps nothing and the
        // switch falls back off.
        addHostPopulation("Nothing", 1e9, 2e9);
        call(controller, "updatePopulations", (Object) null);
        switchPopulation("Nothing", true);
        assertFalse(population("Nothing").isOn());
        assertTrue(cells().stream().noneMatch(VDJ_Cell::owned));
    }

    /**
     * Builds the PopNode with the root's workspace and the shared sample, gating on the CD3
     * parameter.
     */
    void addHostPopulation(String name, double min, double max) {
        PopNode root = sample.getSampleNode();
        root.addAnalysisNode(new PopNode(name, new RangeGate("CD3", new Range(min, max), 0), new GraphSpec("CD3"),
                root.getWorkspace(), sample));
    }

    /**
     * Copies the items so later checks work on a snapshot rather than a list that may change.
     */
    List<ColorListCell> items() throws Exception {
        JFXListView<ColorListCell> list = get(controller, "populationsTableView");
        return fx(() -> List.copyOf(list.getItems()));
    }

    List<String> names() throws Exception {
        return items().stream().map(ColorListCell::getName).collect(Collectors.toList());
    }

    /**
     * Each entry is the file name, a space and the sample's row count, for example
     * "Vquest_1_Summary.txt 13" after Non T cells is switched on.
     */
    List<String> sampleCounts() throws Exception {
        JFXListView<VDJ_Sample> samples = get(controller, "samplesListView");
        return fx(() -> samples.getItems().stream().map(s -> s.csvFile() + " " + s.rowCount()).collect(Collectors.toList()));
    }
}
