/*
 * Checks the plug-in as the base class starts it: the FXML views copied to the plug-in folder, the
 * generated name, which panes show, how a stylesheet is found, saving and restoring its workspace
 * element, the help and tutorial content and the exit dialog. Panes are found by CSS id through
 * the static lookup helper, which other test classes also use.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.treestar.lib.xml.SElement;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import synorex.VDJ_Explorer;

class PluginStartTest extends PluginTestBase {

    @Test
    void startsInTheHostOnTheSamplesPane() throws Exception {
        // Each view must exist as a file in the temp plug-in folder given to invokeAlgorithm.
        for (String view : new String[]{"VDJ_Main.fxml", "Export_Populations.fxml", "Export_Clonotypes.fxml"}) {
            assertTrue(new File(pluginFolder, view).isFile(), view);
        }
        // The name must be VDJ_Explorer_ID_ followed by four capitals or digits.
        assertTrue(plugin.getName().matches("VDJ_Explorer_ID_[A-Z0-9]{4}"), plugin.getName());
        assertTrue(plugin.getPluginIsShowing());
        assertTrue(fx(() -> JFX_Initializer.stage.isShowing()));
        assertTrue(fx(() -> lookup("#pane_Samples").isVisible()));
        assertFalse(fx(() -> lookup("#pane_Load").isVisible()));
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof javax.swing.JWindow && w.isVisible()),
                "the loading window is hidden");
        // A stylesheet written only into the plug-in folder must resolve to that file's URL.
        File copy = new File(pluginFolder, "extra.css");
        Files.writeString(copy.toPath(), ".root {}");
        assertEquals(copy.toURI().toURL().toExternalForm(), JFX_Initializer.getStyle("/resources/extra.css"),
                "a stylesheet found only as a copy in the plug-in folder");
    }

    @Test
    void elementKeepsThePluginStateInTheWorkspace() throws Exception {
        // A fresh plug-in, prompted with the base element and then given the saved one, must write
        // back an equal element.
        SElement saved = plugin.getElement();
        VDJ_Explorer restored = new VDJ_Explorer();
        restored.promptForOptions(element, null);
        VDJ_Explorer.hideGIF();
        restored.setElement(saved);
        assertEquals(saved.toString(), restored.getElement().toString());
    }

    @Test
    void helpAndTutorialShowTheirContent() throws Exception {
        call(controller, "help_LoadSamples", (Object) null);
        assertTrue(texts().stream().anyMatch(t -> t != null && t.startsWith("Use the populations list")));
        call(controller, "help_Repertoire", (Object) null);
        assertTrue(texts().contains("Select rows of clonotypes to display charts on left"));
        call(controller, "openTutorial", (Object) null);
        assertTrue(fx(() -> lookup("#pane_Tutorial").isVisible()));
        assertFalse(fx(() -> lookup("#pane_Samples").isVisible()));
    }

    @Test
    void exitDialogClosesTheWindow() throws Exception {
        // No must leave the stage showing, and Yes must close it and mark the plug-in as not
        // showing.
        call(controller, "exitButtonClicked", (Object) null);
        clickButton("No");
        assertTrue(fx(() -> JFX_Initializer.stage.isShowing()));
        call(controller, "exitButtonClicked", (Object) null);
        clickButton("Yes");
        assertFalse(fx(() -> JFX_Initializer.stage.isShowing()));
        assertFalse(plugin.getPluginIsShowing());
    }

    /**
     * Scene.lookup returns the first node that matches the CSS selector, or null.
     */
    static Node lookup(String id) {
        return JFX_Initializer.stage.getScene().lookup(id);
    }
}
