/*
 * Renders one clonotype as a list row: two rows of flat buttons, one per chain, showing chain
 * type, sequence and the variable, diversity, joining and constant genes, beside a button with the
 * cell-ID count. updateItem copies an item's values into the buttons, and the getters read them
 * back from the button text. Every button has the same click handler. It toggles the controller's
 * repertoire filter to the button's text, tracked by the per-cell isOn flag, and a double click
 * copies the text to the system clipboard.
 */
package renlelio;

import com.jfoenix.controls.JFXButton;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import views.DialogLauncher;
import views.VDJ_Main_Controller;

public class VDJ_Clonotype_ListCell extends ListCell<VDJ_Clonotype> {

    private final JFXButton heavyChainType = new JFXButton("Not_Assigned");
    private final JFXButton heavyChainSequence = new JFXButton("Not_Assigned");
    private final JFXButton heavyChainVariable = new JFXButton("Variable");
    private final JFXButton heavyChainDiversity = new JFXButton("");
    private final JFXButton heavyChainJoining = new JFXButton("Joining");
    private final JFXButton heavyChainConstant = new JFXButton("Constant");

    private final HBox cellBoxA = new HBox(heavyChainType, heavyChainSequence, heavyChainVariable, heavyChainDiversity, heavyChainJoining, heavyChainConstant);

    private final JFXButton lightChain = new JFXButton("Not_Assigned");
    private final JFXButton lightChainSequence = new JFXButton("Not_Assigned");
    private final JFXButton lightChainVariable = new JFXButton("Variable");
    private final JFXButton lightChainDiversity = new JFXButton("");
    private final JFXButton lightChainJoining = new JFXButton("Joining");
    private final JFXButton lightChainConstant = new JFXButton("Constant");

    private final HBox cellBoxB = new HBox(lightChain, lightChainSequence, lightChainVariable, lightChainDiversity, lightChainJoining, lightChainConstant);


    private final JFXButton totalBarcodes = new JFXButton("0");

    /**
     * The two chain rows are stacked in a column with the count button to their right; the count
     * button is rowHeight 50 tall, matching the two 25-high rows beside it.
     */
    private final VBox cellVBox = new VBox(new HBox(new VBox(cellBoxA, cellBoxB), totalBarcodes));

    /**
     * These are preferred sizes passed to addAttributes; one chain row takes 55 + 200 + 4 × 100 =
     * 655 wide, plus 50 for the count button.
     */
    private final double cellWidth = 100;
    private final double cellHeight = 25;
    private final double cellChainWidth = 55;
    private final double cellCountWidth = 50;
    private final double cellSequenceWidth = 200;
    private final double subRowWidth = 745;
    private final double rowHeight = 50;
    private final double rowWidth = 600;

    /**
     * Set when a button in this cell has set the filter; the flag is per cell, while the filter
     * itself lives on the controller that all cells share.
     */
    private boolean isOn = false;
    private VDJ_Main_Controller controller;

    public VDJ_Clonotype_ListCell(VDJ_Main_Controller controller) {

        installButtons();
        installRows();
        installListCell();
        // Assigning after installButtons works because the handlers read this field when an event
        // fires, not when they are installed.
        this.controller = controller;

    }

    private void installButtons() {

        addAttributes(heavyChainType, cellChainWidth, cellHeight);
        addAttributes(heavyChainSequence, cellSequenceWidth, cellHeight);
        addAttributes(heavyChainVariable, cellWidth, cellHeight);
        addAttributes(heavyChainDiversity, cellWidth, cellHeight);
        addAttributes(heavyChainJoining, cellWidth, cellHeight);
        addAttributes(heavyChainConstant, cellWidth, cellHeight);
        addAttributes(lightChain, cellChainWidth, cellHeight);
        addAttributes(lightChainSequence, cellSequenceWidth, cellHeight);
        addAttributes(lightChainVariable, cellWidth, cellHeight);
        addAttributes(lightChainDiversity, cellWidth, cellHeight);
        addAttributes(lightChainJoining, cellWidth, cellHeight);
        addAttributes(lightChainConstant, cellWidth, cellHeight);
        addAttributes(totalBarcodes, cellCountWidth, rowHeight);

    }

