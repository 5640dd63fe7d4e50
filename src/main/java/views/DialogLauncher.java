package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.util.Duration;

import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;

/**
 * Short notices over the plug-in window and the JFoenix dialogs that the main view opens over its
 * root pane.
 */
public class DialogLauncher {

    /**
     * Used by every notice except showNotificationTrayERROR, which takes its own seconds.
     */
    private static final double NOTICE_SECONDS = 3;

    public static void showNotificationTrayInfo(String text) {
        showNotice("Info", text, "#0097a7", NOTICE_SECONDS);
    }

    public static void showNotificationTrayWarning(String text) {
        showNotice("Warning", text, "#f57c00", NOTICE_SECONDS);
    }

    public static void showNotificationTrayError(String text) {
        showNotice("Error", text, "#d32f2f", NOTICE_SECONDS);
    }

    public static void showNotificationTraySuccess(String text) {
        showNotice("Success", text, "#388e3c", NOTICE_SECONDS);
    }

    /**
     * The count is shown after the text, e.g. "Created Top Clonotypes: 10".
     */
    public static void showNotificationTraySuccess(String text, int count) {
        // No separator is added, so the text must end with its own, as in "Created Top Clonotypes:
        // ".
        showNotice("Success", text + count, "#388e3c", NOTICE_SECONDS);
    }

    /**
     * Shows "title: text" as an error for the given number of seconds.
     */
    public static void showNotificationTrayERROR(String title, String text, int seconds) {
        showNotice("Error", title + ": " + text, "#d32f2f", seconds);
    }

    /**
     * Prints the notice and, while the plug-in window is showing, shows it at the window's bottom
     * right for a few seconds. Calls from other threads are handed to the JavaFX thread.
     */
    private static void showNotice(String kind, String text, String color, double seconds) {
        // Always printed, also when no window exists to show it.
        System.out.println(kind + ": " + text);
        // Without a stage there is nothing to anchor the popup to.
        if (JFX_Initializer.stage == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            showPopup(kind, text, color, seconds);
        } else {
            // The popup and its nodes must be built on the JavaFX thread.
            Platform.runLater(() -> showPopup(kind, text, color, seconds));
        }
    }

    private static void showPopup(String kind, String text, String color, double seconds) {
        // Checked again because the window may have closed before a runLater call ran.
        if (JFX_Initializer.stage == null || !JFX_Initializer.stage.isShowing()) {
            return;
        }
        Label label = new Label(kind + ": " + text);
        label.setWrapText(true);
        label.setMaxWidth(400);
        label.setPadding(new Insets(10, 15, 10, 15));
        label.setStyle("-fx-background-color: " + color + "; -fx-text-fill: white; -fx-font-size: 13px;");

        Popup popup = new Popup();
        popup.getContent().add(label);
        // Shown before it is positioned, because the popup's width and height are known only once
        // it is showing.
        popup.show(JFX_Initializer.stage);
        // For example, a window at x 100 and 1244 wide with a popup 300 wide gives x 1024, 20 from
        // the right edge.
        popup.setX(JFX_Initializer.stage.getX() + JFX_Initializer.stage.getWidth() - popup.getWidth() - 20);
        popup.setY(JFX_Initializer.stage.getY() + JFX_Initializer.stage.getHeight() - popup.getHeight() - 20);

        PauseTransition delay = new PauseTransition(Duration.seconds(seconds));
        // Each notice hides itself. Notices shown close together overlap in the same corner.
        delay.setOnFinished(event -> popup.hide());
        delay.play();
    }

    /**
     * A dialog over root with the text and an OK button that closes it.
     */
    public static void showMessageDialog(AnchorPane root, String text) {
        JFXButton okButton = new JFXButton("OK");
        okButton.setButtonType(JFXButton.ButtonType.RAISED);

        Text message = new Text(text);
        // Long messages wrap at 500 pixels instead of widening the dialog.
        message.setWrappingWidth(500);

        JFXDialogLayout content = new JFXDialogLayout();
        content.setBody(message);
        content.setActions(okButton);

        JFXDialog dialog = createDialog(root, content);
        // The dialog is created before this handler so the handler can close it.
        okButton.setOnAction(event -> {
            dialog.close();
            event.consume();
        });
        // Enter presses OK.
        okButton.setDefaultButton(true);
        dialog.show();
    }

