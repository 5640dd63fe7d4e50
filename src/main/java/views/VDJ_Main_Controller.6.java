package views;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;
import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.FilterPanel;
import org.controlsfx.control.table.JFXTableFilter;

public class VDJ_Main_Controller implements Initializable {

	@FXML	private JFXComboBox<String> graphTypesList;
	@FXML 	private JFXButton repertoireGraph_Title;
	@FXML 	private Pane repertoireChart_Pane;
	@FXML 	private Pane repertoireChart_Pane_Right;
	@FXML	private SplitPane repertoireGraphSplitPane;
	@FXML	private JFXTextField repertoireTableFilter;

	@FXML	private JFXButton usage_clonotype;
	@FXML	private JFXButton usage_variable;
	@FXML	private JFXButton usage_diversity;
	@FXML	private JFXButton usage_joining;
	@FXML	private JFXButton usage_constant;
	@FXML 	private JFXButton usage_cells;
	@FXML	private VBox repertoireSummary;

	VDJ_Settings settings = null;
	boolean repertoireShowingMetadataTableView = true;
	private JFXListView<VDJ_Clonotype> repertoireListView;
	private TableView<VDJ_Cell> repertoireTableView;
	@SuppressWarnings("rawtypes")
	JFXTableFilter metadataTableFilter = null;

