package views;
import com.jfoenix.controls.JFXComboBox;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.SampleNode;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.hansolo.fx.radialchart.ChartDataRadial;
import eu.hansolo.fx.radialchart.RadialChart;
import eu.hansolo.fx.sunburstchart.ChartData;
import eu.hansolo.fx.sunburstchart.SunburstChart;
import eu.hansolo.fx.sunburstchart.SunburstChartBuilder;
import eu.hansolo.fx.sunburstchart.TextOrientation;
import eu.hansolo.fx.sunburstchart.VisibleData;
import eu.hansolo.fx.sunburstchart.events.TreeNodeEvent;
import eu.hansolo.fx.sunburstchart.tree.TreeNode;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import renlelio.DoughnutChart;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;

public class VDJ_Main_Controller implements Initializable {
	@FXML
	private AnchorPane root;
	@FXML
	private AnchorPane comparisonChartPane;
	@FXML
	private JFXComboBox<String> comparisonChartList;

	/**
	 * Stays null until set elsewhere; both the matrix image name and the layout name read the run
	 * name from it.
	 */
	VDJ_Settings settings = null;
	/**
	 * Panes that the save methods snapshot, one image file each.
	 */
	ObservableList<VBox> imagePanes = FXCollections.observableArrayList();

	private void recursionLeafNodes(TreeNode tree, AppNode pop) {
		if (pop != null) {
			syso("Pop: " + pop.getName());
			List<AppNode> gates = pop.getChildren();
			if (gates != null && gates.size() > 0) {
				for (AppNode gate : gates) {
					String gateName = gate.getName();
					// Each segment's value is 100 times the gate's count over its parent's count,
					// so children are sized relative to their own parent, not to the whole sample.
					double gateCount = (100 * (gate.getCount() / pop.getCount()));
					syso("GateName: " + gateName);
					// Gates named like their parent (ignoring case) and gates whose value is 0 get
					// no segment, and neither does anything below them.
					if (!pop.getName().equalsIgnoreCase(gateName) && gateCount != 0) {
						// Passing the parent to the TreeNode constructor is what hangs the new
						// segment under it; no explicit add is needed.
						TreeNode subRootChild = new TreeNode(new ChartData(gateName, gateCount, JFX_Utilities.getJavaSceneRandomColor()), tree);
						List<AppNode> subGates = pop.getChildren();

						if (subGates.size() > 0) {
							syso("Children " + subGates.size() + " : " + pop.getName());
							recursionLeafNodes(subRootChild, gate);
						}
					}
				}
			}
		}
	}