    /**
     * Edits the clonotype threshold, the root-node-only switch and the gate colour. Save keeps the
     * old threshold when the field does not hold a whole number; Cancel changes nothing.
     */
    public static void showSettings(AnchorPane root, VDJ_Settings settings) {
        // Appending "" turns the int into text.
        JFXTextField thresholdField = new JFXTextField(settings.getClonotypeThreshold() + "");
        thresholdField.setPromptText("Top clonotypes");
        JFXCheckBox rootNodeOnly = new JFXCheckBox("Create populations under the root node only");
        rootNodeOnly.setSelected(settings.getRootNodeOnly());
        // A plain ColorPicker: the skin of JFoenix's picker fails on current JavaFX versions.
        ColorPicker gateColor = new ColorPicker(settings.getSelectedSceneColor());

        VBox body = new VBox(15,
                new HBox(15, new Label("Clonotype threshold"), thresholdField),
                rootNodeOnly,
                new HBox(15, new Label("Gate colour"), gateColor));

        JFXButton saveButton = new JFXButton("Save");
        JFXButton cancelButton = new JFXButton("Cancel");
        saveButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelButton.setButtonType(JFXButton.ButtonType.RAISED);

        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Settings"));
        content.setBody(body);
        content.setActions(saveButton, cancelButton);

        JFXDialog dialog = createDialog(root, content);

        saveButton.setOnAction(event -> {
            try {
                // The text is trimmed so surrounding spaces still parse. Any int is taken,
                // including zero or negatives, while "2.5" or an empty field keeps the old value.
                settings.setClonotypeThreshold(Integer.parseInt(thresholdField.getText().trim()));
            } catch (NumberFormatException e) {
                showNotificationTrayWarning("Threshold is not a number, kept " + settings.getClonotypeThreshold());
            }
            // The other two settings are saved even when the threshold is rejected.
            settings.setRootNodeOnly(rootNodeOnly.isSelected());
            settings.setSelectedSceneColor(gateColor.getValue());
            dialog.close();
            event.consume();
        });
        cancelButton.setOnAction(event -> {
            dialog.close();
            event.consume();
        });
        // Enter saves.
        saveButton.setDefaultButton(true);
        dialog.show();
    }

    /**
     * Yes marks the plug-in as not showing and closes its window; No only closes the dialog.
     */
    public static void showExitDialog(AnchorPane root) {
        JFXButton yesButton = new JFXButton("Yes");
        JFXButton noButton = new JFXButton("No");
        yesButton.setButtonType(JFXButton.ButtonType.RAISED);
        noButton.setButtonType(JFXButton.ButtonType.RAISED);

        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Exit"));
        content.setBody(new Text("Close the plug-in window?"));
        content.setActions(yesButton, noButton);

        JFXDialog dialog = createDialog(root, content);

        yesButton.setOnAction(event -> {
            dialog.close();
            VDJ_Explorer.setPluginShowing(false);
            JFX_Initializer.destroy();
            event.consume();
        });
        noButton.setOnAction(event -> {
            dialog.close();
            event.consume();
        });
        // Enter answers No, so a stray key press does not close the plug-in.
        noButton.setDefaultButton(true);
        dialog.show();
    }

    /**
     * A dialog in a window-sized overlay added to root; clicks on the overlay's empty parts reach
     * the controls underneath, and the overlay is removed once the dialog has closed.
     */
    private static JFXDialog createDialog(AnchorPane root, JFXDialogLayout content) {
        StackPane stackPaneDialog = new StackPane();
        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(JFX_Initializer.WINDOW_HEIGHT);
        // The width is a fixed number of pixels, while the height follows
        // JFX_Initializer.WINDOW_HEIGHT.
        stackPaneDialog.setPrefWidth(1244.0);
        // It is added last, so it lies above root's other children.
        root.getChildren().add(stackPaneDialog);
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        // Without this, every dialog would leave an empty overlay behind in root.
        dialog.setOnDialogClosed(event -> root.getChildren().remove(stackPaneDialog));
        return dialog;
    }
}
