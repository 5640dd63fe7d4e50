/*
 * Controller for a dialog that shows a sample name and a barcode count and asks for a population
 * name. The owner must call setController and setDialog before the user clicks, because both click
 * handlers use those fields. Clicking create takes the typed name, or a generated one if the field
 * is blank. It hands that name to the main controller's repertoireAddPopulations and then closes
 * the dialog.
 */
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

import galvebex.JFX_Utilities;

/**
 * FXML Controller class
 */
public abstract class Export_Populations_Controller implements Initializable {

    private StackPane root;
    @FXML
    private AnchorPane topRoot;
    @FXML
    private JFXButton sampleField;
    @FXML
    private JFXButton barcodeCount;
    @FXML
    private JFXTextField populationNameField;
    @FXML
    private JFXButton createButton;
    @FXML
    private JFXButton cancelButton;

    /**
     * Set through setController and used only when create is clicked.
     */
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
    private void createPopulationsAction(MouseEvent event) {
        String popName = getPopulationNameField();
        System.out.println("Popname: " + popName);
        // A blank field is replaced with "VDJ_" followed by the result of
        // JFX_Utilities.getRandomString(3), so a name is always passed on.
        if (popName.isEmpty()) {
            System.out.println("Popname: empty" + popName);
            popName = "VDJ_" + JFX_Utilities.getRandomString(3);
            System.out.println("Popname: filled" + popName);
        }
        System.out.println("Selected pop name in export dialog: " + popName);

        controller.repertoireAddPopulations(
                false, popName);
        dialog.close();
        // Consuming the click stops it from reaching parent nodes after the dialog has closed.
        event.consume();

    }

    public void setController(VDJ_Main_Controller controller) {
        this.controller = controller;
    }

    public void setDialog(JFXDialog dialog) {
        this.dialog = dialog;
    }

    public void setBarcodeCount(int count) {
        barcodeCount.setText(count + "");
    }

    public void setPopulationNameField(String name) {
        populationNameField.setText(name);
    }

    public void setSampleNameField(String name) {
        sampleField.setText(name);
    }

    public String getPopulationNameField() {
        return populationNameField.getText();
    }
}
