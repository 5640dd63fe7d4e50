/*
 * Stand-in for the host program's sample (not the real host): a data file's events, each with a
 * cell ID and one value per parameter, and the population tree rooted at its sample node.
 */
package com.treestar.flowjo.core;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.nodes.SampleNode;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class Sample {

    private final File file;
    private final FJFileRef fileRef;
    private final Workspace workspace;
    private final List<String> cellIds;
    private final ParameterList parameters = new ParameterList();
    private final SampleNode sampleNode;

    /**
     * Adds the sample to the workspace.
     */
    protected Sample(File file, Workspace workspace, List<String> cellIds) {
        this.file = file.getAbsoluteFile();
        this.fileRef = FJFileRefFactory.make(this.file.getPath());
        this.workspace = workspace;
        this.cellIds = new ArrayList<>(cellIds);
        this.sampleNode = new SampleNode(this);
        workspace.getSampleMgr().getSamples().add(this);
    }

    /**
     * The data file's name.
     */
    public String getName() {
        return file.getName();
    }

    public SampleNode getSampleNode() {
        return sampleNode;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public FJFileRef getFileRef() {
        return fileRef;
    }

    public File getLocalFileRef() {
        return file;
    }

    /**
     * The live list of parameters, merged ones included.
     */
    public ParameterList getAllParameters() {
        return parameters;
    }

    public int getEventCount() {
        return cellIds.size();
    }

    public String getCellId(int event) {
        return cellIds.get(event);
    }
}
