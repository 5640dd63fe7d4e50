/*
 * Starts the plug-in in the example host before each test and gives the tests helpers that drive
 * its JavaFX controller. startPlugin clears JFX_Initializer.root_controller, runs the plug-in's
 * setup and algorithm, then polls until the JavaFX side sets a new controller, and closePlugin
 * closes the stage after each test. fx runs work on the JavaFX thread and waits for it; call,
 * layout, texts and clickButton go through fx, and call and get use reflection to reach private
 * controller members.
 */
package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.xml.SElement;

import example.ExampleHost;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;

import synorex.VDJ_Explorer;

/**
 * Runs the plug-in the way the host does, on a new stand-in workspace built from stubs/data, and
 * drives the controller that JFX_Initializer creates on the JavaFX thread.
 */
abstract class PluginTestBase {

    /**
     * Test data is read from stubs/data relative to the working directory.
     */
    static final File DATA = new File("stubs/data");
    static final File CONTIGS = new File(DATA, "all_contig_annotations.csv");
    static final File VQUEST = new File(DATA, "Vquest_1_Summary.txt");

    CSVSample sample;
    VDJ_Explorer plugin;
    SElement element;
    File pluginFolder;
    VDJ_Main_Controller controller;

    @BeforeEach
    void startPlugin() throws Exception {
        // The sample and the plug-in element come from the example host for the data folder, and
        // each test gets a new temp plug-in folder.
        sample = ExampleHost.openSample(DATA);
        element = ExampleHost.pluginElement(sample.getSampleNode());
        pluginFolder = Files.createTempDirectory("plugin").toFile();
        // Cleared so the wait below sees only the controller made by this start, not one left by
        // an earlier test.
        JFX_Initializer.root_controller = null;
        plugin = new VDJ_Explorer();
        plugin.getName();
        plugin.promptForOptions(element, FJPluginHelper.getParameterNames(element));
        plugin.invokeAlgorithm(element, sample.getFileRef().getLocalFile(), pluginFolder);
        // Polls every 50 ms for up to 30 seconds; on timeout the controller stays null and the
        // first reflective call fails.
        long deadline = System.currentTimeMillis() + 30_000;
        while (JFX_Initializer.root_controller == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        controller = JFX_Initializer.root_controller;
        // An empty fx call returns only after the JavaFX thread has run every task queued before
        // it.
        fx(() -> null);
    }

    @AfterEach
    void closePlugin() throws Exception {
        fx(() -> {
            JFX_Initializer.stage.close();
            return null;
        });
    }

    /**
     * Runs the call on the JavaFX thread and waits for its result.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        // On the JavaFX thread the call runs directly, since a queued task there could never run
        // while this thread waits for it.
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Catching Throwable hands assertion errors and other failures back to the waiting
                // test thread instead of losing them on the JavaFX thread.
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 60 seconds; a timeout throws TimeoutException, and a failure arrives as an
        // ExecutionException that wraps the cause.
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * Calls a method of the object by name (any access), on the JavaFX thread.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        return fx(() -> {
            // Walks the class and then its superclasses, and the first declared method matching
            // the name, the number of parameters and the argument types wins.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length
                            && accepts(method.getParameterTypes(), args)) {
                        method.setAccessible(true);
                        // Method.invoke wraps anything the method throws in an
                        // InvocationTargetException.
                        return method.invoke(target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        });
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument matches any parameter, and a primitive parameter accepts any
            // argument, because isInstance would refuse the boxed value; for example false passed
            // for a boolean parameter.
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays the window out, as the next pulse would.
     */
    static void layout() throws Exception {
        fx(() -> {
            // applyCss then layout builds skins and sizes nodes now, so tests can read chart nodes
            // right after a redraw.
            JFX_Initializer.stage.getScene().getRoot().applyCss();
            JFX_Initializer.stage.getScene().getRoot().layout();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones, and the
        // cast is unchecked, so a wrong type fails where the result is used.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    ObservableList<VDJ_Cell> cells() throws Exception {
        return get(controller, "cellList");
    }

    /**
     * Imports metadata files as the Add Metadata action does after its chooser.
     */
    boolean importFile(File file) throws Exception {
        // inferFileType reports whether the file loaded, and the populations check list is rebuilt
        // after each import whether it loaded or not.
        boolean loaded = (boolean) call(controller, "inferFileType", file);
        call(controller, "createPopulationsCheckList");
        return loaded;
    }

    ColorListCell population(String name) throws Exception {
        JFXListView<ColorListCell> list = get(controller, "populationsTableView");
        // Matches by exact name and returns the first match.
        for (ColorListCell item : list.getItems()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError("No population " + name);
    }

    void switchPopulation(String name, boolean on) throws Exception {
        ColorListCell item = population(name);
        fx(() -> {
            item.setOn(on);
            return null;
        });
    }

    /**
     * Switches the populations on and opens the Repertoire pane.
     */
    void openRepertoire(String... populations) throws Exception {
        for (String population : populations) {
            switchPopulation(population, true);
        }
        // The null is cast to Object so the varargs call passes one null argument rather than a
        // null array.
        call(controller, "openRepertoire", (Object) null);
    }

    /**
     * Returns null when the sample has no gate with this name.
     */
    PopNode hostPopulation(String name) {
        for (PopNode pop : sample.getSampleNode().getAllGates()) {
            if (pop.getName().equals(name)) {
                return pop;
            }
        }
        return null;
    }

    /**
     * The texts of every Text and Labeled node under the window's root, e.g. a shown dialog's.
     */
    List<String> texts() throws Exception {
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            collectTexts(JFX_Initializer.stage.getScene().getRoot(), texts);
            return texts;
        });
    }

    private static void collectTexts(Node node, List<String> texts) {
        // Text nodes and Labeled controls both count, and recursion also enters a Labeled's skin
        // children, so a label's text can appear twice and null texts can occur.
        if (node instanceof Text text) {
            texts.add(text.getText());
        } else if (node instanceof Labeled labeled) {
            texts.add(labeled.getText());
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectTexts(child, texts);
            }
        }
    }

    /**
     * Fires the last shown button with the text, e.g. a dialog's.
     */
    void clickButton(String text) throws Exception {
        fx(() -> {
            List<JFXButton> buttons = new ArrayList<>();
            collectButtons(JFX_Initializer.stage.getScene().getRoot(), text, buttons);
            // The last visible match in tree order wins, so a dialog added on top of the root
            // beats an earlier button with the same text; with no match this throws
            // IndexOutOfBoundsException.
            JFXButton button = buttons.get(buttons.size() - 1);
            // Buttons wired through onMouseClicked get a synthetic primary click, and the others
            // get fire, which runs their action handler.
            if (button.getOnMouseClicked() != null) {
                button.fireEvent(click(MouseButton.PRIMARY, 1));
            } else {
                button.fire();
            }
            return null;
        });
    }

    private static void collectButtons(Node node, String text, List<JFXButton> buttons) {
        // Only a button's own visible flag is checked, not its parents'.
        if (node instanceof JFXButton button && text.equals(button.getText()) && button.isVisible()) {
            buttons.add(button);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectButtons(child, text, buttons);
            }
        }
    }

    /**
     * Depth-first, with the node itself first and then its children in order; tests wrap it in fx
     * when they read live nodes.
     */
    static List<Node> find(Node node, Class<?> type) {
        List<Node> found = new ArrayList<>();
        if (type.isInstance(node)) {
            found.add(node);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    static MouseEvent click(MouseButton button, int clicks) {
        // Builds a MOUSE_CLICKED event at 0,0 with the given button and click count. The primary
        // and secondary down flags follow the button, shift, control, alt, meta and middle are
        // false, synthesized and still-since-press are true, popup trigger is false and there is
        // no pick result.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, clicks,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                true, false, true, null);
    }
}