	/**
	 * The returned name is compared case-insensitively with column headers. Both CDR3 chart types
	 * map to the same column. A null selection shows an error and returns "Skip", as unknown types
	 * do.
	 */
	private String getMetadataColumnName(){
		String chartType = graphTypesList.getSelectionModel().getSelectedItem();
		if(chartType == null){
			DialogLauncher.showNotificationTrayError("Coud not get chart type");
			return "Skip";
		}
		switch (chartType) {
		case "Variable Gene Usage":
			return "Variable";
		case "Diversity Gene Usage":
			return "Diversity";
		case "Joining Gene Usage":
			return "Joining";

		case "Constant Gene Usage":
			return "Constant";

		case "Complementary Determining Region 3 Length":
			return "Complementary Determining Region 3";
		case "Complementary Determining Region 3 Sequence":
			return "Complementary Determining Region 3";
		default:
			return "Skip";
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setMetadataTableColumnFilter(String filterValue){
		String currentGraphType = getMetadataColumnName();
		syso("Setting column filter");
		if(metadataTableFilter!=null){
			ObservableList<ColumnFilter> filters = metadataTableFilter.getColumnFilters();
			for ( ColumnFilter columnFilter : filters) {
				String columnName = (String) columnFilter.getTableColumn().getText();
				String columnID = (String) columnFilter.getTableColumn().getId();
				syso("Col: "+columnName + " ID: "+ columnID );
				if(columnName.equalsIgnoreCase(currentGraphType)){
					FilterPanel panel = columnFilter.getFilterPanel();
					// If nothing is unselected yet, the filter is showing every value. Clearing it
					// first leaves only filterValue selected. Otherwise filterValue is added to
					// the values already selected, so repeated calls build up a selection.
					if(!columnFilter.hasUnselections()){
						panel.unSelectAllValues();
					}

					panel.selectValue(filterValue);
					// The value must be selected before apply is fired, or the table is filtered
					// on the old selection.
					panel.fireApplyButton();
					panel.showContextMenu();
					DialogLauncher.showNotificationTrayInfo("Toggled filter: "+filterValue);
					return;
				}
			}
		}
	}

	/**
	 * Each call adds one more width listener to repertoireChart_Pane, so the chart resizes
	 * whenever the pane's width changes.
	 */
	private void installDynamicSizingChart(StackedBarChart<String, Number> barChart){
		repertoireChart_Pane.widthProperty().addListener((ChangeListener<? super Number>) 
				(observable, oldValue, newValue) 
				-> _lambda$installDynamicSizingChart$27(barChart,observable,oldValue,newValue)); 
	}

	private void installGraphContextMenu(XYChart<String,Number> chart){
		final ContextMenu tableContextMenu = new ContextMenu();					// installs a right click menu option
		tableContextMenu.setAutoHide(true);

		MenuItem editChart = new MenuItem("Toggle Edit Chart");
		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");

		FontAwesomeIconView editChartIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
		editChart.setGraphic(editChartIcon);
		editChart.setOnAction(event -> _lambda$installGraphContextMenu$28((ActionEvent) event));

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction(event -> _lambda$installGraphContextMenu$29((ActionEvent) event));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction(event -> _lambda$installGraphContextMenu$30((ActionEvent) event));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction(event -> _lambda$installGraphContextMenu$31((ActionEvent) event));

		tableContextMenu.getItems().setAll(editChart,saveChartFile,saveChartLayout,exportChartData);

		// A click while the menu is open only hides it. Otherwise any non-primary button opens it
		// at the click's screen position, anchored to repertoireChart_Pane.
		chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if(tableContextMenu.isShowing()){tableContextMenu.hide();return;} 	// turns off any currently visible menus
				else if (!MouseButton.PRIMARY.equals(event.getButton()))
					tableContextMenu.show(repertoireChart_Pane, event.getScreenX() , event.getScreenY());
			}
		});
	}

	/**
	 * Builds one row per population in the color map. toggle true also opens or collapses the
	 * palette beside the chart.
	 */
	private void showGraphEditDecorations(boolean toggle){
		VBox stPane = new VBox();
		ObservableMap<VDJ_Population, JFXColorPickerSquare> colorMap = settings.getPopColorMap();
		Iterator<Map.Entry<VDJ_Population, JFXColorPickerSquare>> it = colorMap.entrySet().iterator();

		while(it.hasNext()){
			Map.Entry<VDJ_Population, JFXColorPickerSquare> entry =  it.next();
			VDJ_Population population = entry.getKey();
			JFXColorPickerSquare popColor = entry.getValue();

			// setOnAction replaces the picker's previous handler, so rebuilding the palette does
			// not stack redraws. Picking a color redraws the chart for the current type.
			popColor.setOnAction(new EventHandler<Event>() {	
				@Override
				public void handle(Event event) {
					String chartType = graphTypesList.getSelectionModel().getSelectedItem();
					createRepertoireBarChart(chartType, repertoireShowingMetadataTableView);
				}
			});

			HBox popColorBox = new HBox();
			Text colorText = new Text(population.getName().get());

			popColorBox.setPadding(new Insets(5));
			popColorBox.setSpacing(25);
			// A JavaFX node has one parent, so setAll moves the picker out of any earlier palette
			// row.
			popColorBox.getChildren().setAll(popColor,colorText);

			popColor.toBack();
			stPane.getChildren().addAll(popColorBox);
		}

		ScrollPane colorPalettePane = new ScrollPane(stPane);
		colorPalettePane.setStyle("-fx-background-color: white;");
		stPane.setStyle("-fx-background-color: white;");
		colorPalettePane.setVisible(true);

		if(toggle){
			double[] pos = repertoireGraphSplitPane.getDividerPositions();
			// A first divider below 1.0 means the right pane is at least partly showing, so it is
			// collapsed. Otherwise it reopens with about 9% of the width.
			if(pos[0] < 1.0)
				repertoireGraphSplitPane.setDividerPositions(1,0);
			else
				repertoireGraphSplitPane.setDividerPositions(0.91f,0.09f);
		}

		// setAll replaces any earlier palette, so only the newest one is shown.
		repertoireChart_Pane_Right.getChildren().setAll(colorPalettePane);
	}

	private void installHoverColorPalette(XYChart<String,Number> chart){
	}

	private void updateChartTitle(String text){
		repertoireGraph_Title.setText(text);
	}

	private String getChartTitle(){
		return repertoireGraph_Title.getText();
	}

	public String getRepertoireFilter(){
		return repertoireTableFilter.getText();
	}

	public void clearRepertoirefilter(){
		repertoireTableFilter.clear();
	}

	/**
	 * An empty selection falls back to all items in the list view, which may return that list
	 * itself. Null means both were empty, so callers must check for it.
	 */
	private ObservableList<VDJ_Clonotype> checkClonotypeSelection(ObservableList<VDJ_Clonotype> selection){
		if(selection.isEmpty()){
			selection = repertoireListView.getItems();
			if(selection.isEmpty()){
				DialogLauncher.showNotificationTrayInfo("Could not fetch clonotypes");
				return null;
			}
			DialogLauncher.showNotificationTrayInfo("No clonotypes selected, get all.");
			return selection;
		}
		return selection;
	}

	/**
	 * showChart true always shows the chart. False switches to the summary only if the chart is
	 * currently visible. The summary is brought to front in both cases.
	 */
	private void toggleChartPane(boolean showChart){
		if(repertoireChart_Pane.isVisible() && !showChart){
			repertoireSummary.setVisible(true);
			repertoireChart_Pane.setVisible(false);
			repertoireSummary.toFront();
		}else if(showChart){
			repertoireChart_Pane.setVisible(true);
			repertoireSummary.setVisible(false);
			repertoireSummary.toFront();
		}
	}

	/**
	 * Each count is the number of distinct assigned values over the cells returned by
	 * checkCellsSelection. Variable genes X, X and Y give 2. The cell count includes every cell,
	 * assigned or not.
	 */
	private void updateRepertoireSummaryMetadata(){
		syso("Repertoire pane children: "+repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		ObservableList<VDJ_Cell> selected = repertoireTableView.getSelectionModel().getSelectedItems();
		selected = checkCellsSelection(selected);
		if(selected != null){
			List<String> clonotypeList = new ArrayList<String>();
			List<String> variableList = new ArrayList<String>();
			List<String> diversityList = new ArrayList<String>();
			List<String> joiningList = new ArrayList<String>();
			List<String> constantList = new ArrayList<String>();
			int cells = 0;

			for (VDJ_Cell treeItem : selected) {
				String clonotype = treeItem.identifierCDR3();
				String variableA = treeItem.variableGene();
				String variableB = treeItem.variableGene();
				String diversity = treeItem.diversityGene();
				String joiningA = treeItem.joiningGene();
				String constantA = treeItem.constantGene();
				cells++;
				if(!clonotypeList.contains(clonotype))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype)) clonotypeList.add(clonotype);
				if(!variableList.contains(variableA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableA)) variableList.add(variableA);
				if(!variableList.contains(variableB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableB)) variableList.add(variableB);
				if(!diversityList.contains(diversity))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(diversity)) diversityList.add(diversity);
				if(!joiningList.contains(joiningA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningA)) joiningList.add(joiningA);
				if(!constantList.contains(constantA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantA)) constantList.add(constantA);
			}

			usage_clonotype.setText(clonotypeList.size()+"");
			usage_variable.setText(variableList.size()+"");
			usage_diversity.setText(diversityList.size()+"");
			usage_joining.setText(joiningList.size()+"");
			usage_constant.setText(constantList.size()+"");
			usage_cells.setText(cells+"");

			updateChartTitle("Repertoire Summary");
		}
	}

	/**
	 * Chain A and chain B values share one list per segment, so a gene seen on both chains counts
	 * once. Clonotypes are told apart only by sequence A. The cell total sums totalRowsAll, so
	 * clonotypes with 3 and 5 rows give 8.
	 */
	private void updateRepertoireSummaryClonotype(){
		syso("Repertoire pane children: "+repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		ObservableList<VDJ_Clonotype> selected = repertoireListView.getSelectionModel().getSelectedItems();
		selected = checkClonotypeSelection(selected);
		if(selected != null){
			List<String> clonotypeList = new ArrayList<String>();
			List<String> variableList = new ArrayList<String>();
			List<String> diversityList = new ArrayList<String>();
			List<String> joiningList = new ArrayList<String>();
			List<String> constantList = new ArrayList<String>();
			int cells = 0;
			for (VDJ_Clonotype treeItem : selected) {
				String clonotype = treeItem.getSequenceA();
				String variableA = treeItem.variableA();
				String variableB = treeItem.variableB();
				String diversity = treeItem.diversityB();
				String joiningA = treeItem.joiningA();
				String joiningB = treeItem.joiningB();
				String constantA = treeItem.constantA();
				String constantB = treeItem.constantB();
				cells += treeItem.totalRowsAll();
				if(!clonotypeList.contains(clonotype))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype)) clonotypeList.add(clonotype);
				if(!variableList.contains(variableA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableA)) variableList.add(variableA);
				if(!variableList.contains(variableB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableB)) variableList.add(variableB);
				if(!diversityList.contains(diversity))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(diversity)) diversityList.add(diversity);
				if(!joiningList.contains(joiningA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningA)) joiningList.add(joiningA);
				if(!joiningList.contains(joiningB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningB)) joiningList.add(joiningB);
				if(!constantList.contains(constantA))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantA)) constantList.add(constantA);
				if(!constantList.contains(constantB))
					if(!VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantB)) constantList.add(constantB);
			}
			usage_clonotype.setText(clonotypeList.size()+"");
			usage_variable.setText(variableList.size()+"");
			usage_diversity.setText(diversityList.size()+"");
			usage_joining.setText(joiningList.size()+"");
			usage_constant.setText(constantList.size()+"");
			usage_cells.setText(cells+"");
			updateChartTitle("Repertoire Summary");
		}
	}

	/*
	 *  Counts the chosen attribute of both chains per population over all listed clonotypes,
	 *  so that stacked bar charts can show every population.
	 */
	private HashMap<String, HashMap<String, Integer>> getClonotypeList(String selection, boolean sort){
		syso("Getting attributes from clonotypes");
		HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
		String attributeA = "";
		String attributeB = "";
		// This reads every item in the list view, not just the selected clonotypes. A null item
		// list returns an empty map.
		ObservableList<VDJ_Clonotype> selected = repertoireListView.getItems();
		if(selected != null){
			syso("Selected size: "+selected.size());
			// Both flags are always true here, so every clonotype contributes its chain A and
			// chain B attribute.
			boolean chainA = true;
			boolean chainB = true;

			for ( VDJ_Clonotype clonotype : selected) {

				boolean cdr3Length = false;

				switch (selection) {
				case "Variable Gene Usage":
					attributeA = clonotype.variableA();
					attributeB = clonotype.variableB();
					break;
				case "Diversity Gene Usage":
					attributeB = clonotype.diversityB();
					break;
				case "Joining Gene Usage":
					attributeA = clonotype.joiningA();
					attributeB = clonotype.joiningB();
					break;
				case "Constant Gene Usage":
					attributeA = clonotype.constantA();
					attributeB = clonotype.constantB();
					break;
				case "Clonotypes Diversity":
					// The "A" and "B" suffixes keep identical sequences from the two chains under
					// separate keys, so they are counted apart.
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				case "Complementary Determining Region 3 Sequence":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				case "Complementary Determining Region 3 Length":
					attributeA = clonotype.getSequenceA();
					cdr3Length = true;
					break;
				default:
					break;
				}

				HashMap<String, List<String>> populations = clonotype.getCellIDMap();
				syso("PopMap : "+populations.size());
				for (Map.Entry<String, List<String>> entry : populations.entrySet()) {
					String pop = entry.getKey();
					// A population's count for this clonotype is the size of its cell-ID list. For
					// example, {P1: [c1, c2, c3]} adds 3 to P1's entry.
					Integer cellCount = entry.getValue().size();
					syso("Pop: "+pop+" - cellCount: "+cellCount);
					// If chain A and chain B carry the same attribute, both add to one key. For
					// example, V1 on both chains of a clonotype with 2 cells in P1 gives P1 ->
					// {V1: 4}.
					if(datasetRoot.containsKey(pop)){
						HashMap<String, Integer> innerData = datasetRoot.get(pop);
						if(chainA){
							if(innerData.containsKey(attributeA)){
								innerData.put(attributeA, innerData.get(attributeA)+cellCount);
							}
							else{
								if(cdr3Length){
									innerData.put(attributeA, attributeA.length());
								}else{
									innerData.put(attributeA, cellCount);
								}
							}
						}
						if(chainB){
							if(innerData.containsKey(attributeB)){
								innerData.put(attributeB, innerData.get(attributeB)+cellCount);
							}
							else{
								if(cdr3Length){
									innerData.put(attributeB, attributeB.length());
								}else{
									innerData.put(attributeB, cellCount);
								}
							}
						}

					}else{
						HashMap<String, Integer> newMap = new HashMap<>();
						if(chainA){
							if(cdr3Length) newMap.put(attributeA, attributeA.length());
							else		   newMap.put(attributeA, cellCount);
						}
						if(chainB){
							if(cdr3Length) newMap.put(attributeB, attributeB.length());
							else		   newMap.put(attributeB, cellCount);
						}
						datasetRoot.put(pop, newMap);
						syso("Put "+pop + " > map: "+ attributeA + " # "+ cellCount);
					}
				}
			}
			syso("Dataset root size: "+datasetRoot.size());
		}
		return datasetRoot;
	}

	/**
	 * Result maps the JFX_Utilities.doubleColon(sample, population) key to counts per attribute,
	 * one per cell. Null is returned only when the table's item list is null. Null cells are
	 * skipped.
	 */
	private HashMap<String, HashMap<String, Integer>> getMetadataCellData(String selection, boolean sort){
		HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
		String attribute;
		syso(repertoireTableView.getItems().size()+"");
		ObservableList<VDJ_Cell> repertoireTableSelection = repertoireTableView.getItems();

		if(repertoireTableSelection == null){
			return null;
		}

		repertoireTableSelection = checkRepertoireSelection(repertoireTableSelection);

		if(repertoireTableSelection != null){
			for (VDJ_Cell cell : repertoireTableSelection) {
				if(cell==null){

				}else{
					boolean cdr3Length = false;	
					// Chart types that match no case leave every cell under the single key "NA".
					attribute = "NA";
					// An exception while reading one cell logs and skips that cell. Counts already
					// made are kept.
					try{

						switch (selection) {
						case "Variable Gene Usage":
							attribute = cell.variableGene();
							break;
						case "Diversity Gene Usage":
							attribute = cell.diversityGene();
							break;
						case "Joining Gene Usage":
							attribute = cell.joiningGene();
							break;
						case "Constant Gene Usage":
							attribute = cell.constantGene();
							break;
						case "Clonotypes Diversity":
							attribute = cell.rawClonotypeID();
							attribute = "Clonototype_"+attribute;
							break;
						case "Complementary Determining Region 3 Sequence":
							attribute = cell.sequenceCDR3();
							break;
						case "Complementary Determining Region 3 Length":
							attribute = cell.sequenceCDR3();
							cdr3Length = true;
							break;
						default:
							break;
						}

						String population = cell.owningPopulation();
						String sample = cell.owningSample();
						String concatSample = (JFX_Utilities.doubleColon(sample, population));
						if(datasetRoot.containsKey(concatSample)){
							syso("Found: "+concatSample);
							HashMap<String, Integer> interim = datasetRoot.get(concatSample);
							if(interim.containsKey(attribute))
								interim.put(attribute, interim.get(attribute)+1);
							else
								interim.put(attribute,1);
							datasetRoot.put(concatSample, interim);
						}else{
							syso("Added: "+concatSample);
							HashMap<String, Integer> interim = new HashMap<>();
							syso("Set: "+attribute);
							interim.put(attribute,1);
							datasetRoot.put(concatSample, interim);
						}
					}catch(Exception e){syserr("Exception in getting VDJ attribute from cell.");}
				}
			}
		}
		syso("Dataset root: "+datasetRoot.size());
		return datasetRoot;
	}

}
