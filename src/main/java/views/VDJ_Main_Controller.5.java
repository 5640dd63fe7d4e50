package views;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

public class VDJ_Main_Controller implements Initializable
{
	@FXML
	private JFXComboBox<String>				graphTypesList; 

	@FXML
	private Pane							repertoireChart_Pane;

	@FXML
	private VBox							repertoireClonotypeTableVBox;
	
	@FXML
	private VBox							repertoireGraphVBox;

	VDJ_Settings							settings	= null;
	
	boolean								repertoireListInitialized		= false;

	boolean								repertoireBarChartInitialized	= false;

	boolean								repertoireTableInitialized		= false;

	private TableView<VDJ_Cell>				repertoireTableView; 

	private void createRepertoireMetadataTable()
	{
		// This map is keyed by header text. setAll below takes the columns in the map's iteration
		// order, not the order they are built here, and a repeated header would replace the
		// earlier column.
		ObservableMap<String, TableColumn<VDJ_Cell, String>>	columns	= FXCollections.observableHashMap();

		syso("Create Repertoire table.");
		int startColumnWidthLarge = 80;

		repertoireTableView = new TableView<>();

		String columnName = "Population";
		TableColumn<VDJ_Cell, String> owning_population_col = new TableColumn<>(columnName);
		owning_population_col.setPrefWidth(startColumnWidthLarge); 
		owning_population_col.setText(columnName); 
	    // PropertyValueFactory looks the name up on VDJ_Cell by reflection at run time. A name
	    // with no matching property or getter leaves the column empty instead of failing to
	    // compile.
	    owning_population_col.setCellValueFactory(new PropertyValueFactory<>("owningPopulation")); 
	    columns.put(columnName, owning_population_col);

		columnName = "Barcode";
		TableColumn<VDJ_Cell, String> owning_barcode_col = new TableColumn<>(columnName);
		owning_barcode_col.setPrefWidth(startColumnWidthLarge); 
		owning_barcode_col.setText(columnName); 
	    owning_barcode_col.setCellValueFactory(new PropertyValueFactory<>("barcodeID")); 
	    columns.put(columnName, owning_barcode_col);

		columnName = "CDR3";
		TableColumn<VDJ_Cell, String> cdr3_gene_col = new TableColumn<>(columnName);
		cdr3_gene_col.setPrefWidth(startColumnWidthLarge); 
		cdr3_gene_col.setText(columnName); 
	    cdr3_gene_col.setCellValueFactory(new PropertyValueFactory<>("sequenceCDR3")); 
	    columns.put(columnName, cdr3_gene_col);

		columnName = "Chain";
		TableColumn<VDJ_Cell, String> chain_ID_col = new TableColumn<>(columnName);
		chain_ID_col.setPrefWidth(startColumnWidthLarge); 
		chain_ID_col.setText(columnName); 
	    chain_ID_col.setCellValueFactory(new PropertyValueFactory<>("chainID")); 
	    columns.put(columnName, chain_ID_col);

		columnName = "Variable";
		TableColumn<VDJ_Cell, String> variable_gene_col = new TableColumn<>(columnName);
		variable_gene_col.setPrefWidth(startColumnWidthLarge); 
		variable_gene_col.setText(columnName); 
	    variable_gene_col.setCellValueFactory(new PropertyValueFactory<>("variableGene")); 
	    columns.put(columnName, variable_gene_col);

		columnName = "Diversity";
		TableColumn<VDJ_Cell, String> diversity_gene_col = new TableColumn<>(columnName);
		diversity_gene_col.setPrefWidth(startColumnWidthLarge); 
		diversity_gene_col.setText(columnName); 
	    diversity_gene_col.setCellValueFactory(new PropertyValueFactory<>("diversityGene")); 
	    columns.put(columnName, diversity_gene_col);

		columnName = "Joining";
		TableColumn<VDJ_Cell, String> joining_gene_col = new TableColumn<>(columnName);
		joining_gene_col.setPrefWidth(startColumnWidthLarge); 
		joining_gene_col.setText(columnName); 
	    joining_gene_col.setCellValueFactory(new PropertyValueFactory<>("joiningGene")); 
	    columns.put(columnName, joining_gene_col);

		// Built but not added to the table
		columnName = "Contig ID";
		TableColumn<VDJ_Cell, String> owning_contig_id_col = new TableColumn<>(columnName);
		owning_contig_id_col.setPrefWidth(startColumnWidthLarge); 
		owning_contig_id_col.setText(columnName); 
	    owning_contig_id_col.setCellValueFactory(new PropertyValueFactory<>("")); 

		columnName = "Productive";
		TableColumn<VDJ_Cell, String> owning_productive_col = new TableColumn<>(columnName);
		owning_productive_col.setPrefWidth(startColumnWidthLarge); 
		owning_productive_col.setText(columnName); 
	    owning_productive_col.setCellValueFactory(new PropertyValueFactory<>("isProductive")); 
	    columns.put(columnName, owning_productive_col);
 
		columnName = "Full Length";
		TableColumn<VDJ_Cell, String> owning_full_length_col = new TableColumn<>(columnName);
		owning_full_length_col.setPrefWidth(startColumnWidthLarge); 
		owning_full_length_col.setText(columnName); 
	    owning_full_length_col.setCellValueFactory(new PropertyValueFactory<>("isFullLength")); 
	    columns.put(columnName, owning_full_length_col);

        repertoireTableView.getColumns().setAll(columns.values());
        
        repertoireTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        repertoireTableView.setEditable(false);
        
        repertoireTableView.setTableMenuButtonVisible(true);
        
        // The flag is set before the context menu is built and before updateRepertoireMetadata
        // runs, so that call already sees the table as initialized.
        repertoireTableInitialized = true;
        
        repertoireClonotypeTableVBox.widthProperty().addListener((obs, oldVal, newVal) ->
        	_lambda$createRepertoireMetadataTable$19(obs, oldVal, newVal));   
        
        ContextMenu	tableContextMenu = new ContextMenu();
		MenuItem	createPopmMenuItem = new MenuItem("Auto-create populations from selection");
		MenuItem	createPopDialogmMenuItem = new MenuItem("Create Populations dialog from selection");
		MenuItem	refreshMenuItem = new MenuItem("Refresh");
		MenuItem	clearFilterMenuItem = new MenuItem("Clear Filter");
        
        FontAwesomeIconView refreshIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
		refreshMenuItem.setGraphic(refreshIcon);
		refreshMenuItem.setOnAction(event -> _lambda$createRepertoireMetadataTable$20(event));

        FontAwesomeIconView clearIcon = new FontAwesomeIconView(FontAwesomeIcon.CROSSHAIRS);
		clearFilterMenuItem.setGraphic(clearIcon);
		clearFilterMenuItem.setOnAction(event -> _lambda$createRepertoireMetadataTable$21(event));

        FontAwesomeIconView createIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
		createPopmMenuItem.setGraphic(createIcon);
		createPopmMenuItem.setOnAction(event -> _lambda$createRepertoireMetadataTable$22(event));

        FontAwesomeIconView plusCreateIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS_SQUARE);
		createPopDialogmMenuItem.setGraphic(plusCreateIcon);
		createPopDialogmMenuItem.setOnAction(event -> _lambda$createRepertoireMetadataTable$23(event));

