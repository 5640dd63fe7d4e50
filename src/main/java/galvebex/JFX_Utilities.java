/*
 * Static helpers for the plugin's JavaFX and Swing code: joining labels with " # ", making random
 * colours, strings and file names, resolving stylesheets, building Gating-ML for an algorithm
 * result, sorting maps by value, placing images in the workspace layout editor and showing a CSV
 * file as a table. The class holds no static state. The main call paths are these:
 * getUserAgentStylesheet falls back to writeAndGetStyleSheet, every short addImageToLE overload
 * ends in the six-argument form, the random file and PNG helpers build on getRandomString, and
 * displayPValues parses each line with csvToArrayList.
 */
package galvebex;

import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import renlelio.VDJ_Clonotype;

import synorex.VDJ_Explorer;

import org.apache.commons.io.FilenameUtils;

public class JFX_Utilities {

    /**
     * Separator used by every doubleColon overload, so all joined labels share the same " # "
     * delimiter.
     */
    public static final String sepChar = " # ";

    /**
     * For two Strings, Java picks this overload over the varargs one; both give the same text,
     * e.g. "CD4" and "CD8" become "CD4 # CD8".
     */
    public static String doubleColon(String pop1, String pop2) {
        return pop1 + sepChar + pop2;
    }

    /**
     * The separator is added only between items, so ("a","b","c") gives "a # b # c", a single item
     * is returned as is, and an empty argument list gives "".
     */
    public static String doubleColon(String... pop) {
        String str = "";
        for (int i = 0; i < pop.length; i++) {
            str += pop[i];
            if (i < pop.length - 1) {
                str += sepChar;
            }
        }
        return str;
    }

