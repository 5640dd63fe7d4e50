package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.parsing.interpreter.CSVReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import renlelio.ColorListCell;
import renlelio.JFXColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Chain;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.VDJ_Utilities;

public class VDJ_Main_Controller  implements Initializable {

    @FXML
    private AnchorPane root;
    
    @FXML
    private HBox menuHBox;
    
    @FXML
    private JFXButton menuButton_Repertoire,menuButton_Summary,menuButton_Exit;
   
    @FXML
    private JFXButton addAllPopulations,removeAllPopulations;

    @FXML
    private JFXListView<ColorListCell> populationsTableView;
    
    @FXML
    private JFXTextField populationsSearchField;
    
    //Variables
    
    VDJ_Settings settings = null;
    
    private ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList();
   
    
    HashMap<PopNode, List<String>> cellIDCache = new HashMap<>();
    
    //Global Variables
    boolean verbose = false;
    boolean cellListLoaded = false;
    boolean updatedPopulations = false;
    boolean populationsInitialized = false;
    
    //on first open, updated pops
    boolean firstPop = false;
 
    
    /**
     * Imports one 10X contig CSV whose header is parsedRows.get(0). Each data row becomes one
     * VDJ_Cell. The result is true only when at least one data row was read; cellsAdded counts
     * rows built, including rows that letCellPass later rejects.
     */
    private boolean decodeCSV_10X(List<String[]> parsedRows, File metadataCSV) {

        // The header check re-reads the file's first record from disk rather than using
        // parsedRows.
        if (checkVDJHeader(metadataCSV) == false) {
            return false;

        }
        String[] header = parsedRows.get(0);
        HashMap<String, Integer> headerIndexes = initiate10XHeader(header);

        //Get Pre-Running barcode Identities
        List<String> currentBarcodes = new ArrayList<>();
        cellList.forEach(vDJ_Cell -> {
            currentBarcodes.add(vDJ_Cell.barcodeID());
        });

        // A true result here aborts the import, the opposite sense of checkVDJHeader above.
        if (check10XHeader(headerIndexes, metadataCSV) == true) {
            return false;

        }
        Map<String, VDJ_Chain> chainMap = new HashMap<>();

        int cellsAdded = 0;
        // Starting at 1 skips the header row. A non-numeric length, reads or umis value makes
        // Integer.parseInt throw NumberFormatException out of this method.
        for (int i = 1; i < parsedRows.size(); i++) {

            String[] currentRow = parsedRows.get(i);

            VDJ_Cell cell = null;
            
            String barcode = currentRow[headerIndexes.get("barcode")];
            boolean isCell = Boolean.parseBoolean(currentRow[headerIndexes.get("is_cell")]);
            String contigID = currentRow[headerIndexes.get("contig_id")];
            boolean highConfidence = Boolean.parseBoolean(currentRow[headerIndexes.get("high_confidence")]);
            int length = Integer.parseInt(currentRow[headerIndexes.get("length")]);
            String chain = currentRow[headerIndexes.get("chain")];
            String vRegion = currentRow[headerIndexes.get("v_gene")];
            String dRegion = currentRow[headerIndexes.get("d_gene")];
            String jRegion = currentRow[headerIndexes.get("j_gene")];
            String cRegion = currentRow[headerIndexes.get("c_gene")];
            boolean fullLength = Boolean.parseBoolean(currentRow[headerIndexes.get("full_length")]);
            boolean productive = Boolean.parseBoolean(currentRow[headerIndexes.get("productive")]);
            String cdr3 = currentRow[headerIndexes.get("cdr3")];
            String cdr3_nt = currentRow[headerIndexes.get("cdr3_nt")];
            int readID = Integer.parseInt(currentRow[headerIndexes.get("reads")]);
            int umiCount = Integer.parseInt(currentRow[headerIndexes.get("umis")]);

            String clonotypeID = currentRow[headerIndexes.get("raw_clonotype_id")];
            // For example "clonotype12" becomes "12". The stripped id is both stored on the cell
            // and used as the chainMap key, so the partner lookup below matches on the same form.
            clonotypeID = clonotypeID.replace("clonotype", "");
            String concensusID = currentRow[headerIndexes.get("raw_consensus_id")];
            // VDJ_Gated is an optional column, and -1 marks it absent. Without it the cell is
            // built without a gate value.
            if (headerIndexes.get("VDJ_Gated") != -1) {
                int vdj_gated = Integer.parseInt(currentRow[headerIndexes.get("VDJ_Gated")]);
                cell = new VDJ_Cell(barcode, isCell, contigID, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, readID, umiCount, clonotypeID, concensusID, vdj_gated, metadataCSV.getAbsolutePath(),metadataCSV.getName());
                cellsAdded++;
            } else {

                cell = new VDJ_Cell(barcode, isCell, contigID, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, readID, umiCount, clonotypeID, concensusID,metadataCSV.getAbsolutePath(),metadataCSV.getName());
                
                cellsAdded++;
            }

            syso("Set Barcode: " + barcode + " " + chain + " " + cdr3 + " " + clonotypeID);
            if (letCellPass(cell) == true) {

                if (currentBarcodes.contains(barcode) == false) {
                    syso("Added");
                    cellList.add(cell);
                } else {

                    // An equal entry already in the list is removed and the new cell is appended,
                    // so the latest import wins and moves to the end.
                    cellList.remove(cell);

                    cellList.add(cell);
                }

                // A chain is recorded when either the clonotype or the cdr3 is not the 10X "None"
                // marker.
                if (VDJ_Utilities.isVDJ_10X_NONE(clonotypeID) == false || VDJ_Utilities.isVDJ_10X_NONE(cdr3) == false) {

                    VDJ_Chain vdjChain = null;
                    // The first contig of a clonotype creates its chain. Later contigs only fill a
                    // slot that is still empty, so the first heavy cdr3 is kept as A and the first
                    // light cdr3 as B.
                    if (chainMap.containsKey(clonotypeID) == false) {
                        vdjChain = new VDJ_Chain(metadataCSV.getName(), clonotypeID);
                        if (VDJ_Utilities.isHeavyChain(chain) == true) {
                            vdjChain.setSequenceA(cdr3);
                        } else if (VDJ_Utilities.isLightChain(chain) == true) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    } else if (chainMap.containsKey(clonotypeID) == true) {
                        vdjChain = chainMap.get(clonotypeID);
                        if (VDJ_Utilities.isHeavyChain(chain) && vdjChain.assignedA() == false) {
                            vdjChain.setSequenceA(cdr3);
                        } else if (VDJ_Utilities.isLightChain(chain) && vdjChain.assignedB() == false) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    }
                    if (vdjChain != null) {
                        chainMap.put(clonotypeID, vdjChain);
                    }

                }
            }
        }
        if (cellsAdded > 0) {
            if (verbose == true) {
                DialogLauncher.showNotificationTraySuccess("Added cells: " + cellsAdded + " to " + cellList.size() + " from " + metadataCSV.getName());
            }
            // This runs after all rows, so each clonotype has collected both chains before
            // partners are assigned. It walks the whole cellList, not just this file's cells.
            for (VDJ_Cell cell : cellList) {
                
                if(metadataCSV.getAbsolutePath().equalsIgnoreCase(cell.metadataCSV())){
                    // The total includes the header row: a file with 100 contigs stores 101.
                    cell.setCSVTotalRows(parsedRows.size());
                }
                if (chainMap.size() > 0) {
                    if (VDJ_Utilities.isVDJ_10X_NONE(cell.rawClonotypeID()) == false) {
                        VDJ_Chain chain = chainMap.get(cell.rawClonotypeID());
                        if (chain != null) {
                            syso(chain.getClonotypeID() + " " + chain.getSequenceA() + " " + chain.getSequenceB() + " " + chain.getSequenceA().equalsIgnoreCase(chain.getSequenceB()));
                            // Each cell gets the opposite chain of its clonotype: heavy cells
                            // receive sequence B, light cells sequence A. Cells already assigned
                            // are left unchanged.
                            if (chain.assigned() == true) {
                                
                                if(cell.assigned() == false){
                                    if (VDJ_Utilities.isHeavyChain(cell.chainID()) == true) {
                                        

                                        cell.setResoluteSequence(chain.getSequenceB());
                                    } else if (VDJ_Utilities.isLightChain(cell.chainID()) == true) {
                                       

                                        cell.setResoluteSequence(chain.getSequenceA());
                                    }
                                }
                                
                            }

                        }
                    }
                }

            }

            cellListLoaded = true;
            return true;
        } else {
            if (verbose == true) {
                // The header is excluded here, so 101 rows report 100 cells.
                int parsed = parsedRows.size() - 1;
                DialogLauncher.showMessageDialog(root,"Out of "+parsed+" cells, none were added from "+metadataCSV.getName());
            }
            return false;
        }

    }
   
