/*
 * Implements a population plugin for the FlowJo host. promptForOptions shows a loading animation,
 * stores the query element and arms a run. invokeAlgorithm then opens the parent population,
 * copies the bundled FXML and CSS resources into the chosen directory and schedules the Swing user
 * interface. Most state is static and shared with other classes through static getters that read
 * the stored query element. getElement and setElement save and restore that state, with keys
 * suffixed by the current runID.
 */
package synorex;

import com.google.common.io.Files;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.Group;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import renlelio.LoadingGIF;

import galvebex.JFX_Utilities;

import views.JFX_Initializer;

import org.apache.commons.io.IOUtils;

public class VDJ_Explorer implements PopulationPluginInterface {

    /**
     * Set only by promptForOptions, and every static workspace, sample and group getter reads it,
     * so those getters depend on a prompt having run first.
     */
    private static SElement fcmlQueryElementThis;
    /**
     * Takes its value from chosenDirectory in invokeAlgorithm or from setElement; the copied
     * resource files and the parent CSV are written here.
     */
    private static String tempPluginFolder = "";
    private static boolean pluginIsShowing = false;
    /**
     * Set true by promptForOptions and cleared at the end of invokeAlgorithm, so a second
     * invocation without a new prompt returns empty results and does nothing.
     */
    private static boolean runAgain = false;
    /**
     * Suffix for most saved element keys, so values from different runs can sit in one element
     * without clashing.
     */
    private static String runID = "1";
    /**
     * Updated only by getParentCSV after a complete copy, or restored by setElement.
     */
    private static String filePath = "";

    public static String getRunID() {
        return runID;
    }

    public static void setPluginShowing(boolean showing) {
        pluginIsShowing = showing;
    }

    /**
     * The entry name gets a nanoTime suffix; a false mkdir result is raised as an IOException
     * carrying the absolute path.
     */
    public static File createTempDirectory() throws IOException {
        final File temp;

        temp = File.createTempFile("temp", Long.toString(System.nanoTime()));

        if (!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }

        temp.deleteOnExit();

        return (temp);
    }

    public static List<Group> getWorkspaceGroups() {
        Workspace w = FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace();
        return w.getGroupMgr().getGroups();
    }

    public static String getSampleGroupName() {
        Workspace w = FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace();
        return w.getGroupMgr().getCurrentGroup().getName();
    }

    public static Group getSampleGroup() {
        Workspace w = FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace();
        return w.getGroupMgr().getCurrentGroup();
    }

    public static PopNode getCurrentPop() {
        return FJPluginHelper.getParentPopNode(fcmlQueryElementThis);
    }

    public static Sample getSample() {
        return FJPluginHelper.getSample(fcmlQueryElementThis);
    }

    public static SElement getSampleSElement() {
        return fcmlQueryElementThis;
    }

    public static String getPluginFolderPath() {
        return tempPluginFolder;
    }

    public static File getPluginFolder() {
        return new File(getPluginFolderPath());
    }

    public static Workspace getWorkspace() {
        return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace();
    }
    /**
     * Holds the parent population name from the last run; invokeAlgorithm compares it
     * case-insensitively to detect a change of parent.
     */
    private String currentParent = "";
    private String pluginName = "VDJ_Explorer";
    private final String pluginVersion = "0.8";
    private Icon gIcon = null;
    private String sampleParameter = "";
    private boolean nameSet = false;
    private boolean debug = true;

    /**
     * Prints only while debug is true, and debug starts as true.
     */
    private void syso(String message) {
        if (debug) {
            System.out.println(message);
        }

    }

    @Override
    public String getName() {
        // The first call, or the first call after nameSet is cleared, draws a new runID and builds
        // the name from it. With runID "Q7xk" the name becomes "VDJ_Explorer_ID_Q7xk". Later calls
        // return the cached name.
        if (!nameSet) {
            syso("Name set: " + nameSet);
            runID = JFX_Utilities.getRandomString(4);
            pluginName = "VDJ_Explorer_ID_" + runID;
            nameSet = true;
            return pluginName;
        } else {
            return pluginName;
        }
    }

    @Override
    public String getVersion() {
        return pluginVersion;
    }

    @Override

