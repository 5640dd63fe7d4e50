/*
 * Stand-in for the host program's sample node (not the real host): the root population of a
 * sample, named after it and holding every event.
 */
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.core.Sample;

public class SampleNode extends PopNode {

    public SampleNode(Sample sample) {
        super(sample.getName(), null, null, sample.getWorkspace(), sample);
    }

    @Override
    public boolean isSampleNode() {
        return true;
    }

    /**
     * The percentage of the sample's events in the root: all of them.
     */
    public double getFrequency() {
        return 100.0;
    }

    /**
     * This node for an empty path, else the population below it with that analysis path, or
     * null.
     */
    public PopNode findPopulation(String analysisPath) {
        if (analysisPath.isEmpty()) {
            return this;
        }
        for (PopNode pop : getAllGates()) {
            if (pop.getAnalysisPathString().equals(analysisPath)) {
                return pop;
            }
        }
        return null;
    }
}
