/*
 * Sets up the main window for the VDJ view. It builds a Swing JFrame around a JFXPanel and then,
 * on the JavaFX thread, loads VDJ_Main.fxml from the plugin folder into a separate Stage, with
 * VDJ_Main_Controller as its controller. All state is held in static fields, so root_controller
 * and stage are only usable after initSwingComponents has run and its queued initFX call has
 * finished. Closing either the frame or the stage does not close it directly; each close is sent
 * to root_controller.closeVDJ on the JavaFX thread.
 */
package views;

import com.sun.javafx.css.StyleManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import synorex.VDJ_Explorer;

import galvebex.JFX_Utilities;

public class JFX_Initializer extends Application {

    static Point mouseDownScreenCoords;
    static Point mouseDownCompCoords;

    public static JFrame swing_frame;
    public static JFXPanel jfxPanel;
    public static final int WINDOW_HEIGHT = 747;
    public static final int WINDOW_WIDTH = 1240+7;

    public static Stage stage;

    public static void main(String[] args) {
        // With implicit exit off, the JavaFX runtime keeps running after its last window closes,
        // so windows can be opened again later.
        Platform.setImplicitExit(false);
    }

    @Override
    public void start(Stage stage) throws Exception {
        
    }

    /**
     * Requires initFX to have created the stage first.
     */
    public static void destroy() {
        stage.close();
    }

    public static void initSwingComponents() {
        swing_frame = new JFrame("VDJ ExplorerFX");
        // The frame ignores the close button by itself, so the listener below decides what happens
        // on close.
        swing_frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        swing_frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                
            // Window events arrive on the Swing event thread, so closeVDJ is queued onto the
            // JavaFX thread, which owns the controller's nodes.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    root_controller.closeVDJ();
                }
            });
            }
        }
        );

        swing_frame.setLayout(new BorderLayout());

        // Creating a JFXPanel starts the JavaFX toolkit, which the Platform.runLater call further
        // down depends on.
        jfxPanel = new JFXPanel();
        
        jfxPanel.setMaximumSize(new java.awt.Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
        swing_frame.setMaximumSize(new java.awt.Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
        
        swing_frame.add(jfxPanel, BorderLayout.CENTER);

        // pack lays out the children, and the setSize call after it replaces the packed size with
        // the fixed window size.
        swing_frame.pack();

        swing_frame.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        swing_frame.setLocationRelativeTo(null);

        swing_frame.setResizable(false);

        Platform.runLater(() -> {
            try {
                initFX(jfxPanel);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(JFX_Initializer.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Stays null until initFX runs, yet both close handlers call methods on it.
     */
    public static VDJ_Main_Controller root_controller = null;

    public static void initFX(JFXPanel jfxPanel) throws NoSuchMethodException {
        // This method is invoked on the JavaFX thread
        System.err.println("init: " + VDJ_Explorer.getPluginFolderPath()+File.separator + "VDJ_Main.fxml");
        URL url = null;
        try {
            url = Paths.get(VDJ_Explorer.getPluginFolderPath() +File.separator + "VDJ_Main.fxml").toUri().toURL();
        } catch (MalformedURLException ex) {
            Logger.getLogger(JFX_Initializer.class.getName()).log(Level.SEVERE, null, ex);
        }

        // If the URL could not be built, nothing is loaded and no stage is shown.
        if (url != null) {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
            fxmlLoader.setLocation(url);

            root_controller = new VDJ_Main_Controller();
            // The controller is supplied here in code, so the FXML fields and handlers bind to
            // this instance.
            fxmlLoader.setController(root_controller);
            
                try {
                    fxmlLoader.load();
                } catch (IOException exception) {
                    // If loading fails, the method returns before a stage exists, but
                    // root_controller has already been assigned.
                    JOptionPane.showMessageDialog(null, "Java lost resource package, please restart application to launch plugin.");
                    return;
                }

            Parent p = fxmlLoader.getRoot();
            Scene scene = new Scene(p);

            stage = new Stage();
            stage.setScene(scene);
            stage.setOnCloseRequest(new EventHandler<javafx.stage.WindowEvent>() {
                @Override
                public void handle(javafx.stage.WindowEvent e) {
               Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    root_controller.closeVDJ();
                }
            });
                // Consuming the close request keeps the stage open, leaving closeVDJ to decide
                // whether it closes.
                e.consume();
            }
        });
            stage.show();

            //attach stylesheets
            List<String> stylesheets = new ArrayList<>();
            stylesheets.add(JFX_Initializer.getStyle("views/VDJ_Stylesheet.css"));
            // ClassLoader.getResource does not accept a leading "/", so paths like this one go to
            // the fallback in getStyle. For example, "/resources/jfx-button.css" fails at first
            // and is then retried as "jfx-button.css".
            stylesheets.add(JFX_Initializer.getStyle("/resources/jfx-check-box.css"));
            stylesheets.add(JFX_Initializer.getStyle("/resources/jfx-combox-box.css"));
            stylesheets.add(JFX_Initializer.getStyle("/resources/jfx-button.css"));
            for (String stylesheet : stylesheets) {
                scene.getStylesheets().add(stylesheet);
                // Registering the sheet as a user-agent stylesheet also applies it to other
                // scenes, such as dialogs, not only this one.
                StyleManager.getInstance().addUserAgentStylesheet(stylesheet);
            }
        }
    }
    
    /**
     * Tries up to four ways to find a stylesheet URL and returns an empty string if all of them
     * fail. A missing resource makes getResource return null, so toExternalForm throws and the
     * next step runs.
     */
    public static String getStyle(String stylesheet) {
        String sheet = "";
        try {
            sheet = JFX_Initializer.class.getClassLoader().getResource(stylesheet).toExternalForm();
        } catch (Exception e) {
            try {
                // Keeps only the text after the last "/", so the later lookups search for the bare
                // file name.
                stylesheet = stylesheet.substring(stylesheet.lastIndexOf("/") + 1, stylesheet.length());
                sheet = JFX_Initializer.class.getClassLoader().getResource(stylesheet).toExternalForm();
            } catch (Exception ex) {
                try {
                    sheet = VDJ_Explorer.class.getClassLoader().getResource(stylesheet).toExternalForm();
                } catch (Exception excep) {
                    try {
                        // As a last resort, the possibly shortened name is given to
                        // JFX_Utilities.writeAndGetStyleSheet, and any exception it throws is
                        // ignored.
                        sheet = JFX_Utilities.writeAndGetStyleSheet(stylesheet);
                    } catch (Exception e1) {
                    }
                }
            }
        }
        return sheet;
    }
}