    /**
     * All four 10X flags must be true for a contig to be kept.
     */
    private boolean letCellPass(VDJ_Cell cell) {
        return cell.isCell() && cell.isFullLength() && cell.isHighConfidence() && cell.isProductive();
    }

    /**
     * Only the first record is read. The result is true as soon as a column equals "barcode"
     * ignoring case, and false for an empty file or any read failure.
     */
    private boolean checkVDJHeader(File metadataCSV) {
        String[] myEntries = null;
        CSVReader reader = null;
        try {

            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readNext();
            if (myEntries == null) {
                return false;
            } else {
               for (String myEntry : myEntries) {
               if (myEntry.equalsIgnoreCase("barcode")) {
               return true;
               }
               
                }
            }
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
            return false;
        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + metadataCSV);
            return false;
        }
        
        return false;
    }

    /**
     * Returns null when the file is missing or unreadable, so callers must check for null before
     * use.
     */
    private List<String []> readCSV(File metadataCSV){
        List<String[]> myEntries = null;
        CSVReader reader = null;
        try {

            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readAll();
         
           
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
            
        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + metadataCSV);
           
        }
        return myEntries;
    }
    /**
     * Same as readCSV but tab-delimited. It also returns null on failure.
     */
    private List<String []> readTXT(File metadataCSV){
        List<String[]> myEntries = null;
        CSVReader reader = null;
        try {

            reader = new CSVReader(new FileReader(metadataCSV), '\t');
            myEntries = reader.readAll();

        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");

        } catch (IOException ex) {
            syso("Could not parse from VDJ file" + metadataCSV);

        }
        return myEntries;
    }
    
     /**
      * Collects the parent's child populations without duplicates by VDJ_Population equality, then
      * appends the current population if it is not already present.
      */
     private ObservableList<VDJ_Population> getVDJPopulations() {

        ObservableList<VDJ_Population> pops = FXCollections.observableArrayList();

        List<PopNode> popList = VDJ_Utilities.getParentChildrens();
        for (PopNode popNode : popList) {

            VDJ_Population pop = new VDJ_Population(popNode);
            if (pops.contains(pop) == false) {
                pops.add(pop);
            }

        }

        PopNode parentNode = VDJ_Explorer.getCurrentPop();
        if (parentNode == null) {
            parentNode = VDJ_Utilities.getRealParent(Objects.requireNonNull(VDJ_Explorer.getCurrentPop()));
        }
        VDJ_Population samplePop = new VDJ_Population(parentNode);
        
        if (pops.contains(samplePop) == false) {
            pops.add(samplePop);
        }

        return pops;
    }
     /**
      * Deduplicates by name, so two nodes sharing a name appear once.
      */
     private List<String> getWorkspacePopNames() {
        List<String> pops = new ArrayList<>();

        List<PopNode> popList = VDJ_Utilities.getParentChildrens();

        for (PopNode popNode : popList) {

            if (pops.contains(popNode.getName()) == false) {
                pops.add(popNode.getName());
            }

        }

        PopNode parentNode = VDJ_Explorer.getCurrentPop();
        if (parentNode == null) {
            parentNode = VDJ_Utilities.getRealParent(Objects.requireNonNull(VDJ_Explorer.getCurrentPop()));
        }

        if (pops.contains(parentNode.getName()) == false) {
            pops.add(parentNode.getName());
        }

        return pops;
    }
     /**
      * Colors cycle through the defaults: with 3 colors, populations 0 to 4 get colors 0,1,2,0,1.
      * An empty color list makes colors.get(0) throw.
      */
     private void createPopulations() {
        syso("Creating pops;");
        //Get Populations
        ObservableList<VDJ_Population> pops = getVDJPopulations();
        ObservableList<ColorListCell> rawData = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0;
        for (VDJ_Population pop : pops) {
            if (counter >= colors.size()) {
                counter = 0;
            }
            ColorListCell item = new ColorListCell(pop.getPop(), colors.get(counter));
            counter++;
            addVDJ_PopulationPropertyListeners(item, pops);
            // Items already present in the table are left out of rawData. setItems below then
            // replaces the list with rawData alone.
            checkPopulation(rawData, item);
        }
        FilteredList<ColorListCell> filteredList = new FilteredList<>(rawData, e -> true);
        addPopulationFilterListeners(filteredList);
        populationsTableView.setItems(filteredList);
        addPopulationTableListeners();
        populationsInitialized = true;
        populationsTableView.refresh();
    }

    /**
     * Rebuilds the list from the workspace. A population already listed keeps its existing cell,
     * with its color and on state. A new one gets a fresh default color and sets
     * updatedPopulations. Populations gone from the workspace are dropped.
     */
    private void updatePopulations () {
        syso("Updating pops;");
        //Get Populations
        ObservableList<VDJ_Population> pops = getVDJPopulations();
        ObservableList<ColorListCell> workspacePops = FXCollections.observableArrayList();
        ObservableList<ColorListCell> listPops = populationsTableView.getItems();
        ObservableList<ColorListCell> keepPops = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0;
        for (VDJ_Population pop : pops) {
            if (counter >= colors.size()) {
                counter = 0;
            }
            ColorListCell item = new ColorListCell(pop.getPop(), colors.get(counter));
            counter++;
            workspacePops.add(item);
        }
        
        syso("Workspace: "+workspacePops.size()+" ListPops: "+listPops);
        
        for(ColorListCell workspacePop : workspacePops){
            boolean found = false;
            
            for(ColorListCell listPop : listPops){
                if(workspacePop.compareListCell(listPop)){
                    found = true;
                    keepPops.add(listPop);
                }
            }
            
            if(!found){
                keepPops.add(workspacePop);
                updatedPopulations = true;
            }
            
        }
        
        for (ColorListCell keepPop : keepPops) {
            addVDJ_PopulationPropertyListeners(keepPop, pops);
        }
        
        // With no populations found, the previous items stay shown but populationsInitialized is
        // cleared.
        if (!keepPops.isEmpty()) {
            FilteredList<ColorListCell> filteredList = new FilteredList<>(keepPops, e -> true);
            addPopulationFilterListeners(filteredList);
            addPopulationTableListeners();
            populationsTableView.setItems(filteredList);
            this.populationsInitialized = true;
        } else {
            this.populationsInitialized = false;
        }
        populationsTableView.refresh();
    }
    private void addPopulationTableListeners() {
        populationsTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent click) {
                    // A double click flips the selected item's on state. With nothing selected,
                    // the resulting exception is swallowed. getPopColorMapPopulations runs on
                    // every click, not only double clicks.
                    if (click != null) {
                        if (click.getClickCount() == 2) {
                            try {
                                ColorListCell currentItemSelected = populationsTableView.getSelectionModel().getSelectedItem();
                                if (currentItemSelected.isOn() == false) {
                                    currentItemSelected.setOn(true);
                                } else {
                                    currentItemSelected.setOn(false);
                                }
                                populationsTableView.refresh();
                            } catch (Exception ex) {

                            }
                        }
                        getPopColorMapPopulations();
                    }
                }
            });
       // Binds each row's toggle to the item's onProperty, so setOn calls and row toggles stay in
       // step.
       populationsTableView.setCellFactory(JFXColorListCell.forListView(new Callback<ColorListCell, ObservableValue<Boolean>>() {
                @Override
                public ObservableValue<Boolean> call(ColorListCell item) {
                    return item.onProperty();

                }
            }));
    }
    private void addPopulationFilterListeners(FilteredList<ColorListCell> filteredList) {
        populationsSearchField.textProperty().addListener((observable, oldValue, newValue) -> filterPopulations(filteredList, observable, oldValue, newValue));
    }
    private PopNode findVDJ_Population(ColorListCell cell, ObservableList<VDJ_Population> pops) {
        for (VDJ_Population pop : pops) {
            if (pop.compareColorListCell(cell) == true) {
                return pop.getPop();
            }
        }
        return null;
    }
    /**
     * Returns true when an equal item is already listed, and adds the item to rawData only when it
     * is not.
     */
    private boolean checkPopulation(ObservableList<ColorListCell> rawData, ColorListCell item) {
        boolean found = false;
        for (ColorListCell listCell : populationsTableView.getItems()) {
            if (listCell.compareListCell(item) == true) {
                found = true;
                break;
            }
        }
        if (found == false) {
            rawData.add(item);
        }
        return found;
    }
    
    /**
     * Every change of the item's on state goes through onPopulationToggled, including changes made
     * by setOn in code.
     */
    private void addVDJ_PopulationPropertyListeners(ColorListCell item, ObservableList<VDJ_Population> pops) {
        item.onProperty().addListener((observable, wasOn, isNowOn)
                -> onPopulationToggled(item, pops, observable, wasOn, isNowOn));

    }
    /**
     * Any item that is on but whose population cannot be found, or whose IDs fail to merge, is
     * switched back off. That change fires its toggle listener again.
     */
    private void checkSelectedPopulations() {
        ObservableList<ColorListCell> pops = populationsTableView.getItems();
        ObservableList<VDJ_Population> popList = getVDJPopulations();
        PopNode pop;
        for (ColorListCell item : pops) {
            if (item.isOn() == true) {
                boolean success = false;
                pop = findVDJ_Population(item, popList);
                if (pop != null) {
                    success = addCellIDs(pop);

                }
                if (success == false) {
                    item.setOn(false);
                }
            }
        }
        
    }
    /**
     * Each setOn fires that item's own toggle listener, so populations are processed one at a
     * time.
     */
    private void addAllPopulations() {
        ObservableList<ColorListCell> children = populationsTableView.getItems();
        children.forEach(colorListCell -> colorListCell.setOn(true));
        populationsTableView.refresh();
    }
    private void removeAllPopulations() {
        ObservableList<ColorListCell> children = populationsTableView.getItems();
        children.forEach((ColorListCell colorListCell) -> {
            colorListCell.setOn(false);
        });
        populationsTableView.refresh();
    }
    private void toggleAnalysisButtons() {
        if (cellsOwned() == true) {

            VDJ_Utilities.enableHboxButtons(menuHBox, menuButton_Summary);
        } else {
            VDJ_Utilities.disableHboxButtons(menuHBox, menuButton_Repertoire,menuButton_Exit);
        }
    }
    /**
     * The cache is only read here. On a cache miss, the header check result is returned when the
     * exported ID list is empty. Otherwise the unmerge result replaces it.
     */
    private boolean removeCellIDs(PopNode pop) {

        boolean success = false;
        List<String> cellIDs;
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
        } else {
            File cellIDFile = exportCellIDs(pop);
            if (cellIDFile == null) {
                return false;
            }

            success = checkCellIDHeader(cellIDFile);
            cellIDs = readCellIDs(cellIDFile, pop);
        }
        if (cellIDs != null) {
            if (cellIDs.size() > 0) {
                success = unMergePopulation(pop, cellIDs);
            }
        }
        return success;
        
    }

    /**
     * A cell is released only when its barcode is in cellIDs and its sample, parent and population
     * names all match ignoring case. cellIDs.contains is a list scan, so cost grows as cells times
     * IDs.
     */
    private boolean unMergePopulation(PopNode pop, List<String> cellIDs) {
        syso("Unmerging cellIDs " + cellIDs.size());
        String sample = pop.getSample().getName();
        String parent = VDJ_Utilities.getRealParent(pop).getName();
        String poulation = pop.getName();

        boolean foundOne = false;
        
         for (VDJ_Cell cell : cellList) {

             String barcode = cell.barcodeID();

             if (cellIDs.contains(barcode) && cell.getOwningSample().equalsIgnoreCase(sample)
                     && cell.getOwningParent().equalsIgnoreCase(parent)
                     && cell.getOwningPopulation().equalsIgnoreCase(poulation)) {
                 cell.setOwningPopulation("Not_Assigned");
                 cell.setOwningSample("Not_Assigned");
                 cell.setOwningParent("Not_Assigned");
                 cell.setOwned(false);
                 foundOne = true;
             }
         }
         return foundOne;
     

    }

    private void clearCellIDCache(){
        cellIDCache.clear();
    }
    private void initCellIDCache() {
    }
    
    
    /**
     * Merges without showing a dialog.
     */
    private boolean addCellIDs(PopNode pop) {
        return addCellIDs(pop, false);
    }

    private boolean addCellIDs(PopNode pop, boolean show) {
        
        boolean success = false;
        List<String> cellIDs;
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
            syso("AddCellIDs: found cache: "+pop.getName());
        } else {
            File cellIDFile = exportCellIDs(pop);
            if (cellIDFile == null) {
                return false;
            }
            success = checkCellIDHeader(cellIDFile);
            cellIDs = readCellIDs(cellIDFile, pop);
            
            syso("AddCellIDs: export IDs: "+pop.getName());
        }
        // The checklist is rebuilt only after a successful merge.
        if (cellIDs.size() > 0) {
            syso("AddCellIDs: CellID Count: "+cellIDs.size());
            success = mergePopCellIDs(pop, cellIDs, show);
             if (success) {
                syso("AddCellIDs: Create Pops: "+cellIDs.size());

                createPopulationsCheckList();
              }
        }
        return success;
    }
    
    /**
     * Opens the population only once, while firstPop is set, and then clears the flag. The result
     * is always false.
     */
    private boolean updatePop(PopNode pop) {
        if (pop != null && this.firstPop == true) {
            pop.open(VDJ_Explorer.getWorkspace());
            this.firstPop = false;
            DialogLauncher.showMessageDialog(root,"Updated populations before starting workflow.");
          
        }
        return false;
    }
    
}