		tableContextMenu.getItems().addAll(createPopmMenuItem, createPopDialogmMenuItem, refreshMenuItem, clearFilterMenuItem);
		repertoireTableView.setContextMenu(tableContextMenu);

	    updateRepertoireMetadata();
	}
	 
	/**
	 * Assigns a cell's chain and genes to the A side of the clonotype
	 * @param clonotype
	 * @param cell
	 * @return false if neither the variable gene nor the chain is assigned, true otherwise
	 */
	private boolean addClonotypeHeavyChain(VDJ_Clonotype clonotype, VDJ_Cell cell)
	{ 
		String variable = cell.variableGene(); 
    	String diversity = cell.diversityGene();
    	String joining = cell.joiningGene();
    	String constant = cell.constantGene();
    	String cellID = cell.barcodeID();
    	String population = cell.owningPopulation();
    	String sample = cell.owningSample();
    	String chain = cell.getChainID();
    	String parent = cell.owningParent();  

		// Only a cell missing both the variable gene and the chain is rejected, and then the
		// clonotype is left unchanged. A cell with either one still updates it.
		if(VDJ_Utilities.isVDJ_NOT_ASSIGNED(variable) 
				&& VDJ_Utilities.isVDJ_NOT_ASSIGNED(chain)) 
			return false;

		// Cell IDs accumulate, but each accepted cell overwrites the chain and the A-side genes,
		// so the last heavy cell added decides them.
		clonotype.setHeavyChain(chain); 
		clonotype.addCellID(cellID, sample, parent, population);  
		clonotype.setVariableA(variable); 
		clonotype.setDiversityA(diversity); 
		clonotype.setJoiningA(joining); 
		clonotype.setConstantA(constant); 

		clonotype.addTotalRowA(); 
		clonotype.addTotalRow(); 
		return true;
	}

	/**
	 * Assigns a cell's chain and genes to the B side of the clonotype
	 * @param clonotype
	 * @param cell
	 * @return false if neither the variable gene nor the chain is assigned, true otherwise
	 */
	private boolean addClonotypeTRB(VDJ_Clonotype clonotype, VDJ_Cell cell)
	{
		String variable = cell.variableGene();
    	String joining = cell.joiningGene();
    	String diversity = cell.diversityGene();
    	String constant = cell.constantGene();
    	String cellID = cell.barcodeID();
    	String population = cell.owningPopulation();
    	String sample = cell.owningSample();
    	String chain = cell.getChainID();
    	String parent = cell.owningParent(); 

		if(VDJ_Utilities.isVDJ_NOT_ASSIGNED(variable) 
				&& VDJ_Utilities.isVDJ_NOT_ASSIGNED(chain)) 
			return false;

		// The same rule holds as on the heavy side: the last accepted light cell decides the chain
		// and the B-side genes.
		clonotype.setlightChain(chain);

		clonotype.addCellID(cellID, sample, parent, population); 

		clonotype.setVariableB(variable); 
		clonotype.setJoiningB(joining); 
		clonotype.setDiversityB(diversity); 
		clonotype.setConstantB(constant); 

		clonotype.addTotalRowB();
		clonotype.addTotalRow();
		return true;
	}

	/**
	 * Groups the filtered cells into clonotypes keyed by their paired CDR3
	 * sequences and keeps those that have at least one assigned chain.
	 */
	private Map<String, VDJ_Clonotype> getClonotypes() {
		Map<String, VDJ_Clonotype> chainMap = new HashMap<>();
		for (VDJ_Cell cell : cellListFiltered())
		{
			String chain = cell.chainID();
			boolean isHeavy = VDJ_Utilities.isHeavyChain(chain);  
	 		boolean isLight = VDJ_Utilities.isLightChain(chain);

	 		String sequence = cell.sequenceCDR3();
			String resoluteSequence = cell.resoluteSequence();
			
			// A cell is skipped when its CDR3 or its resolute sequence is unassigned or a "none"
			// value, because the key needs both.
			if (VDJ_Utilities.isVDJ_NOT_ASSIGNED(sequence) 
					|| VDJ_Utilities.isVDJ_10X_NONE(sequence) 
					|| VDJ_Utilities.isVDJ_NOT_ASSIGNED(resoluteSequence) 
					|| VDJ_Utilities.isVDJ_10X_NONE(resoluteSequence)
					) {
				syso("Cell not assigned to TRA or TRB");
				continue;
			}

			String sequenceID;
			if(isHeavy) {
				// Heavy cells put their own CDR3 first and light cells put it second. A heavy cell
				// with sequence S and resolute sequence R and a light cell with sequence R and
				// resolute sequence S therefore both give the key "S # R" and land in the same
				// clonotype. Swapping either order would split every such pair into two entries.
				sequenceID = sequence + " # " + resoluteSequence;
			}else if(isLight) { 
				sequenceID = resoluteSequence + " # " + sequence;
			}else {
				syso("Cell is not TRA or TRB");
				continue;
			} 

			VDJ_Clonotype clonotype = null;  
			if (!chainMap.containsKey(sequenceID))
			{ 
				clonotype = new VDJ_Clonotype(); 
				
				if(isHeavy) { 

					clonotype.setSequences(sequence, resoluteSequence);
					boolean success = addClonotypeHeavyChain(clonotype, cell);
					// Continuing here skips the put below, so a new clonotype whose first cell is
					// rejected is discarded and the key stays free.
					if (!success) continue;

				} else if(isLight) {

					clonotype.setSequences(resoluteSequence, sequence);
					boolean success = addClonotypeTRB(clonotype, cell);
					if (!success) continue;
				}
				 
			} else if (chainMap.containsKey(sequenceID)) {
				
				clonotype = chainMap.get(sequenceID);
				
				// An existing entry that is already assigned only gains the cell. One that is not
				// assigned first has its A and B sequences reset from this cell.
				if (clonotype.assigned()) {
					
					if(isHeavy) {
						boolean success = addClonotypeHeavyChain(clonotype, cell);
						if (!success) continue;
						
					} else if (isLight) {
						boolean success = addClonotypeTRB(clonotype, cell);
						if (!success) continue;
					}
			
				} else if (!clonotype.assigned()) {
					
					if(isHeavy) {

						clonotype.setSequences(sequence, resoluteSequence);
						boolean success = addClonotypeHeavyChain(clonotype, cell);
						if (!success) continue;

					} else if(isLight) {

						clonotype.setSequences(resoluteSequence, sequence);
						syso("New Chain : " + clonotype.getSequenceA() + " # " + clonotype.getSequenceB());
						boolean success = addClonotypeTRB(clonotype, cell);
						if (!success) continue;
					}
					
				} else { 
					
					String chainSequenceA = clonotype.getSequenceA();
					String chainSequenceB = clonotype.getSequenceB();
							
					if (isHeavy) {
						if (!chainSequenceA.equalsIgnoreCase(sequence)
								&& !chainSequenceB.equalsIgnoreCase(resoluteSequence)) {
							clonotype = new VDJ_Clonotype(); 

							if(isHeavy) { 

								clonotype.setSequences(sequence, resoluteSequence);
								boolean success = addClonotypeHeavyChain(clonotype, cell);
								if (!success) continue;

							} else if(isLight) {

								clonotype.setSequences(resoluteSequence, sequence);
								boolean success = addClonotypeTRB(clonotype, cell);
								if (!success) continue;
							}
							syso("New Chain combo: " + clonotype.getSequenceA() + " # " + clonotype.getSequenceB());
						}
					}
					
					syso("Finished: " + clonotype.getSequenceA() + " # " + clonotype.getSequenceB());
				}
			}
			
			if (clonotype != null)
				chainMap.put(sequenceID, clonotype);
		}
		// Clonotypes with neither a light nor a heavy chain assigned are dropped here. Ones with
		// just one chain are kept.
		Map<String, VDJ_Clonotype> realchainMap = new HashMap<>(); 
		for (Map.Entry<String, VDJ_Clonotype> entry : chainMap.entrySet()) {
		    String key = entry.getKey();
		    VDJ_Clonotype value = entry.getValue();
		    if(VDJ_Utilities.isVDJ_NOT_ASSIGNED(value.lightChain()) && VDJ_Utilities.isVDJ_NOT_ASSIGNED(value.heavyChain()))
		    	continue;
		    realchainMap.put(key, value);
		}  
		syso("Chain map: " + realchainMap.size());
		return realchainMap;
	}

	private ObservableList<VDJ_Clonotype> extractClonotypes(Map<String, VDJ_Clonotype> map) {
         
        ObservableList<VDJ_Clonotype> data = FXCollections.observableArrayList();
        map.values().forEach(clonotype ->
        {      
        	// This is stricter than the filter in getClonotypes. A clonotype is listed only with
        	// both chains assigned and at least one row counted, so single-chain clonotypes are
        	// left out.
        	if (
        			(clonotype.totalRowsAll() > 0)  
        			&& !VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype.heavyChain()) 
        			&& !VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype.lightChain())
        			) {
        		data.add(clonotype);
        	}
        }); 
        return data;
    }

	private void createRepertoireGraphTypesList()
	{
		syso("Initialized repertoire graph types list."); 
		List<String> graphTypes = new ArrayList<>();
		graphTypes.add("Repertoire Summary");
		graphTypes.add("Variable Gene Usage");
		graphTypes.add("Diversity Gene Usage");
		graphTypes.add("Joining Gene Usage");
		graphTypes.add("Constant Gene Usage");
		graphTypes.add("Complementary Determining Region 3 Sequence"); 
		
		graphTypesList.getItems().setAll(graphTypes);
		// The first entry is selected and its title set before the listener is added, so this
		// initial selection does not reach the listener.
		graphTypesList.getSelectionModel().select(0); 
		updateChartTitle(graphTypes.get(0));

		graphTypesList.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal)
				-> _lambda$createRepertoireGraphTypesList$25(obs, oldVal, newVal));
		
		repertoireListInitialized = true;
	}
	
	private void createRepertoireBarChart(String chartType, boolean metadata) {

		updateChartTitle(chartType);
		toggleChartPane(true);

		final CategoryAxis xAxis = new CategoryAxis();
		xAxis.setTickLabelRotation(45);
		final NumberAxis yAxis = new NumberAxis();
 
		final StackedBarChart<String, Number> barChart = new StackedBarChart<>(xAxis, yAxis);
		
		HashMap<String, HashMap<String, Integer>> datasetRoot;
		if(metadata)
			datasetRoot = getMetadataCellData(chartType, true);
		else 
			datasetRoot = getClonotypeList(chartType, true);
		
		// With no dataset the new chart is never shown: the pane keeps its previous content and
		// the initialized flag stays as it was.
		if(datasetRoot != null) {

			List<XYChart.Series> chartSeries = new ArrayList<>();
			int counter = 0;
			// Series order follows the hash map's key order, not any order of the populations.
			for (String population : datasetRoot.keySet()) {
				
				XYChart.Series series = new XYChart.Series();

				HashMap<String, Integer> dataset = datasetRoot.get(population);
				
				String interim = parseClonotypePopulation(population);
				if((dataset != null) && !dataset.isEmpty()) {
					for (String string : dataset.keySet()) {  
						// The name is set only inside the loop, so a population with a null or
						// empty dataset adds a series with no name.
						series.setName(interim);
						if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(string) 
								&& !VDJ_Utilities.isVDJ_10X_NONE(string) 
								&& !string.isEmpty()
								) {
							int count = dataset.get(string); 
							
							// The counter is shared by all populations and is checked before each
							// add, so at most 751 points are drawn in total (counter 0 through
							// 750). The break only leaves the inner loop, so every population
							// after the cap still adds a series, but an empty one.
							if(counter > 750) 
								break;
	
							XYChart.Data<String, Number> data = new XYChart.Data<String, Number>(string, count);
	
							series.getData().add(data);
							
							counter++;
						}
					} 
				}     
				
				chartSeries.add(series);
			} 
			
			for (XYChart.Series chartSery : chartSeries) {
				syso(chartSery.getName() + " " + chartSery.getData().size()); 
				barChart.getData().add(chartSery); 
			} 
			// The data styling reads each point's node, which the chart creates only once the
			// series is in the chart. This call must stay after the loop above.
			addBarChartStyling(barChart);
			addBarChartDataStyling(barChart);
			installDynamicSizingChart(barChart);
			installHoverColorPalette(barChart);
			installGraphContextMenu(barChart);
			// Both the pane and the chart get a minimum height of 500, so resizing cannot squeeze
			// the chart below it.
			repertoireChart_Pane.setMinHeight(500);
			barChart.setMinHeight(500);
			repertoireChart_Pane.getChildren().setAll(barChart);
			showGraphEditDecorations(false);
			repertoireBarChartInitialized = true;
		}
		 
	}
	
	private void addBarChartStyling(final StackedBarChart<String, Number> barChart) {
		barChart.setAnimated(false);
		barChart.setCategoryGap(0);
		barChart.setLegendVisible(false);
		// This takes the pane's size at this moment, which is zero if the pane has not been laid
		// out yet.
		barChart.setPrefSize(repertoireChart_Pane.getWidth(), repertoireChart_Pane.getHeight());
		barChart.setStyle("-fx-background-color: white;");
		if(repertoireChart_Pane.getChildren().size()>1)
			repertoireChart_Pane.getChildren().remove(1);
		repertoireGraphVBox.setFillWidth(true);
	}

	private void addBarChartDataStyling(final StackedBarChart<String, Number> barChart) { 
		
		ObservableMap<VDJ_Population, JFXColorPickerSquare> popColorMap = settings.getPopColorMap();

		syso("Barchart series: " + barChart.getData().size());
		for (XYChart.Series<String, Number> s : barChart.getData()) {

			String popName = s.getName();
			String parent = parseClonotypeSample(popName);
			String pop = parseClonotypePopulation(popName);
			// This style is used when no population in the color map matches the parent and name.
			// If several match, the last one iterated wins.
			String popColor = "-fx-background-color: lightseagreen;";
		    for (VDJ_Population string : popColorMap.keySet()) {
		    	syso("C: " + string.parent() +  " T: " + string.name());
		    	syso("P: " + parent + " N: " + pop);
				if(string.matchParentAndName(parent, pop)) {
					Color color = (Color) popColorMap.get(string).getValue();

					String hex2 = "#" + Integer.toHexString(color.hashCode());

					popColor = "-fx-background-color: " + hex2 + ";";
					syso(popColor);
				}
			}

		    for (XYChart.Data<String, Number> d : s.getData() ) {

	    		d.getNode().setStyle(popColor);

	            Tooltip tooltip = new Tooltip(JFX_Utilities.doubleColon(popName + " # " + d.getXValue(), d.getYValue()));
	            // Besides being installed on the node, the tooltip is kept in the node's
	            // properties under "tooltip".
	            d.getNode().getProperties().put("tooltip", tooltip);
	            Tooltip.install(d.getNode(), tooltip);

		    	d.getNode().setOnMouseClicked((MouseEvent e) -> _lambda$addBarChartDataStyling$26(d, e));
			}
		}
 
	}
}
