/*
 * Stand-in for the host program's population plug-in interface (not the real host): the methods
 * the host calls on a plug-in that works on a population.
 */
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

public interface PopulationPluginInterface {

    String getName();

    String getVersion();

    Icon getIcon();

    /**
     * The plug-in's state, which the host stores in the workspace.
     */
    SElement getElement();

    void setElement(SElement element);

    /**
     * Called before invokeAlgorithm with the element naming the sample and population and the
     * sample's parameter names; false cancels the run.
     */
    boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

    ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File inputFile, File pluginFolder);

    /**
     * The kind of file the host exports for the plug-in before invokeAlgorithm.
     */
    ExportFileTypes useExportFileType();

    List<String> getParameters();
}
