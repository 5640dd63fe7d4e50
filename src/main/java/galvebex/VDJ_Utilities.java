package galvebex;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTreeTableColumn;
import com.jfoenix.controls.JFXTreeTableView;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.SampleList;
import com.treestar.flowjo.core.nodes.PopNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import renlelio.VDJ_Cell;

import synorex.VDJ_Explorer;

/**
 * <p>
 * Place for remaining elements that I could not find other way to place
 * </p>
 *
 */
public class VDJ_Utilities {

    /**
     * Returns the direct parent gate, or the sample root node when the population sits directly
     * under the sample. The cast of the sample node to PopNode assumes the root is itself a
     * PopNode; otherwise a ClassCastException is thrown.
     */
    public static PopNode getRealParent(PopNode pop) {
        PopNode parent = (PopNode) pop.getParentPop();
        PopNode realParent = null;
        if (parent == null) {
            realParent = (PopNode) pop.getSampleNode();
        } else {
            realParent = parent;
        }


        return realParent;

    }


    /**
     * Is the current cell chain a TCR
     */
    public static boolean isTCR(String chain) {
        if (chain == null)
            return false;
        if (isTRA(chain) || isTRB(chain)) {
            return true;
        }
        return false;
    }

    /**
     * Is the current cell chain a BCR
     */
    public static boolean isBCR(String chain) {
        if (chain == null)
            return false;
        if (isIGH(chain) || isLightChainBCR(chain)) {
            return true;
        }
        return false;
    }

    /**
     * Is this cell chain TRB or a BCR light chain
     */
    public static boolean isLightChain(String chain) {
        if (chain == null)
            return false;
        if (isTRB(chain) || isLightChainBCR(chain)) {
            return true;
        }
        return false;
    }

    /**
     * Returns if the gene is either TRA or IGH (heavy chain)
     */
    public static boolean isHeavyChain(String chain) {
        if (chain == null)
            return false;
        if (isTRA(chain) || isIGH(chain)) {
            return true;
        }
        return false;
    }

    /**
     * Is this cell a light chain BCR
     */
    public static boolean isLightChainBCR(String chain) {
        if (chain == null)
            return false;
        if (isIGK(chain) || isIGL(chain)) {
            return true;
        }
        return false;
    }

    /**
     * Is this cell chain of type IGK (kappa light chain)
     */
    public static boolean isIGK(String chain) {
        if (chain == null)
            return false;
        if(chain.equalsIgnoreCase("IGK"))
            return true;
        return false;
    }

    /**
     * Is this cell chain of type IGL (lambda light chain)
     */
    public static boolean isIGL(String chain) {
        if (chain == null)
            return false;
        if(chain.equalsIgnoreCase("IGL"))
            return true;
        return false;
    }

    /**
     * Is the current chain an IGH chain
     */
    public static boolean isIGH(String chain) {
        if (chain == null)
            return false;
        if(chain.equalsIgnoreCase("IGH"))
            return true;
        return false;
    }

    /**
     * Is this cell chain of type TRA
     */
    public static boolean isTRA(String chain) {
        if (chain == null)
            return false;
        if(chain.equalsIgnoreCase("TRA"))
            return true;
        return false;
    }

    /**
     * Is this cell chain of type TRB
     */
    public static boolean isTRB(String chain) {
        if (chain == null)
            return false;
        if(chain.equalsIgnoreCase("TRB"))
            return true;
        return false;
    }

    /**
     * Is the current chain non-existing
     */
    public static boolean isVDJ_NOT_ASSIGNED(String string) {
        if(string == null)
            return false;
        if (string.equalsIgnoreCase("Not_Assigned"))
            return true;
        return false;
    }

    /**
     * Is the current chain non-existing
     */
    public static boolean isVDJ_10X_NONE(String string) {
        // Unlike the other chain checks this one has no null guard, so a null argument throws a
        // NullPointerException instead of returning false.
        if (string.equalsIgnoreCase("None"))
            return true;
        return false;
    }

    public enum pluginState {RED, YELLOW, GREEN, WHITE}

