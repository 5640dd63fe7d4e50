package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

/**
 * FXML Controller class of the dialog that creates populations from the top clonotypes.
 */
public abstract class Export_Clonotypes_Controller implements Initializable {

    private StackPane root;
    @FXML
    private AnchorPane topRoot;
    @FXML
    private JFXButton clonotypeCount;
    @FXML
    private JFXTextField thresholdField;
    @FXML
    private JFXButton createButton;
    @FXML
    private JFXButton cancelButton;

    VDJ_Main_Controller controller;
    JFXDialog dialog;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setRoot(StackPane root) {
        this.root = root;
    }

    @FXML
    void closeDialog(MouseEvent event) {
        dialog.close();
    }

    @FXML
    private void createClonotypesAction(MouseEvent event) {
        // A blank field or one that is not a whole number falls back to the threshold in the
        // settings.
        int threshold = controller.settings.getClonotypeThreshold();
        // Only a parse failure keeps the settings value. Zero and negative numbers parse and are
        // passed on as they are, and a number too large for an int throws, so it also falls back.
        try {
            threshold = Integer.parseInt(thresholdField.getText().trim());
        } catch (NumberFormatException e) {
            System.out.println("Threshold not a number, using: " + threshold);
        }

        // setController and setDialog must have been called before this click.
        controller.repertoire_CreateTopClonotypes(threshold);
        dialog.close();
        // Consumed only after the dialog is closed, so the click does not reach the nodes behind
        // it.
        event.consume();
    }

    public void setController(VDJ_Main_Controller controller) {
        this.controller = controller;
    }

    public void setDialog(JFXDialog dialog) {
        this.dialog = dialog;
    }

    public void setClonotypeCount(int count) {
        clonotypeCount.setText(count + "");
    }

    /**
     * Fills the threshold field from the controller's settings; setController must come first.
     */
    public void setThreshold() {
        // The settings hold the threshold as an int; it is shown here as plain digits.
        thresholdField.setText(controller.settings.getClonotypeThreshold() + "");
    }
}