    public SElement getElement() {
        // getName runs before any key is built, so a fresh runID drawn there is already in every
        // suffix. For example, with runID "Q7xk" the file path goes under "filePathQ7xk". runID
        // and runAgain are also stored without a suffix, which lets setElement find the suffix.
        SElement result = new SElement(getName());
        result.setString("runID", runID);
        result.setString("filePath" + runID, filePath);
        result.setString("tempPluginFolder" + runID, tempPluginFolder);
        result.setString("sampleParameter" + runID, sampleParameter);
        result.setBool("pluginFinalized" + runID, pluginIsShowing);
        result.setBool("runAgain", runAgain);
        result.setBool("nameSet" + runID, nameSet);
        result.setString("runID" + runID, runID);
        result.setString("currentParent" + runID, currentParent);
        result.setString("pluginName" + runID, pluginName);

        return (result);
    }

    @Override

    public void setElement(final SElement element) {

        // runID must be read first because every suffixed key below depends on it. Each read
        // passes the current value as its default, so a missing key leaves that field unchanged.
        runID = element.getString("runID", runID);

        nameSet = element.getBool("nameSet" + runID, nameSet);

        filePath = element.getString("filePath" + runID, filePath);

        tempPluginFolder = element.getString("tempPluginFolder" + runID, tempPluginFolder);

        sampleParameter = element.getString("sampleParameter" + runID, sampleParameter);

        pluginIsShowing = element.getBool("pluginFinalized" + runID, pluginIsShowing);

        runAgain = element.getBool("runAgain", runAgain);

        pluginName = element.getString("pluginName" + runID, pluginName);

        currentParent = element.getString("currentParent" + runID, currentParent);

    }

    @Override

    public Icon getIcon() {
        // The icon is loaded lazily. If the resource is missing, gIcon stays null and the lookup
        // is repeated on the next call.
        if (gIcon == null) {
            URL url = VDJ_Explorer.class.getResource("/resources/vdjIconTiny.png");

            if (url != null) {
                gIcon = new ImageIcon(url);
            }
        }

        return (gIcon);
    }

    @Override

    public boolean promptForOptions(final SElement fcmlQueryElement, List<String> pars) {

        // The pars list is ignored. Returning true lets the host go on to invokeAlgorithm, where
        // runAgain makes the run proceed.
        openGIF();
        fcmlQueryElementThis = fcmlQueryElement;
        runAgain = true;

        return true;
    }

    @Override

    public ExternalAlgorithmResults invokeAlgorithm(final SElement fcmlQueryElement, final File inputFile, final File chosenDirectory) {

        // The runAgain gate stops a host re-invocation without a fresh prompt from rebuilding the
        // interface.
        if (runAgain == false) {
            return new ExternalAlgorithmResults();
        }

        // Must be set before collectFXMLFiles, which writes into this folder.
        tempPluginFolder = chosenDirectory.getAbsolutePath();

        PopNode parentPopNode = FJPluginHelper.getParentPopNode(fcmlQueryElement);

        // When no parent population exists, the sample's root node is used instead.
        if (parentPopNode == null) {
            parentPopNode = FJPluginHelper.getSample(fcmlQueryElement).getSampleNode();
        }

        parentPopNode.open(getWorkspace());

        // A different parent clears nameSet, so the next getName draws a new runID and the saved
        // keys change with it.
        if (!currentParent.equalsIgnoreCase(parentPopNode.getName())) {
            nameSet = false;
        }
        currentParent = parentPopNode.getName();

        checkPluginFolder();
        collectFXMLFiles();

        try {
            // The nested postings put the user interface initialization behind the current event
            // and the events queued after it, so it runs only after this method has returned.
            SwingUtilities.invokeLater(() -> {
                SwingUtilities.invokeLater(() -> {
                    JFX_Initializer.initSwingComponents();
                });
            });
        } catch (Exception e) {

        }

        // pluginIsShowing is saved under the key pluginFinalized. Clearing runAgain arms the guard
        // at the top of this method.
        pluginIsShowing = true;
        runAgain = false;

        return new ExternalAlgorithmResults();

    }

    /**
     * Maps each output file name to its classpath resource. Each entry is copied on its own, so
     * the unspecified HashMap order does not matter. The method always returns true.
     */
    private boolean collectFXMLFiles() {
        syso("Collecting files!");

        HashMap<String, String> pathMap = new HashMap();

        pathMap.put("Export_Populations.fxml", "/views/Export_Populations.fxml");
        pathMap.put("Export_Clonotypes.fxml", "/views/Export_Clonotypes.fxml");
        pathMap.put("VDJ_Main.fxml", "/views/VDJ_Main.fxml");
        pathMap.put("VDJ_Stylesheet.fxml", "/views/VDJ_Stylesheet.css");

        for (String name : pathMap.keySet()) {
            String path = pathMap.get(name);
            syso(path);
            getFXMLFiles(path, name);
        }

        return true;

    }