    /**
     * Ctrl+R combination, held per instance rather than statically, so none of the static helpers
     * can reach it.
     */
    final KeyCombination keyComb1 = new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN);

    /**
     * A right click counts as secondary, and so does a primary click with Control held.
     */
    public static boolean isSecondary(MouseEvent event) {
        return (event.getButton().equals(MouseButton.SECONDARY)
                || (event.getButton().equals(MouseButton.PRIMARY)
                && event.isControlDown()));
    }

    /**
     * The number is appended through string concatenation, so ("x", 3) gives "x # 3" and a null
     * Number gives "x # null".
     */
    public static String doubleColon(String pop1, Number pop2) {
        return pop1 + sepChar + pop2;
    }

    /**
     * The doubles use Java's default formatting, so (1, 2) gives "1.0 # 2.0".
     */
    public static String doubleColon(double pop1, double pop2) {
        return pop1 + sepChar + pop2;
    }

    public static String doubleColon(String pop1, double pop2) {
        return pop1 + sepChar + pop2;
    }

    /**
     * Each channel is drawn uniformly from [0, 1) by a new Random on every call; the alpha is
     * always 0.8, so the colour is always slightly translucent.
     */
    public static Color getJavaSceneRandomColor() {

        Random rand = new Random();
        float red = rand.nextFloat();
        float green = rand.nextFloat();
        float blue = rand.nextFloat();
        float alpha = .8f;

        return new Color(red, green, blue, alpha);
    }

    /**
     * Picks uniformly from a fixed palette of twelve colours, which is four hues in three shades
     * each; the list is rebuilt on every call.
     */
    public static Color getSceneSelectedColor() {

        Color PETROL_0 = Color.rgb(0, 96, 100);
        Color PETROL_1 = Color.rgb(0, 151, 167);
        Color PETROL_2 = Color.rgb(0, 188, 212);

        Color PINK_0 = Color.rgb(136, 14, 79);
        Color PINK_1 = Color.rgb(194, 24, 91);
        Color PINK_2 = Color.rgb(233, 30, 99);

        Color YELLOW_0 = Color.rgb(245, 127, 23);
        Color YELLOW_1 = Color.rgb(251, 192, 45);
        Color YELLOW_2 = Color.rgb(255, 235, 59);

        Color GREEN_0 = Color.rgb(27, 94, 32);
        Color GREEN_1 = Color.rgb(56, 142, 60);
        Color GREEN_2 = Color.rgb(76, 175, 80);

        List<Color> colors = new ArrayList<>();
        colors.add(PETROL_0);
        colors.add(PETROL_1);
        colors.add(PETROL_2);
        colors.add(PINK_0);
        colors.add(PINK_1);
        colors.add(PINK_2);

        colors.add(YELLOW_0);
        colors.add(YELLOW_1);
        colors.add(YELLOW_2);

        colors.add(GREEN_0);
        colors.add(GREEN_1);
        colors.add(GREEN_2);

        int min = 0;
        int max = colors.size();

        // upper bound is exclusive, so this stays a valid list index
        int randomNum = ThreadLocalRandom.current().nextInt(min, max);

        return colors.get(randomNum);
    }

    /**
     * Both bounds are inclusive, e.g. randInt(3, 5) calls nextInt(3) and adds 3, giving 3, 4 or 5.
     * If max is less than min, the bound passed to nextInt is not positive and Random throws
     * IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Resolves the given stylesheet resource to its external URL form. The
     * class loaders are tried first; if they all fail, the stylesheet is read
     * from the jar and written to the plugin folder.
     *
     * @param stylesheet resource path of the stylesheet
     * @return the URL of the stylesheet, or an empty string if it cannot be
     * resolved
     */
    public static String getUserAgentStylesheet(String stylesheet) {

        // An empty path returns at once without looking up any resource.
        if (stylesheet.isEmpty()) {
            return "";
        }
        String sheet = "";

        try {
            // A missing resource makes getResource return null, and the NullPointerException from
            // toExternalForm is what moves control to the next fallback.
            sheet = JFX_Utilities.class.getClassLoader().getResource(stylesheet).toExternalForm();
        } catch (Exception e) {
            try {
                // retry with the path starting at its first '/'
                stylesheet = stylesheet.substring(stylesheet.indexOf("/"), stylesheet.length());
                sheet = JFX_Utilities.class.getClassLoader().getResource(stylesheet).toExternalForm();
            } catch (Exception ex) {
                try {
                    // This second loader is tried with whatever path the previous step left, which
                    // may be either the original or the trimmed one.
                    sheet = VDJ_Explorer.class.getClassLoader().getResource(stylesheet).toExternalForm();
                } catch (Exception excep) {
                    try {
                        // copy the stylesheet from the jar into the plugin folder
                        sheet = writeAndGetStyleSheet(stylesheet);
                    } catch (Exception exx) {
                        return "";
                    }
                }
            }
        }
        // Every successful lookup is reported on standard error before the URL is returned.
        System.err.println("Found: " + sheet);
        return sheet;

    }

    /**
     * Reads the named resource through VDJ_Explorer's class loader and makes it available as a
     * file URL in the plugin folder. If a file of that name is already there, its URL is returned
     * without being rewritten.
     */
    public static String writeAndGetStyleSheet(String file) {
        InputStream in
                = VDJ_Explorer.class.getClassLoader().getResourceAsStream(file);
        byte[] buffer = null;

        if (in != null) {
            try (InputStream resource = in) {
                // try-with-resources closes the stream; a read failure is logged and leaves buffer
                // null.
                buffer = resource.readAllBytes();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(VDJ_Utilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Only the file name is kept, so the copy lands directly in the plugin folder.
        String fileName = file.substring(file.lastIndexOf("/") + 1, file.length());

        File targetFile = new File(VDJ_Explorer.getPluginFolder(), fileName);

        // This check comes before buffer is examined, so an existing copy is returned even when
        // the resource could not be read.
        if (targetFile.exists()) {
            try {
                return targetFile.toURI().toURL().toExternalForm();
            } catch (MalformedURLException ex) {
                java.util.logging.Logger.getLogger(JFX_Utilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Without the resource, or when the copy can't be written, there is no stylesheet.
        if (buffer == null) {
            return "";
        }
        try (OutputStream outStream = new FileOutputStream(targetFile)) {
            outStream.write(buffer);
        } catch (IOException ex) {
            return "";
        }

        try {
            return targetFile.toURI().toURL().toExternalForm();
        } catch (MalformedURLException ex) {
            return null;
        }

    }

    /**
     * Builds a string of upper-case letters and digits of exactly the given length; a length of
     * zero or less gives "".
     */
    public static String getRandomString(int length) {

        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < length) // length of the random string.
        {
            // nextFloat is in [0, 1), so the index always falls in 0 to 35 inside the 36-character
            // alphabet.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    /**
     * Splits on commas and swallows the whitespace around each one, then trims the ends, so " a ,
     * b,c " gives [a, b, c]. A null input gives an empty list; split drops trailing empty fields.
     */
    public static ArrayList<String> csvToArrayList(String crunchifyCSV) {
        ArrayList<String> crunchifyResult = new ArrayList<String>();
        if (crunchifyCSV != null) {

            String[] splitData = crunchifyCSV.split("\\s*,\\s*");
            for (String splitData1 : splitData) {
                if (splitData1 != null || splitData1.length() != 0) {
                    crunchifyResult.add(splitData1.trim());
                }
            }

        }
        return crunchifyResult;
    }

    /**
     * Writes each entry on its own line, each ending with '\n'; an empty list still creates an
     * empty file.
     */
    public static boolean writeParametersToRegressCSV(List<String> parametersRegress, String seuratParam_RunID, File outputFolder) {

        PrintWriter pw = null;
        try {
            // The '*' is kept in the file name as given; if the writer cannot be created, nothing
            // is written and false is returned.
            pw = new PrintWriter(new File(outputFolder, "genesToRegress" + seuratParam_RunID + "*.csv"));
        } catch (FileNotFoundException ex) {
            java.util.logging.Logger.getLogger(VDJ_Explorer.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        StringBuilder sb = new StringBuilder();

        for (String parameters : parametersRegress) {
            sb.append(parameters);
            sb.append('\n');
        }

        pw.write(sb.toString());
        pw.close();
        System.out.println("Done writing genes to regress");

        return true;
    }

    public static File getDesktopFile() {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (!desktop.exists()) {
            // When there is no Desktop folder, the working directory is returned.
            desktop = new File("").getAbsoluteFile();
        }

        return desktop;
    }

    /**
     * Only a path is built, with six random characters and no extension; nothing is created on
     * disk and the name is not checked for clashes.
     */
    public static File getRandomFile(File outputFolder) {

        return new File(outputFolder, JFX_Utilities.getRandomString(6));

    }

    /**
     * Uses eight random characters after the prefix, against six in the one-argument form.
     */
    public static File getRandomFile(File outputFolder, String prefix) {

        return new File(outputFolder, prefix + JFX_Utilities.getRandomString(8));

    }

    public static File getRandomPNG() {

        // Default prefix "VDJ_" plus six random characters, placed in the plugin folder.
        return JFX_Utilities.getRandomPNG(VDJ_Explorer.getPluginFolder(), "VDJ_" + JFX_Utilities.getRandomString(6));

    }

    public static File getRandomPNG(File outputFolder) {

        return JFX_Utilities.getRandomPNG(outputFolder, "VDJ_" + JFX_Utilities.getRandomString(6));

    }

    /**
     * Slashes and backslashes in the prefix become '_' and spaces are removed before eight random
     * characters and ".png" are added, so "CD4 T/cells" gives "CD4T_cells" followed by the random
     * part and ".png".
     */
    public static File getRandomPNG(File outputFolder, String prefix) {

        return new File(outputFolder, prefix.replace("\\", "_").replace(" ", "").replace("\\", "_").replace("/", "_").trim() + JFX_Utilities.getRandomString(8) + ".png");

    }

    /**
     * Opens the file with the system's default application. Only IOException is turned into false;
     * other exceptions Desktop raises, such as for a missing file or an unsupported platform,
     * reach the caller.
     */
    public static boolean openFile(File file) {

        try {
            Desktop.getDesktop().open(file);
            return true;
        } catch (IOException ex) {
        }
        return false;
    }

    public static File checkFileExtension(File selectedFile, String fileExtension) {

        // The comparison ignores case, so "plot.PNG" passes for "png", while "plot.txt" becomes
        // "plot.txt.png" because the extension is appended, not replaced.
        if (!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
            selectedFile = new File(selectedFile.toString() + "." + fileExtension);
        }

        return selectedFile;

    }

    /**
     * Builds clusters + 1 rectangle gates on one parameter, one for each integer level from 0 to
     * clusters, and stores the document in result as a string. The parameter names read from the
     * query element are only printed.
     */
    public static void addGatingML(SElement fcmlQueryElement, ExternalAlgorithmResults result, int clusters, String parameterName, String gateName) {

        System.out.println("Levels found: " + clusters);

        List<String> parameters = FJPluginHelper.getParameterNames(fcmlQueryElement);
        System.out.println("Parameters: " + parameters);

        SElement gate = new SElement("gating:Gating-ML");

        int i = 0;
        // The bound is inclusive, so clusters = 2 gives gateName0 over [-0.4, 0.4], gateName1 over
        // [0.6, 1.4] and gateName2 over [1.6, 2.4]. The 0.4 half-width leaves a gap between
        // neighbouring levels so no two gates overlap.
        while (i <= clusters) {
            SElement rangeGateElem = new SElement("gating:RectangleGate");
            rangeGateElem.setString("gating:id", gateName + i);
            gate.addContent(rangeGateElem);

            SElement dimElem = new SElement("gating:dimension");
            dimElem.setDouble("gating:min", i - 0.4);
            dimElem.setDouble("gating:max", i + 0.4);
            rangeGateElem.addContent(dimElem);

            SElement fcsDimElem = new SElement("data-type:fcs-dimension");
            fcsDimElem.setString("data-type:name", parameterName);
            dimElem.addContent(fcsDimElem);

            i++;

        }
        System.out.println("Added gatingML to result, return to SeqGeq.");
        result.setGatingML(gate.toString());

    }

    /**
     * Each channel is scaled to 0 to 255 and truncated, and opacity is dropped, so pure white
     * gives "#FFFFFF".
     */
    public static String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    //function to sort hashmap by values
    public static Map<String, VDJ_Clonotype> sortByValues(Map<String, VDJ_Clonotype> map) {
        List list = new LinkedList(map.entrySet());
        // Defined Custom Comparator here
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Comparing o2 to o1 gives descending order by value, e.g. values 3, 7, 5 come out
                // as 7, 5, 3. The cast needs the values to be Comparable or the sort throws
                // ClassCastException. Collections.sort is stable, so equal values keep the map's
                // iteration order.
                return ((Comparable) ((Map.Entry) o2).getValue())
                        .compareTo(((Map.Entry) o1).getValue());
            }
        });

        // Here I am copying the sorted list in HashMap
        // using LinkedHashMap to preserve the insertion order
        HashMap sortedHashMap = new LinkedHashMap();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * Same descending sort as the other overload, for a raw HashMap whose values must be mutually
     * Comparable; the result is a LinkedHashMap, so its order survives.
     */
    public static HashMap sortByValues(HashMap map) {
        List list = new LinkedList(map.entrySet());
        // Defined Custom Comparator here
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) o2).getValue())
                        .compareTo(((Map.Entry) o1).getValue());
            }
        });

        // Here I am copying the sorted list in HashMap
        // using LinkedHashMap to preserve the insertion order
        HashMap sortedHashMap = new LinkedHashMap();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * Wraps one image into a new layout named "VDJ__" plus four random characters and uses the
     * defaults of the full form: a limit of 2 columns, the editor shown again, and no row
     * wrapping.
     */
    public static void addImageToLE(File imageFile, Sample sample) {

        List<File> imageList = new ArrayList<>();
        String layoutName = "VDJ__" + JFX_Utilities.getRandomString(4);
        imageList.add(imageFile);
        addImageToLE(imageList, sample, layoutName, 2, true, false);
    }

    public static void addImageToLE(File imageFile, Sample sample, String layoutName) {

        List<File> imageList = new ArrayList<>();
        imageList.add(imageFile);
        addImageToLE(imageList, sample, layoutName, 2, true, false);
    }

    public static void addImageToLE(List<File> imageFile, Sample sample, String layoutName) {

        addImageToLE(imageFile, sample, layoutName, 2, true, false);
    }

    /**
     * Returns false, without any other effect, when the workspace has no layout editor.
     */
    public static boolean showLE(Sample sample) {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        if (layoutEditor != null) {
            layoutEditor.show();
            return true;
        }
        return false;
    }

    public static boolean hideLE(Sample sample) {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        if (layoutEditor != null) {
            layoutEditor.hide();
            return true;
        }
        return false;
    }

    /**
     * Hides the editor, creates a new layout template and places each existing image at its grid
     * offset, 500 pixels apart across and 525 down, then shows the editor again. The return value
     * tells whether any image was placed. Files that are missing are reported and skipped without
     * taking a grid cell.
     */
    public static boolean addImageToLE(List<File> imageFile, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows) {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        System.out.println("Images: " + imageFile.size());
        hideLE(sample);
        Layout nd = layoutEditor.doNewTemplate();
        nd.setName(layoutName);
        nd.setShowPageBreaks(false);
        nd.setShowGrid(false);

        int y = 0;
        int x = 0;
        int yOffset = 0;
        int xOffset = 0;
        boolean added = false;

        for (int i = 0; i < imageFile.size(); i++) {
            if (imageFile.get(i).exists()) {

                System.out.println("Adding: " + imageFile.get(i).getAbsolutePath());

                // The offset is taken before x and y advance, so the first image always sits at
                // (0, 0).
                xOffset = 500 * x;
                yOffset = 525 * y;

                if (addRows) {
                    // The column resets only after x reaches maxColumns, so each row holds
                    // maxColumns + 1 images. With maxColumns 2, four images go to (0,0), (500,0),
                    // (1000,0) and (0,525).
                    if (x == maxColumns) {
                        x = 0;
                        y++;
                    } else {
                        x++;
                    }
                } else {
                    // Without row wrapping, every image goes to the right of the one before, all
                    // in a single row.
                    x++;
                }

                try {
                    layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFile.get(i).getAbsoluteFile().toURL());
                } catch (MalformedURLException ex) {
                    java.util.logging.Logger.getLogger(JFX_Utilities.class.getName()).log(Level.SEVERE, null, ex);
                }
                // This is set even if the URL could not be built, because the logged exception
                // does not skip this line.
                added = true;
            } else {
                System.out.println("Could not find image " + imageFile.get(i).getAbsolutePath());
            }

        }

        layoutEditor.show();
        return added;
    }
    
        /**
         * Reads a comma-separated file whose first line gives the column headers and shows the
         * rows in a sortable Swing table under a heading made from deMethod in upper case. If the
         * header is never read, because the file is empty or opening it fails, only an error
         * dialog is shown.
         */
        public static void displayPValues(File deGeneFile, String deMethod) {

        System.out.println("Summary file: " + deGeneFile.getAbsolutePath());
        BufferedReader lineBuffer = null;

        DefaultTableModel tableModel = null;

        Object[] line = null;
        Object[] header = null;

        JFrame frame = new JFrame("Seurat Gene Sets");

        try {
            lineBuffer = new BufferedReader(new FileReader(deGeneFile.getAbsolutePath()));
            String parsedLine;
            int count = 0;

            while ((parsedLine = lineBuffer.readLine()) != null) {

                // The first line fixes the column count of the model; each later line is added as
                // a row of trimmed strings.
                if (count == 0) {
                    header = csvToArrayList(parsedLine).toArray();
                    tableModel = new DefaultTableModel(0, header.length);
                } else {
                    line = csvToArrayList(parsedLine).toArray();
                    tableModel.addRow(line);
                }

                count++;
            }

        } catch (IOException ioe) {
        } finally {
            try {
                if (lineBuffer != null) {
                    lineBuffer.close();
                }
            } catch (IOException ignore) {
            }
        }

        TableColumnModel columns = new DefaultTableColumnModel();
        if (header != null) {

            int count = header.length;

            for (int i = 0; i < count; i++) {
                // Each column is bound to model index i, so header position and data position must
                // line up.
                TableColumn c = new TableColumn(i);
                c.setHeaderValue(header[i]);
                columns.addColumn(c);
            }

            JTable table = new JTable(tableModel, columns);

            JScrollPane scrollPane = new JScrollPane(table);
            table.setFillsViewportHeight(true);
            table.setCellSelectionEnabled(true);

            // Clicking a header sorts that column; the cells are Strings, so numbers sort as text.
            table.setAutoCreateRowSorter(true);

            JLabel lblHeading = new JLabel(deMethod.toUpperCase());
            lblHeading.setFont(new Font("Helvetica Neue", Font.PLAIN, 24));

            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(lblHeading, BorderLayout.PAGE_START);
            frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
            frame.setLocationRelativeTo(null);

            frame.setSize(800, 400);
            frame.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(null, "Error in reading Summary file: " + deGeneFile.getAbsolutePath());
        }

    }

}