    /**
     * Returns all cell IDs regardless where they are
     */
    public static List<String> getAllCellIDs(ObservableList<VDJ_Cell>  cellList) {
        List<String> cellIDs = new ArrayList<>();
        cellList.forEach(vDJ_Cell -> cellIDs.add(vDJ_Cell.barcodeID()));
        return cellIDs;

    }

    /**
     * Returns the number of owned cells
     */
    public static int getOwned(ObservableList<VDJ_Cell>  cellList) {
        int owned = 0;
        for (VDJ_Cell vDJ_Cell: cellList) {
            if(vDJ_Cell.owned())
                owned++;
        }
        return owned;
    }

    /**
     * Returns all cell IDs in population
     */
    public static List<String> getCellIDs(ObservableList<VDJ_Cell>  cellList,String population) {
        List<String> cellIDs = new ArrayList<>();
        cellList.forEach(vDJ_Cell -> {
            // The population match ignores case, and a barcode is added at most once, so the
            // result keeps first-seen order without duplicates. The contains check is linear,
            // making the whole pass quadratic in the list size.
            if(vDJ_Cell.owningPopulation().equalsIgnoreCase(population)) {
                if(!cellIDs.contains(vDJ_Cell.barcodeID())) {
                    cellIDs.add(vDJ_Cell.barcodeID());
                }
            }
        });
        return cellIDs;

    }

    /**
     * Returns the number of cells in the list
     */
    public static int getCellIDs(ObservableList<VDJ_Cell>  cellList) {
        // Counts every entry by mapping each to 1 and summing; the result equals cellList.size()
        // and is 0 for an empty list.
        return cellList.stream().map((_item) -> 1).reduce(0, Integer::sum);


    }

    public static SampleList getSampleList() {
        return VDJ_Explorer.getWorkspace().getSampleMgr().getSamples();
    }

    public static List<String> getSamples() {
        List<String> samples = new ArrayList<>();
        for (Sample sample : getSampleList()) {
            samples.add(sample.getName());
        }
        return samples;
    }

    public static List<String> getAllPops() {
        List<String> allPops = new ArrayList<>();
        SampleList sampleList = getSampleList();
        for (Sample sample : sampleList) {
            for (PopNode pop : sample.getSampleNode().getAllGates()) {
                allPops.add(pop.getName());
            }
            // The sample root's name is appended after its gates, so each sample contributes its
            // gates first and then itself. Names repeated across samples appear once per sample.
            allPops.add(sample.getSampleNode().getName());

        }
        return allPops;
    }

    public static List<String> getPopulations(ObservableList<VDJ_Cell>  cellList) {
        List<String> populations = new ArrayList<>();
        cellList.forEach(vDJ_Cell -> {
            String population = vDJ_Cell.owningPopulation();
            // Only owned cells contribute a population, each listed once in first-seen order; a
            // population whose cells are all unowned is left out.
            if(vDJ_Cell.owned()) {
                if(!populations.contains(population)) {
                    populations.add(population);
                }
            }
        });
        return populations;

    }

    /**
     * Set the visibility of the pane by the id that is provided
     */
    public static void setVisiblePane(StackPane parentSP, BorderPane stepPane) {
        // Only Pane children are considered, and the match is by id ignoring case, so every Pane
        // whose id equals the target's is shown and all others are hidden. A Pane child with a
        // null id throws a NullPointerException.
        parentSP.getChildren().stream().filter(step -> step instanceof Pane).forEachOrdered((step) -> {
            if (!step.getId().equalsIgnoreCase(stepPane.getId())) {
                step.setVisible(false);
            } else {
                step.setVisible(true);
            }
        });
    }

    /**
     * Gets all gates of the current population as a list
     */
    public static List<PopNode> getParentChildrens() {
        List<PopNode> finalPops = new ArrayList<>();
        List<PopNode> children = VDJ_Explorer.getCurrentPop().getAllGates();
        for (PopNode popNode : children) {
            try {
                finalPops.add(popNode);

            } catch (Exception e) {
                continue;

            }

        }
        return finalPops;
    }