    /**
     * Copies the sample's local data file line by line into the plugin folder, named after the
     * sample. Line breaks become '\n', a final newline is added and the platform default charset
     * is used. filePath changes only when the write finishes without an IOException, and the
     * method returns true in every case.
     */
    public boolean getParentCSV() {

        InputStream scriptStream = null;
        try {
            scriptStream = new FileInputStream(getSample().getLocalFileRef().getAbsoluteFile());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        File outFile = new File(tempPluginFolder, getSample().getName());

        if (scriptStream == null) {

        } else {

            StringWriter scriptWriter = new StringWriter();
            BufferedReader rTemplateReader = null;

            try {
                rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
            } catch (Exception e) {

            }

            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new OutputStreamWriter
                        (new FileOutputStream(outFile.getAbsolutePath())));
            } catch (FileNotFoundException ex) {
                Logger.getLogger(VDJ_Explorer.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (bw == null) {

            } else {

                String scriptLine;

                try {
                    while ((scriptLine = rTemplateReader.readLine()) != null) {
                        scriptWriter.append(scriptLine).append('\n');
                    }
                    bw.write(scriptWriter.toString());
                    bw.close();

                    filePath = outFile.getAbsolutePath();

                } catch (IOException e) {

                }
            }
            // Closes both streams while ignoring nulls and errors; on the success path bw has
            // already been closed.
            IOUtils.closeQuietly(rTemplateReader, bw);
        }

        return true;
    }

    private static LoadingGIF loadingGIF = null;

    /**
     * Each prompt creates a new animation and replaces the static reference, so hideGIF affects
     * only the most recent one.
     */
    public void openGIF() {

        loadingGIF = new LoadingGIF();

    }

    public static void hideGIF() {
        if (loadingGIF != null) {
            loadingGIF.setVisible(false);
        }

    }

    /**
     * Uses the same copy steps as getParentCSV, but reads a classpath resource. A missing resource
     * is only reported through syso, and the method returns true regardless.
     */
    public boolean getFXMLFiles(String internalPath, String name) {
        syso("getting: " + internalPath + " " + name);
        InputStream scriptStream = VDJ_Explorer.class.getResourceAsStream(internalPath);
        File outFile = new File(tempPluginFolder, name);

        if (scriptStream == null) {
            syso("Null: " + internalPath + " " + name);
        } else {

            StringWriter scriptWriter = new StringWriter();
            BufferedReader rTemplateReader = null;

            try {
                rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
            } catch (Exception e) {

            }

            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new OutputStreamWriter
                        (new FileOutputStream(outFile.getAbsolutePath())));
            } catch (FileNotFoundException ex) {
                Logger.getLogger(VDJ_Explorer.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (bw == null) {

            } else {

                String scriptLine;

                try {
                    while ((scriptLine = rTemplateReader.readLine()) != null) {
                        scriptWriter.append(scriptLine).append('\n');
                    }
                    bw.write(scriptWriter.toString());
                    bw.close();
                } catch (IOException e) {

                }
            }
            IOUtils.closeQuietly(rTemplateReader, bw);
        }
        return true;
    }

    public String reroutePluginFolder() {
        // Guava creates a fresh temporary directory. Only its path is returned; tempPluginFolder
        // is left unchanged.
        File file = Files.createTempDir();
        System.err.println("New Reroute: " + file);
        return file.getAbsolutePath();
    }

    public void checkPluginFolder() {
    }

    /**
     * Empty until getParentCSV succeeds or setElement restores a saved path.
     */
    public static String getFilePath() {
        return filePath;
    }

    @Override
    public ExportFileTypes useExportFileType() {
        // Asks for no export file type; invokeAlgorithm never reads inputFile.
        return ExportFileTypes.NONE;
    }

    @Override
    public List<String> getParameters() {
        return new ArrayList<>();
    }

    /**
     * This instance method writes the static flag, so the change is seen by every instance and by
     * getElement.
     */
    public void setPluginIsShowing(boolean pluginIsShowing) {
        VDJ_Explorer.pluginIsShowing = pluginIsShowing;
    }

    public boolean getPluginIsShowing() {
        return pluginIsShowing;
    }
}
