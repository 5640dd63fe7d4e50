package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Sample;

public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane root;

    @FXML
    private JFXButton addPopButton;
    @FXML
    private JFXButton addAllPopulations;
    @FXML
    private JFXButton removeAllPopulations;

    @FXML
    private JFXListView<ColorListCell> populationsTableView;
    @FXML
    private JFXListView<VDJ_Sample> samplesListView;

    @FXML
    private JFXTextField populationsSearchField;

    /**
     * Holds cells from every loaded file. openVDJ replaces its contents, while the decoders append
     * to it.
     */
    private ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList(); // all the cells

    boolean verbose = false;
    boolean cellListLoaded = false;
    boolean samplesInitialized = false;

    /**
     * Loads a gzip-compressed, Java-serialized List of cells and replaces the whole cell list with
     * it. Failures are reported in the notification tray and give false rather than an exception.
     */
    private boolean openVDJ(File selectedFile, boolean verbose) {
        List<VDJ_Cell> tmpList = new ArrayList<>();
        try (FileInputStream fileIn = new FileInputStream(selectedFile)) {
            InputStream gzipStream = new GZIPInputStream(fileIn);
            try (ObjectInputStream in = new ObjectInputStream(gzipStream)) {
                // The filter must be set before readObject. Patterns are checked left to right and
                // the first match wins, so only classes in renlelio, java.lang and java.util
                // pass, and "!*" rejects all others. A stored class from any other package fails
                // as an IOException and shows the error notification.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("renlelio.*;java.lang.*;java.util.*;!*"));
                // Unchecked cast: the stored list is assumed to hold only VDJ_Cell objects.
                tmpList = (List) in.readObject();
                gzipStream.close();
                in.close();
                fileIn.close();
            }
            // The current cells are cleared only after the read succeeded, so a failed load leaves
            // them untouched. A successful load replaces them rather than merging.
            cellList.clear();
            cellList.addAll(tmpList);

          if (verbose) {
                syso("Loaded: " + cellList.size());
                // Both counts are equal here because the list was cleared just before the add.
                DialogLauncher.showNotificationTraySuccess("Loaded " + tmpList.size() + " to " + cellList.size() + " from " + selectedFile.getName());
            }
            return true;
        } catch (FileNotFoundException ex) {
            DialogLauncher.showNotificationTrayError("Could not open metadata: " + selectedFile.getName());
        } catch (IOException | ClassNotFoundException ex) {
            DialogLauncher.showNotificationTrayError("Could not open metadata: " + selectedFile.getName());
        }
        return false;

    }

    /**
     * Detection ignores case, but the index lookup in initiate10XHeader matches names exactly.
     */
    private boolean is10XFile(String[] header) {
        for (String name : header) {
            if (name.equalsIgnoreCase("contig_id")) {
                return true;
            }
        }
        return false;
    }

    private boolean isIGMTFile(String[] header) {
        for (String name : header) {
            if (name.equalsIgnoreCase("V-GENE and allele")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file name only picks the reader ("Vquest" uses readTXT). The format itself is decided
     * from the header row, which must exist as element 0.
     */
    private boolean inferFileType(File metadataFile) {
        List<String[]> parsedRows = readCSV(metadataFile);
        if (metadataFile.getName().contains("Vquest")) {
            parsedRows = readTXT(metadataFile);
        } else if (metadataFile.getName().contains("all_contig")) {
            parsedRows = readCSV(metadataFile);
        }

        String[] header = parsedRows.get(0);
        // The IMGT check runs first, so a header holding both marker columns is decoded as IMGT.
        if (isIGMTFile(header)) {
            return decodeTXT_IGMTVQuest(parsedRows, metadataFile);
        } else if (is10XFile(header)) {
            return decodeCSV_10X(parsedRows, metadataFile);
        } else {
            return false;
        }
    }

    /**
     * Every expected column starts at -1 so check10XHeader can tell which are absent. Unknown
     * columns are ignored, and if a name repeats, its last position wins.
     */
    private HashMap<String, Integer> initiate10XHeader(String[] header) {
        HashMap<String, Integer> headerIndexes = new HashMap<>();
        headerIndexes.put("barcode", -1);
        headerIndexes.put("is_cell", -1);
        headerIndexes.put("contig_id", -1);
        headerIndexes.put("high_confidence", -1);
        headerIndexes.put("length", -1);
        headerIndexes.put("chain", -1);
        headerIndexes.put("v_gene", -1);
        headerIndexes.put("d_gene", -1);
        headerIndexes.put("j_gene", -1);
        headerIndexes.put("c_gene", -1);
        headerIndexes.put("full_length", -1);
        headerIndexes.put("productive", -1);
        headerIndexes.put("cdr3", -1);
        headerIndexes.put("cdr3_nt", -1);
        headerIndexes.put("reads", -1);
        headerIndexes.put("umis", -1);
        headerIndexes.put("raw_clonotype_id", -1);
        headerIndexes.put("raw_consensus_id", -1);
        headerIndexes.put("VDJ_Gated", -1);
        for (int index = 0; index < header.length; index++) {
            String columnHeader = header[index];
            switch (columnHeader) {
                case "barcode":
                    headerIndexes.put("barcode", index);
                    break;
                case "is_cell":
                    headerIndexes.put("is_cell", index);
                    break;
                case "contig_id":
                    headerIndexes.put("contig_id", index);
                    break;
                case "high_confidence":
                    headerIndexes.put("high_confidence", index);
                    break;
                case "length":
                    headerIndexes.put("length", index);
                    break;
                case "chain":
                    headerIndexes.put("chain", index);
                    break;
                case "v_gene":
                    headerIndexes.put("v_gene", index);
                    break;
                case "d_gene":
                    headerIndexes.put("d_gene", index);
                    break;
                case "j_gene":
                    headerIndexes.put("j_gene", index);
                    break;
                case "c_gene":
                    headerIndexes.put("c_gene", index);
                    break;
                case "full_length":
                    headerIndexes.put("full_length", index);
                    break;
                case "productive":
                    headerIndexes.put("productive", index);
                    break;
                case "cdr3":
                    headerIndexes.put("cdr3", index);
                    break;
                case "cdr3_nt":
                    headerIndexes.put("cdr3_nt", index);
                    break;
                case "reads":
                    headerIndexes.put("reads", index);
                    break;
                case "umis":
                    headerIndexes.put("umis", index);
                    break;
                case "raw_clonotype_id":
                    headerIndexes.put("raw_clonotype_id", index);
                    break;
                case "raw_consensus_id":
                    headerIndexes.put("raw_consensus_id", index);
                    break;
                case "VDJ_Gated":
                    headerIndexes.put("VDJ_Gated", index);
                    break;
                default:
                    break;
            }
        }
        return headerIndexes;
    }

    /**
     * Same scheme as initiate10XHeader. Rows are indexed directly with these values, so a column
     * left at -1 cannot be read from a row.
     */
    private HashMap<String, Integer> initiateIGMTVQuestHeader(String[] header) {
        HashMap<String, Integer> headerIndexes = new HashMap<>();
        headerIndexes.put("Sequence ID", -1);
        headerIndexes.put("CDR3-IMGT length", -1);
        headerIndexes.put("V-GENE and allele", -1);
        headerIndexes.put("D-GENE and allele", -1);
        headerIndexes.put("J-GENE and allele", -1);
        headerIndexes.put("JUNCTION frame", -1);
        headerIndexes.put("V-DOMAIN Functionality", -1);
        headerIndexes.put("AA JUNCTION", -1);

        for (int index = 0; index < header.length; index++) {
            String columnHeader = header[index];
            System.out.println(columnHeader);
            switch (columnHeader) {
                case "Sequence ID":
                    headerIndexes.put("Sequence ID", index);
                    break;
                case "CDR3-IMGT length":
                    headerIndexes.put("CDR3-IMGT length", index);
                    break;
                case "V-GENE and allele":
                    headerIndexes.put("V-GENE and allele", index);
                    break;
                case "D-GENE and allele":
                    headerIndexes.put("D-GENE and allele", index);
                    break;
                case "J-GENE and allele":
                    headerIndexes.put("J-GENE and allele", index);
                    break;
                case "JUNCTION frame":
                    headerIndexes.put("JUNCTION frame", index);
                    break;
                case "V-DOMAIN Functionality":
                    headerIndexes.put("V-DOMAIN Functionality", index);
                    break;
                case "AA JUNCTION":
                    headerIndexes.put("AA JUNCTION", index);
                    break;
                default:
                    break;
            }
        }
        return headerIndexes;
    }

    /**
     * The result is inverted: true means a required column is missing. VDJ_Gated is the only
     * optional one. The check stops at the first missing column, and it warns only when verbose is
     * set.
     */
    private boolean check10XHeader(HashMap<String, Integer> headerIndexes, File metadataCSV) {
        for (String columnKey : headerIndexes.keySet()) {
            if (headerIndexes.get(columnKey) == -1 && !columnKey.equalsIgnoreCase("VDJ_Gated")) {
                if (verbose) {
                    DialogLauncher.showNotificationTrayWarning("Missing " + columnKey + " in " + metadataCSV.getName());
                }
                return true; //there was an issue
            }
        }
        return false;
    }

    /**
     * Each selected file is tried on its own, so an invalid one is skipped without stopping the
     * rest. A cancelled dialog returns null and yields false. The sample and population controls
     * are enabled only once at least one file loaded.
     */
    private boolean selectMetadataFiles() {

        List<File> selectedFiles = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open VDJ Metadata CSV");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV", "*.csv", "TXT", "*.txt"));
        selectedFiles = fileChooser.showOpenMultipleDialog(null);
        boolean loadedAtLeastOne = false;
        boolean loadedVDJ = false;
        if (selectedFiles != null) {
            for (File file : selectedFiles) {
                loadedVDJ = inferFileType(file);
                if (loadedVDJ) {
                    loadedAtLeastOne = true;
                    samplesListView.setTooltip(new Tooltip("Click to map populations to imported cells."));
                }
                else if (!loadedVDJ) {
                    DialogLauncher.showNotificationTrayWarning("Metadata file: " + file.getName() + " was not a valid file format, skipping.");
                }
            }

        }

        if (loadedAtLeastOne) {
            samplesListView.setDisable(false);
            samplesListView.toFront();
            populationsTableView.setDisable(false);
            populationsTableView.toFront();
            addPopButton.setDisable(false);
            addAllPopulations.setDisable(false);
            removeAllPopulations.setDisable(false);
            populationsSearchField.setDisable(false);
            samplesInitialized = true;
        }

        return loadedAtLeastOne;
    }

    /**
     * The chain comes from the V gene name alone and is checked in the order heavy, lambda, kappa.
     * A name matching none gives null.
     */
    private String inferChainTypeIGMTVQuest(String gene) {
        if (gene.contains("IGHV")) {
            return "IGH";
        } else if (gene.contains("IGLV")) {
            return "IGL";
        } else if (gene.contains("IGKV")) {
            return "IGK";
        } else {
            return null;
        }
    }

    /**
     * Row 0 is the header. Every data row counts as added, so any file with at least one data row
     * returns true. A header-only file shows a dialog and returns false.
     */
    private boolean decodeTXT_IGMTVQuest(List<String[]> parsedRows, File metadataFile) {
        if (parsedRows.isEmpty()) {
            return false;
        }
        String[] header = parsedRows.get(0);
        HashMap<String, Integer> headerIndexes = initiateIGMTVQuestHeader(header);

        // The barcodes are captured once before the loop. A barcode repeated within the same file
        // is therefore not found here, and each copy takes the add branch.
        List<String> currentBarcodes = getCellBarcodes();
        int cellsAdded = 0;
        for (int row = 1; row < parsedRows.size(); row++) {
            String[] currentRow = parsedRows.get(row);
            String barcode = currentRow[headerIndexes.get("Sequence ID")];
            String lengthSTr = currentRow[headerIndexes.get("CDR3-IMGT length")];
            int length = 0;
            // A length of "X" is stored as 0. Any other non-numeric value throws
            // NumberFormatException.
            if (!lengthSTr.equalsIgnoreCase("X")) {
                length = Integer.parseInt(lengthSTr);
            }
            String fullLengthStr = currentRow[headerIndexes.get("JUNCTION frame")];
            boolean fullLength = false;
            // Only "in-frame", in any case, counts as full length.
            if (fullLengthStr.equalsIgnoreCase("in-frame")) {
                fullLength = true;
            }

            String vRegion = currentRow[headerIndexes.get("V-GENE and allele")];
            vRegion = cleanName(vRegion);
            String dRegion = currentRow[headerIndexes.get("D-GENE and allele")];
            dRegion = cleanName(dRegion);
            String jRegion = currentRow[headerIndexes.get("J-GENE and allele")];
            jRegion = cleanName(jRegion);
            String chain = inferChainTypeIGMTVQuest(vRegion);

            boolean productive = Boolean.parseBoolean(currentRow[headerIndexes.get("V-DOMAIN Functionality")]);

            String cdr3_nt = currentRow[headerIndexes.get("AA JUNCTION")];

            // The last argument is the total row count, which includes the header row.
            VDJ_Cell cell = new VDJ_Cell(barcode,
                    length,
                    chain,
                    vRegion,
                    dRegion,
                    jRegion,
                    fullLength,
                    productive,
                    cdr3_nt,
                    metadataFile.getAbsolutePath(),
                    metadataFile.getName(),
                    parsedRows.size());
            cellsAdded++;
            if (!currentBarcodes.contains(barcode)) {
                syso("Added");
                cellList.add(cell);
            } else {
                // replace the existing entry for this barcode
                cellList.remove(cell);
                cellList.add(cell);
            }

        }

        if (cellsAdded > 0) {
            cellListLoaded = true;
            return true;
        } else {
            DialogLauncher.showMessageDialog(root, "Out of " + parsedRows.size() + " cells, none were added from " + metadataFile.getName());
            return false;
        }
    }

    /**
     * Strips decorations and merges alternative alleles per gene. A single name such as "Homsap
     * IGHV3-23*01 F" becomes "IGHV3-23*01", with its allele left unnormalised. "Homsap IGHV1-2*02
     * F or Homsap IGHV1-2*04 F" becomes "IGHV1-2*2*4".
     */
    private String cleanName(String name) {
        // replaceAll("F", "") removes every capital F in the string, not only a trailing
        // functionality mark.
        name = name.replace("Homsap", "").replaceAll("\\(see comment\\)", "").replaceAll("F", "").replaceAll("\\[]", "").trim();
        // The "or" check is case-sensitive, so only lowercase "or" separates alternatives.
        if (!name.contains("or")) {
            return name.replaceAll(" ", "");
        }
        System.out.println("Main: " + name);
        name = name.replace(",", "");
        String[] parsed = name.split("or");
        HashMap<String, List<String>> map = new HashMap<>();
        for (String str : parsed) {
            str = str.replace(" ", "").trim();
            System.out.println("Str: " + str);
            String[] split = str.split("\\*");
            for (String strr : split) {
                System.out.println(":::: " + strr);
            }
            // A part without "*" is dropped from the merged name.
            if (split.length > 1) {
                String gene = split[0];
                String type = split[1];
                gene = gene.replace(" ", "").trim();
                type = type.replace(" ", "").trim();
                try {
                    // normalise allele numbers, e.g. "01" -> "1"
                    int typeInt = Integer.parseInt(type);
                    type = typeInt + "";
                } catch (Exception e) {

                }
                if (!map.containsKey(gene)) {
                    List<String> types = new ArrayList<>();
                    types.add(type);
                    map.put(gene, types);
                } else {
                    List<String> types = map.get(gene);
                    types.add(type);
                    map.put(gene, types);
                }
            }

        }

        String simpleName = "";

        // Genes are ordered by plain string comparison, so "IGHV1-18" sorts before "IGHV1-2".
        // Several genes are joined with ", ".
        SortedSet<String> keys = new TreeSet<String>(map.keySet());
        boolean initiated = false;
        if (!keys.isEmpty()) {
            for (String key : keys) {
                System.out.println("Key: " + key);
                if (initiated) {
                    simpleName = simpleName + ", ";
                }
                simpleName = simpleName + key;
                List<String> values = map.get(key);
                for (String vals : values) {
                    // Alleles keep their input order, and duplicates are repeated.
                    simpleName = simpleName + "*" + vals + "";
                }
                initiated = true;
            }
        }

        return simpleName.trim();
    }

    /**
     * Returns a snapshot list, so later changes to cellList are not reflected in it. Lookups on it
     * are linear in the number of cells.
     */
    private List<String> getCellBarcodes() {
        List<String> currentBarcodes = new ArrayList<>();
        cellList.forEach((VDJ_Cell vDJ_Cell) -> {
            currentBarcodes.add(vDJ_Cell.barcodeID());
        });
        return currentBarcodes;
    }

}