    private void addAttributes(JFXButton button, double cellWidth, double cellHeight) {

        button.setPrefSize(cellWidth, cellHeight);
        button.setButtonType(JFXButton.ButtonType.FLAT);
        // The filter is set only when this cell is off and the text differs case-insensitively
        // from the current filter; any other click clears it. Example: isOn false, filter "IGHV1",
        // a click on "IGHV3" sets "IGHV3"; a click on a button whose text already equals the
        // filter clears it, even if another cell set it.
        button.setOnAction(event -> {
            String filter = button.getText();
            boolean match = filter.equalsIgnoreCase(controller.getRepertoireFilter());
            if (!isOn && !match) {
                // Empty text, such as a diversity shown blank for "None", turns nothing on, and
                // isOn stays false.
                if (!filter.isEmpty()) {
                    isOn = true;
                    controller.setRepertoireFilter(filter);
                }
            } else {
                controller.clearRepertoireFilter();
                isOn = false;
            }
            event.consume();
        });
        // Double-click copies the button text to the clipboard
        button.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getClickCount() == 2) {

                final ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.putString(button.getText());

                Clipboard.getSystemClipboard().setContent(clipboardContent);
                DialogLauncher.showNotificationTrayInfo(button.getText() + " Copied");
                mouseEvent.consume();

            }
        });

    }

    private void installListCell() {

        cellVBox.setPrefSize(rowWidth, rowHeight);

    }

    private void installRows() {
        rowAttributes(cellBoxA);
        rowAttributes(cellBoxB);
    }

    private void rowAttributes(HBox row) {


    }

    public String getVariableA() {
        return heavyChainVariable.getText();
    }

    public String getJoiningA() {
        return heavyChainJoining.getText();
    }

    public String getConstantA() {
        return heavyChainConstant.getText();
    }

    public String getVariableGeneB() {
        return lightChainVariable.getText();
    }

    public String getDiversityGeneB() {
        return lightChainDiversity.getText();
    }

    public String getJoiningB() {
        return lightChainJoining.getText();
    }

    public String getConstantB() {
        return lightChainConstant.getText();
    }

    /**
     * The count text is "0" before any item is shown and the cell-ID count after updateItem, so
     * parseInt receives digits in both cases.
     */
    public int getRowsB() {
        return Integer.parseInt(totalBarcodes.getText());
    }

    public void setController(VDJ_Main_Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void updateItem(VDJ_Clonotype item, boolean empty) {
        // Cells are reused while scrolling, so every button must be rewritten here from the new
        // item.
        super.updateItem(item, empty);
        if (item != null && !empty) {

            heavyChainType.setText(item.heavyChain());

            heavyChainSequence.setText(item.getSequenceA());
            heavyChainSequence.setTooltip(new Tooltip("Barcodes :: " + item.totalRowsA()));

            // A diversity of "None", in any letter case, is shown blank, so clicking that button
            // sets no filter.
            if (!item.diversityA().equalsIgnoreCase("None")) {
                heavyChainDiversity.setText(item.diversityA());
            } else {
                heavyChainDiversity.setText("");
            }
            heavyChainVariable.setText(item.variableA());
            heavyChainJoining.setText(item.joiningA());
            heavyChainConstant.setText(item.constantA());

            lightChain.setText(item.lightChain());

            lightChainSequence.setText(item.getSequenceB());
            lightChainSequence.setTooltip(new Tooltip("Barcodes :: " + item.totalRowsB()));

            lightChainVariable.setText(item.variableB());
            if (!item.diversityB().equalsIgnoreCase("None")) {
                lightChainDiversity.setText(item.diversityB());
            } else {
                lightChainDiversity.setText("");
            }
            lightChainJoining.setText(item.joiningB());
            lightChainConstant.setText(item.constantB());

            totalBarcodes.setText(item.getCellIDsCount()+"");

            this.setGraphic(cellVBox);

        } else {
            // Clearing the graphic keeps a reused, now empty cell from still showing the previous
            // clonotype.
            this.setGraphic(null);
        }

    }
}
