/*
 * Stand-in for the host program's plug-in helper (not the real host): resolves the element the
 * host hands a plug-in to the sample and population it names. The element carries the sample's
 * name in "sample" and the population's analysis path in "population" ("" for the sample's root
 * population); samples are looked up in the open workspaces, newest first.
 */
package com.treestar.lib;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

public class FJPluginHelper {

    /**
     * The named sample, or null when no open workspace holds it.
     */
    public static Sample getSample(SElement element) {
        String name = element.getString("sample", "");
        for (Workspace workspace : Workspace.getOpenWorkspaces()) {
            for (Sample sample : workspace.getSampleMgr().getSamples()) {
                if (sample.getName().equals(name)) {
                    return sample;
                }
            }
        }
        return null;
    }

    /**
     * The named population (the sample's root node for an empty path), or null when the sample
     * or the population is not found.
     */
    public static PopNode getParentPopNode(SElement element) {
        Sample sample = getSample(element);
        if (sample == null) {
            return null;
        }
        return sample.getSampleNode().findPopulation(element.getString("population", ""));
    }

    /**
     * The names of the sample's parameters, empty when the sample is not found.
     */
    public static List<String> getParameterNames(SElement element) {
        List<String> names = new ArrayList<>();
        Sample sample = getSample(element);
        if (sample != null) {
            for (GParameter parameter : sample.getAllParameters()) {
                names.add(parameter.getName());
            }
        }
        return names;
    }
}