	/**
	 * The root segment carries the sample's frequency; each top-level child is a percentage of the
	 * sample's count, and zero-valued children are skipped.
	 */
	private void addSunburstChart() {
		SampleNode curSample = VDJ_Explorer.getSample().getSampleNode();

		TreeNode topTree = new TreeNode(new ChartData(curSample.getName(), curSample.getFrequency(), JFX_Utilities.getJavaSceneRandomColor()));

		for (AppNode sample : curSample.getChildren()) {
			double subRootCount = (100 * (sample.getCount() / curSample.getCount()));
			String subRootName = sample.getName();

			if (subRootCount == 0) {
				continue;
			}

			TreeNode subRoot = new TreeNode(new ChartData(subRootName, subRootCount, JFX_Utilities.getJavaSceneRandomColor()), topTree);
			if (sample.getChildCount() > 0) {
				recursionLeafNodes(subRoot, sample);
			}
		}
		// Node events are registered on the root tree; a selection only prints the segment's name
		// and value.
		topTree.setOnTreeNodeEvent(e -> {
			TreeNodeEvent.EventType type = e.getType();
			if (TreeNodeEvent.EventType.NODE_SELECTED == type) {
				TreeNode segment = e.getSource();
				syso(segment.getData().getName() + ": " + segment.getData().getValue());
			}
		});

		SunburstChartBuilder.create().prefSize(400, 400)
				.tree(topTree)
				.textOrientation(TextOrientation.TANGENT)
				.useColorFromParent(false)
				.visibleData(VisibleData.NAME)
				.backgroundColor(Color.WHITE)
				.textColor(Color.WHITE)
				.autoTextColor(true)
				.useChartDataTextColor(true)
				.decimals(1)
				.interactive(false).build();

		final SunburstChart interactiveSunburstChart = SunburstChartBuilder.create().prefSize(400, 400)
				.tree(topTree)
				.textOrientation(TextOrientation.TANGENT)
				.useColorFromParent(false)
				.visibleData(VisibleData.NAME)
				.backgroundColor(Color.WHITE)
				.textColor(Color.WHITE)
				.autoTextColor(true)
				.useChartDataTextColor(true)
				.decimals(1)
				.interactive(true).build();

		// The pane is pinned to its current size so the chart cannot grow it. Before the first
		// layout pass the width and height are 0.
		interactiveSunburstChart.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		interactiveSunburstChart.setPrefSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		comparisonChartPane.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		// setAll replaces whatever chart was shown before.
		comparisonChartPane.getChildren().setAll(interactiveSunburstChart);

		final ContextMenu tableContextMenu = new ContextMenu();

		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");
		MenuItem refreshGraph = new MenuItem("Export Chart Data");

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction(action -> _lambda$addSunburstChart$49(action));

		FontAwesomeIconView refreshFileIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
		refreshGraph.setGraphic(refreshFileIcon);
		refreshGraph.setOnAction(action -> _lambda$addSunburstChart$50(action));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction(action -> _lambda$addSunburstChart$51(action));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction(action -> _lambda$addSunburstChart$52(action));

		tableContextMenu.getItems().addAll(refreshGraph, saveChartFile, saveChartLayout, exportChartData);
		interactiveSunburstChart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Any button other than the primary one opens the menu, placed at the click's
				// screen position and owned by root.
				if (!MouseButton.PRIMARY.equals(event.getButton())) {
					tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
				}
			}
		});
	}

	private void addRadialChart() {
		ObservableList<ChartDataRadial> chartDatas = comparison_getRadialData();
		RadialChart graph = new RadialChart();
		chartDatas.forEach(chartData -> graph.addChartData(chartData));

		graph.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
		graph.setBarBorderColor(Color.rgb(90, 90, 90, 0.1));
		graph.setTextColor(javafx.scene.paint.Color.BLACK);

		graph.setPrefSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
		comparisonChartPane.getChildren().setAll(graph);

		final ContextMenu tableContextMenu = new ContextMenu();

		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction(action -> _lambda$addRadialChart$54(action));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction(action -> _lambda$addRadialChart$55(action));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction(action -> _lambda$addRadialChart$56(action));

		tableContextMenu.getItems().addAll(saveChartFile, saveChartLayout, exportChartData);
		graph.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!MouseButton.PRIMARY.equals(event.getButton())) {
					tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
				}
			}
		});
	}

	/**
	 * Builds one header row of "Population" and the chart title, then one row per slice with its
	 * value as text.
	 */
	private List<String[]> getDoughnutChartData(DoughnutChart chart) {
		ObservableList<PieChart.Data> data = chart.getData();
		List<String[]> outData = new ArrayList<>();
		String[] header = { "Population", chart.getTitle() };
		outData.add(header);

		for (PieChart.Data point : data) {
			outData.add(new String[] { point.getName(), point.getPieValue() + "" });
		}

		return outData;
	}

	/**
	 * Each doughnut contributes its own header row, so the result holds one block per chart. With
	 * no charts it is empty.
	 */
	private List<String[]> comparison_getComparisonChartsData() {
		ObservableList<DoughnutChart> donuts = comparison_getDoughnutCharts();

		List<String[]> datas = new ArrayList<>();

		for (DoughnutChart donut : donuts) {
			List<String[]> data = getDoughnutChartData(donut);
			datas.addAll(data);
		}

		return datas;
	}

	/**
	 * Returns null after a warning if the dialog is cancelled. The suggested name is "VDJ_", the
	 * chart title, then 3 random characters.
	 */
	private File comparison_getImageChart() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save VDJ Graph");
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"));
		fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());
		fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));
		File selectedFile = fileChooser.showSaveDialog(null);

		if (selectedFile == null) {
			DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
			return null;
		}
		// Makes sure the chosen file carries a PNG extension before it is written.
		selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");

		return getImageRepertoireChart(selectedFile);
	}

	private File comparison_getImageChartFile(File imageFile) {
		imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");
		// The snapshot size is the pane size truncated to whole pixels.
		WritableImage writableImage = new WritableImage((int) comparisonChartPane.getWidth(), (int) comparisonChartPane.getHeight());
		writableImage = comparisonChartPane.snapshot(null, writableImage);
		RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
		try {
			// ImageIO.write returns false when no writer handles the format; that case only shows
			// a notification, and the file is still returned.
			boolean written = ImageIO.write(renderedImage, "PNG", imageFile);
			if (!written) {
				DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
			}
		} catch (IOException ex) {
			DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
		}
		return imageFile;
	}

	private File comparison_getImageMatrixFile(Node node) {
		return comparison_getImageMatrixFile(node, VDJ_Explorer.getPluginFolder());
	}

	/**
	 * Any failure, including a node that is not a Pane, is caught and turns into a null result.
	 */
	private File comparison_getImageMatrixFile(Node node, File dir) {
		File imageFile = new File(dir, this.settings.getRunName() + "_" + JFX_Utilities.getRandomString(4) + "png");
		try {
			Pane chart = (Pane) node;
			imageFile = JFX_Utilities.checkFileExtension(imageFile, "png");
			WritableImage writableImage = new WritableImage((int) chart.getWidth(), (int) chart.getHeight());
			writableImage = node.snapshot(null, writableImage);
			RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
			try {
				boolean written = ImageIO.write(renderedImage, "png", imageFile);
				if (!written) {
					DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
				}
			} catch (IOException ex) {
				DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
			}
			return imageFile;
		} catch (Exception e) {
			syso("not a chart");
			return null;
		}
	}

	private File comparison_getImageChartFile(Pane node) {
		return comparison_getImageChartFile(node, VDJ_Explorer.getPluginFolder());
	}

	/**
	 * The file path is returned whether or not an image was written, so a non-null result does not
	 * prove the file exists.
	 */
	private File comparison_getImageChartFile(Pane chart, File dir) {
		File imageFile = JFX_Utilities.getRandomPNG(dir);
		WritableImage writableImage = new WritableImage((int) chart.getWidth(), (int) chart.getHeight());
		writableImage = chart.snapshot(null, writableImage);

		if (writableImage == null) {
			syso("Null png writeable Image");
		}

		RenderedImage renderedImage = null;

		if (writableImage != null) {
			renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
		}

		if (renderedImage == null) {
			syso("Null png renderedImage Image");
		} else {
			try {
				boolean written = ImageIO.write(renderedImage, "png", imageFile);
				if (!written) {
					DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
				}
			} catch (IOException ex) {
				DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
			}
		}
		return imageFile;
	}

	/**
	 * Charts are found only along the path pane, ScrollPane, Group, TilePane, chart; a ScrollPane
	 * whose content is not a Group throws a ClassCastException, and an empty pane yields an empty
	 * list.
	 */
	private ObservableList<DoughnutChart> comparison_getDoughnutCharts() {
		ObservableList<DoughnutChart> donuts = FXCollections.observableArrayList();
		ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();

		if (!scrollChildren.isEmpty()) {
			for (Node scroll : scrollChildren) {
				if (scroll instanceof ScrollPane) {
					ScrollPane scrollPane = (ScrollPane) scroll;
					Group stPane = (Group) scrollPane.getContent();

					for (Node node : stPane.getChildren()) {
						if (node instanceof TilePane) {
							TilePane tlPane = (TilePane) node;

							for (Node noder : tlPane.getChildren()) {
								if ((noder instanceof DoughnutChart)) {
									DoughnutChart dough = (DoughnutChart) noder;

									donuts.add(dough);
								}
							}
						}
					}
				}
			}
		}
		return donuts;
	}

	private ObservableList<GridPane> comparison_getHeatMaps() {
		ObservableList<GridPane> heatMaps = FXCollections.observableArrayList();
		ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();

		if (!scrollChildren.isEmpty()) {
			for (Node scroll : scrollChildren) {
				if (scroll instanceof ScrollPane) {
					ScrollPane scrollPane = (ScrollPane) scroll;
					Group stPane = (Group) scrollPane.getContent();

					for (Node node : stPane.getChildren()) {
						if (node instanceof TilePane) {
							TilePane tlPane = (TilePane) node;

							for (Node noder : tlPane.getChildren()) {
								if ((noder instanceof GridPane)) {
									GridPane heatMap = (GridPane) noder;

									heatMaps.add(heatMap);
								}
							}
						}
					}
				}
			}
		}
		return heatMaps;
	}

	private void comparison_exportCharts() {
		String chartType = comparisonChartList.getSelectionModel().getSelectedItem();
		List<String[]> datas = null;
		// Switching on a String throws NullPointerException when nothing is selected, so a
		// selection must exist. An unlisted chart type leaves datas null and nothing is saved.
		switch (chartType) {
		case "Variable IRad":
			datas = comparison_getComparisonChartsData();
			break;
		case "Joining IRad":
			datas = comparison_getComparisonChartsData();
			break;
		case "Clonotype Diversity":
			datas = comparison_getComparisonChartsData();
			break;
		case "Variable IRad Matrix":
			datas = comparison_getShannonDivergenceHeatmapData("Variable");
			break;
		case "Joining IRad Matrix":
			datas = comparison_getShannonDivergenceHeatmapData("Joining");
			break;
		default:
			break;
		}

		if (datas != null) {
			saveRepertoireChartData(datas);
		}
	}

	/**
	 * Saves every image pane to the plugin folder and adds the images to the layout.
	 */
	private boolean comparison_saveChartPanes() {
		File selectedFile = VDJ_Explorer.getPluginFolder();
		return this.comparison_saveChartPanes(true, selectedFile);
	}

	/**
	 * Lets the user pick the output directory, starting at the desktop.
	 */
	private boolean comparison_saveChartPanes(boolean toLayout) {
		File desktopDirectory = JFX_Utilities.getDesktopFile();
		DirectoryChooser fileChooser = new DirectoryChooser();
		fileChooser.setTitle("Save Comparison Graphs");

		fileChooser.setInitialDirectory(desktopDirectory);
		File selectedFile = fileChooser.showDialog(null);

		return comparison_saveChartPanes(toLayout, selectedFile);
	}

	/**
	 * Every pane in imagePanes is written to the directory even when toLayout is false; the return
	 * value reports only the layout step, and is false otherwise.
	 */
	private boolean comparison_saveChartPanes(boolean toLayout, File directory) {
		List<File> images = new ArrayList<>();

		syso("Images: " + imagePanes.size());

		for (VBox imagePane : imagePanes) {
			File image = comparison_getImageChartFile(imagePane, directory);
			if (image != null) {
				images.add(image);
			} else {
				syso("Null image");
			}
		}

		if (toLayout) {
			return addImagesToLayout(images);
		}
		return false;
	}

	/**
	 * An empty list only shows an error; nothing is added to the layout.
	 */
	private boolean addImagesToLayout(List<File> images) {
		boolean success = false;

		if (!images.isEmpty()) {
			String layoutName = "Comparison_Run_" + this.settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
			success = JFX_Utilities.addImageToLE(images, VDJ_Explorer.getSample(), layoutName, 2, false, true);
		} else {
			DialogLauncher.showNotificationTrayError("Could not find any images");
		}

		if (success) {
			DialogLauncher.showNotificationTrayInfo("Added images to layout.");
		}
		// The result is always false, whatever the layout call returns; success only decides
		// whether the info notification is shown.
		return false;
	}

	private void comparison_toLayoutCharts(DoughnutChart noder) {
		ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();

		if (!scrollChildren.isEmpty()) {
			List<File> images = new ArrayList<>();

			for (Node scroll : scrollChildren) {
				if (scroll instanceof ScrollPane) {
					ScrollPane scrollPane = (ScrollPane) scroll;
					// Unlike the chart collectors, this expects the ScrollPane content to be a
					// TilePane directly.
					TilePane stPane = (TilePane) scrollPane.getContent();

					for (Node node : stPane.getChildren()) {
						// The match is by identity with the given chart, and the scan stops at the
						// first hit in each ScrollPane.
						if (node instanceof Pane && noder == node) {
							Pane chart = (Pane) node;
							File image = comparison_getImageChartFile(chart);

							if (image != null) {
								images.add(image);
							}
							break;
						}
					}
				}
			}
		}
	}
}
