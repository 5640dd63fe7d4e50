/*
 * Stand-in for the host program's population node (not the real host): a population in a
 * sample's tree. Its events are its parent's events whose value of the gate's parameter lies in
 * the gate's range (all of the sample's events for the root); they are worked out when asked for.
 */
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class PopNode extends AppNode {

    private final RangeGate gate;
    private final GraphSpec graphSpec;
    private final Workspace workspace;
    private final Sample sample;
    private Color gateColor;
    private LineWeight gateLineWeight;

    public PopNode(String name, RangeGate gate, GraphSpec graphSpec, Workspace workspace, Sample sample) {
        super(name);
        this.gate = gate;
        this.graphSpec = graphSpec;
        this.workspace = workspace;
        this.sample = sample;
    }

    public Sample getSample() {
        return sample;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public SampleNode getSampleNode() {
        return sample.getSampleNode();
    }

    public boolean isSampleNode() {
        return false;
    }

    /**
     * The parent population, or null for a population right under the sample (and for the root).
     */
    public PopNode getParentPop() {
        if (parent instanceof PopNode parentPop && !parentPop.isSampleNode()) {
            return parentPop;
        }
        return null;
    }

    /**
     * Every population below this one, each before its own children.
     */
    public List<PopNode> getAllGates() {
        List<PopNode> gates = new ArrayList<>();
        for (AppNode child : children) {
            PopNode childPop = (PopNode) child;
            gates.add(childPop);
            gates.addAll(childPop.getAllGates());
        }
        return gates;
    }

    /**
     * The population names from below the root down to this one, joined with "/"; "" for the
     * root.
     */
    public String getAnalysisPathString() {
        PopNode parentPop = getParentPop();
        if (isSampleNode()) {
            return "";
        }
        return parentPop == null ? getName() : parentPop.getAnalysisPathString() + "/" + getName();
    }

    /**
     * Adds a "Gate" element naming this population's analysis path to the element; the options
     * are not used by the stand-in.
     */
    public void writeGateQuery(SElement element, SElement options) {
        SElement gateElement = new SElement("Gate");
        gateElement.setString("path", getAnalysisPathString());
        element.addContent(gateElement);
    }

    /**
     * Opening a population shows its graph in the host; the stand-in has nothing to show.
     */
    public void open(Workspace workspace) {
    }

    /**
     * Adds the population as a child of this one.
     */
    public void addAnalysisNode(PopNode child) {
        child.setParent(this);
        System.out.println("[host] Population added: " + child.getName() + " under " + getName()
                + " in " + sample.getName() + " (" + child.getCount() + " events)");
    }

    public void setParent(PopNode newParent) {
        if (parent == newParent) {
            return;
        }
        if (parent != null) {
            parent.children.remove(this);
        }
        parent = newParent;
        newParent.children.add(this);
    }

    /**
     * Events are worked out whenever they are asked for, so there is nothing to mark.
     */
    public void setDirty() {
    }

    /**
     * Events are worked out whenever they are asked for, so there is nothing to update.
     */
    public void updateIfDirty() {
    }

    public void setGateColor(Color color, boolean useColor, LineWeight lineWeight) {
        if (useColor) {
            gateColor = color;
        }
        gateLineWeight = lineWeight;
    }

    public Color getGateColor() {
        return gateColor;
    }

    /**
     * The indexes of this population's events in its sample, in sample order. A gate on a
     * parameter the sample does not have keeps no event.
     */
    public List<Integer> getEvents() {
        List<Integer> events = new ArrayList<>();
        if (parent instanceof PopNode parentPop) {
            events.addAll(parentPop.getEvents());
        } else {
            for (int event = 0; event < sample.getEventCount(); event++) {
                events.add(event);
            }
        }
        if (gate == null) {
            return events;
        }
        GParameter parameter = null;
        for (GParameter sampleParameter : sample.getAllParameters()) {
            if (sampleParameter.getName().equals(gate.getParameter())) {
                parameter = sampleParameter;
            }
        }
        List<Integer> gated = new ArrayList<>();
        for (int event : events) {
            if (parameter != null && gate.getRange().contains(parameter.getValue(event))) {
                gated.add(event);
            }
        }
        return gated;
    }

    /**
     * The cell IDs of this population's events.
     */
    public List<String> getCellIds() {
        List<String> cellIds = new ArrayList<>();
        for (int event : getEvents()) {
            cellIds.add(sample.getCellId(event));
        }
        return cellIds;
    }

    @Override
    public int getCount() {
        return getEvents().size();
    }
}
