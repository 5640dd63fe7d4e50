/*
 * Stand-in for the host program (not the real host): an example host that opens a workspace on
 * the sample in stubs/data (or the folder given as the first argument), gates four populations
 * on its parameters and runs the plug-in on the sample's root population the way the host does.
 * The JVM stays up until the plug-in's window is closed.
 */
package example;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import synorex.VDJ_Explorer;

public class ExampleHost {

    public static void main(String[] args) throws IOException, InterruptedException {
        File dataFolder = new File(args.length > 0 ? args[0] : "stubs/data");
        CSVSample sample = openSample(dataFolder);
        SElement element = pluginElement(sample.getSampleNode());

        VDJ_Explorer plugin = new VDJ_Explorer();
        plugin.getName();
        if (plugin.promptForOptions(element, FJPluginHelper.getParameterNames(element))) {
            File pluginFolder = Files.createTempDirectory("plugin").toFile();
            plugin.invokeAlgorithm(element, sample.getFileRef().getLocalFile(), pluginFolder);
            while (plugin.getPluginIsShowing()) {
                Thread.sleep(500);
            }
        }
        System.exit(0);
    }

    /**
     * Opens a new workspace on the folder's sample_cells.csv with the populations "T cells"
     * (CD3 1000 and up), under it "CD4 T cells" and "CD8 T cells" (CD4 or CD8 1000 and up), and
     * "Non T cells" (CD3 below 1000).
     */
    public static CSVSample openSample(File dataFolder) throws IOException {
        CSVSample sample = new CSVSample(new File(dataFolder, "sample_cells.csv"), new Workspace());
        PopNode root = sample.getSampleNode();
        PopNode tCells = addRangeGate(root, "T cells", "CD3", 1000, 100000);
        addRangeGate(tCells, "CD4 T cells", "CD4", 1000, 100000);
        addRangeGate(tCells, "CD8 T cells", "CD8", 1000, 100000);
        addRangeGate(root, "Non T cells", "CD3", 0, 999.9);
        return sample;
    }

    /**
     * The element the host hands the plug-in for a population: its sample's name and its
     * analysis path.
     */
    public static SElement pluginElement(PopNode pop) {
        SElement element = new SElement("PluginQuery");
        element.setString("sample", pop.getSample().getName());
        element.setString("population", pop.getAnalysisPathString());
        return element;
    }

    private static PopNode addRangeGate(PopNode parent, String name, String parameter, double min, double max) {
        PopNode pop = new PopNode(name, new RangeGate(parameter, new Range(min, max), 0), new GraphSpec(parameter),
                parent.getWorkspace(), parent.getSample());
        parent.addAnalysisNode(pop);
        return pop;
    }
}
