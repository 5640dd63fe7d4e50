/*
 * Stand-in for the host program's plug-in engine utility (not the real host): composes the
 * request that exports a population's events from a sample to a CSV file.
 */
package com.treestar.flowjo.engine.utility;

import com.treestar.flowjo.application.engine.EngineRequestElement;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

public class ExternalPopulationAlgorithmUtility {

    /**
     * Fills the request with the sample file, the out file, the number of events to export and
     * which parameters to export (those starting with parameterPrefix, "" for all, and among
     * parameters unless it is null), and adds an empty "Population" element that takes the
     * population's "Gate"; without a gate the sample's root population is exported.
     */
    public SElement composeParameterExportQuery(File sampleFile, File outFile, EngineRequestElement request, int eventCount,
            String parameterPrefix, List<String> parameters) {
        request.setString("sampleFile", sampleFile.getAbsolutePath());
        request.setString("outFile", outFile.getAbsolutePath());
        request.setString("eventCount", Integer.toString(eventCount));
        request.setString("parameterPrefix", parameterPrefix);
        if (parameters != null) {
            request.setString("parameters", String.join("\t", parameters));
        }
        request.addContent(new SElement("Population"));
        return request;
    }
}