    /**
     * Matches columns by header text ignoring case. A match at position 0 and no match both return
     * 0, so the result cannot tell them apart.
     */
    private int findColumnInTable(JFXTreeTableView table, JFXTreeTableColumn col) {
        ObservableList<JFXTreeTableColumn> cols = table.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            if (cols.get(i).getText().equalsIgnoreCase(col.getText())) {
                return i;
            }
        }
        return 0;

    }


    /**
     * Set jfx font awesome button to have the correct icon based on given plugin state
     */
    public static JFXButton setButtonIconColor(pluginState start, JFXButton button) {
        // Each state sets the graphic's FontAwesome glyph and fill colour, and the same button is
        // returned for chaining. The button must already have a graphic, or getGraphic() returns
        // null and setStyle throws.
        switch (start) {
            case RED:
                button.getGraphic().setStyle("-fx-font-family:FontAwesome;" +
                        "-fx-fill:RED;" + "-glyph-name:TIMES_CIRCLE;");
                return button;
            case YELLOW:
                button.getGraphic().setStyle("-fx-font-family:FontAwesome;" +
                        "-fx-fill:YELLOW;" + "-glyph-name:EXCLAMATION;");
                return button;
            case GREEN:
                button.getGraphic().setStyle("-fx-font-family:FontAwesome;" +
                        "-fx-fill:lightgreen;" + "-glyph-name:CHECK;");
                return button;
            case WHITE:
                button.getGraphic().setStyle("-fx-font-family:FontAwesome;" +
                        "-fx-fill:WHITE;" + "-glyph-name:CHEVRON_RIGHT;");
                return button;
            // Reached only if the enum gains a value not listed above; it falls back to the WHITE
            // style.
            default:
                button.getGraphic().setStyle("-fx-font-family:FontAwesome;" +
                        "-fx-fill:WHITE;" + "-glyph-name:CHEVRON_RIGHT;");
                return button;
        }
    }

    public static void resetJFXButton(JFXButton button) {
        // Disabling the button here means it stays unusable until something enables it again.
        button.setStyle("-fx-background-color:black;");
        button.setDisable(true);

    }

    public static void enableHboxButtons(HBox box, JFXButton skip) {
                box.getChildren().forEach(butt -> {
                    // Every child is cast to JFXButton, so a non-button child in the box throws a
                    // ClassCastException. Any button whose text equals the skip button's text,
                    // ignoring case, is disabled as well as the skip button itself.
                    if (((JFXButton) butt).getText().equalsIgnoreCase(skip.getText())) {
                        butt.setDisable(true);
                    } else {
                        butt.setDisable(false);
                    }

                });

    }

    public static void enableHboxButtons(HBox box) {
        box.getChildren().forEach(butt -> {
            butt.setDisable(false);
        });

    }

    public static void disableHboxButtons(HBox box) {
        box.getChildren().forEach(butt -> {
            butt.setDisable(true);
        });
    }

    public static void disableHboxButtons(HBox box,JFXButton skip,JFXButton exit) {
        box.getChildren().forEach(butt -> {
            // The comparison is by equals against the given instances, so skip and exit keep their
            // current disabled state whether they are enabled or not.
            if(!butt.equals(skip) && !butt.equals(exit)) {
                butt.setDisable(true);
            }
        });
    }

    /**
     * Returns a random file
     */
    public static File getRandomFile() {
        // The name is 4 random characters with no extension and is not checked against existing
        // files, so it can collide with a file already in the plugin folder.
        return new File(VDJ_Explorer.getPluginFolder(),JFX_Utilities.getRandomString(4));
    }

    /**
     * Returns a random file
     */
    public static File getRandomFile(File file) {
        return new File(file,JFX_Utilities.getRandomString(4));
    }

    public static File getRandomCSVFile() {
        // Produces names of the form VDJ_ followed by 10 random characters and .csv, for example
        // VDJ_ab12cd34ef.csv.
        return new File(VDJ_Explorer.getPluginFolder(),"VDJ_"+JFX_Utilities.getRandomString(10)+ ".csv");
    }

    /**
     * Returns the vdj icon that is loaded from the resources
     */
    public static Image getVDJIcon() {
        // The resource path is absolute on the classpath. If the icon is missing, getResource
        // returns null and the call fails.
        return new Image(VDJ_Explorer.class.getResource("/resources/vdjIcon.png").toExternalForm());
    }


}
