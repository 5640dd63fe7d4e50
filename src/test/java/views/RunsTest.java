/*
 * Saves a run to a .svdj file and reopens it in a restarted plugin, then starts a new run and
 * checks that cells, samples, settings and populations are reset. Cells are compared through
 * describe, which joins the fields a saved run must keep into one string per cell. A lost field or
 * a changed cell order therefore fails the equality.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Settings;

class RunsTest extends PluginTestBase {

    @Test
    void savedRunOpensWithItsCellsAndPopulations() throws Exception {
        importFile(CONTIGS);
        switchPopulation("CD8 T cells", true);
        List<String> saved = describe(cells());
        File run = new File(Files.createTempDirectory("runs").toFile(), "run.svdj");
        // saveVDJ and openVDJ report success as a boolean. Opening the contigs CSV itself is
        // refused and leaves no cells.
        assertTrue((boolean) call(controller, "saveVDJ", run));

        // The restart drops the plugin's state, so the reopened cells can only come from the saved
        // file.
        closePlugin();
        startPlugin();
        assertFalse((boolean) call(controller, "openVDJ", CONTIGS), "not a run");
        assertTrue(cells().isEmpty());
        assertTrue((boolean) call(controller, "openVDJ", run));
        assertEquals(saved, describe(cells()));
        // After the population list is rebuilt, the first sample's row count must equal the number
        // of owned cells.
        call(controller, "createPopulationsCheckList");
        JFXListView<VDJ_Sample> samples = get(controller, "samplesListView");
        long owned = cells().stream().filter(VDJ_Cell::owned).count();
        assertEquals(owned, (long) fx(() -> samples.getItems().get(0).rowCount()));
    }

    @Test
    void newRunResetsEverything() throws Exception {
        importFile(CONTIGS);
        switchPopulation("T cells", true);
        // The old settings object is kept so the test can check that a new run replaces it instead
        // of reusing it.
        VDJ_Settings before = get(controller, "settings");
        // The new run ends on the metadata file chooser, which a test cannot answer.
        Field initialized = VDJ_Main_Controller.class.getDeclaredField("initialized");
        // The field is private, so reflection must open it before it can be set to false.
        initialized.setAccessible(true);
        initialized.set(controller, false);

        call(controller, "createVDJRun", (Object) null);
        assertTrue(cells().isEmpty());
        assertTrue(before != get(controller, "settings"));
        JFXListView<VDJ_Sample> samples = get(controller, "samplesListView");
        assertTrue(fx(() -> samples.getItems().isEmpty()));
        JFXListView<ColorListCell> populations = get(controller, "populationsTableView");
        // All five population entries come back, each switched off, and the samples pane is shown
        // again.
        assertEquals(5, (int) fx(() -> populations.getItems().size()));
        assertTrue(fx(() -> populations.getItems().stream().noneMatch(ColorListCell::isOn)));
        assertTrue(fx(() -> PluginStartTest.lookup("#pane_Samples").isVisible()));
    }

    static List<String> describe(List<VDJ_Cell> cells) {
        return cells.stream().map(c -> c.barcodeID() + c.chainID() + c.sequenceCDR3() + c.resoluteSequence()
                + c.owned() + c.owningPopulation() + c.owningParent()).collect(Collectors.toList());
    }
}
