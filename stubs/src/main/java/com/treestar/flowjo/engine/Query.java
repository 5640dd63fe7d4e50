/*
 * Stand-in for the host program's engine query (not the real host): runs an export request made
 * by ExternalPopulationAlgorithmUtility. It finds the open sample whose data file the request
 * names and the population named by the request's "Gate" path (the root when there is none), and
 * writes that population's events to the request's out file as CSV: a header row, "CellId" first,
 * then the requested parameters.
 */
package com.treestar.flowjo.engine;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {

    private final SElement request;
    private final SimpleQueryCallback callback;
    private SElement response;

    public Query(SElement request, SimpleQueryCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    /**
     * The stand-in keeps no cache, so every query runs afresh.
     */
    public void setNoCaching() {
    }

    /**
     * Writes the export; the response element tells whether it succeeded. Nothing is written when
     * the sample or the population is not found.
     */
    public void executeQuery() {
        response = new SElement("QueryResponse");
        File sampleFile = new File(request.getString("sampleFile", "")).getAbsoluteFile();
        File outFile = new File(request.getString("outFile", ""));
        Sample sample = findSample(sampleFile);
        if (sample == null) {
            fail("No open sample for " + sampleFile);
            return;
        }
        SElement gate = request.findAnyChildWithName("Gate");
        String path = gate == null ? "" : gate.getString("path", "");
        PopNode pop = sample.getSampleNode().findPopulation(path);
        if (pop == null) {
            fail("No population " + path + " in " + sample.getName());
            return;
        }
        List<GParameter> parameters = exportedParameters(sample);
        List<Integer> events = pop.getEvents();
        int eventCount = Math.min(events.size(), Integer.parseInt(request.getString("eventCount", "" + events.size())));
        try (PrintWriter writer = new PrintWriter(outFile)) {
            StringBuilder line = new StringBuilder("CellId");
            for (GParameter parameter : parameters) {
                line.append(',').append(parameter.getName());
            }
            writer.print(line.append('\n'));
            for (int i = 0; i < eventCount; i++) {
                int event = events.get(i);
                line = new StringBuilder(sample.getCellId(event));
                for (GParameter parameter : parameters) {
                    line.append(',').append(parameter.getValue(event));
                }
                writer.print(line.append('\n'));
            }
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        response.setString("status", "done");
        response.setString("population", pop.getName());
        response.setString("events", Integer.toString(eventCount));
        response.setString("file", outFile.getAbsolutePath());
    }

    public SElement getResponseElement() {
        return response;
    }

    private void fail(String message) {
        response.setString("status", "failed");
        response.setString("message", message);
    }

    private static Sample findSample(File sampleFile) {
        for (Workspace workspace : Workspace.getOpenWorkspaces()) {
            for (Sample sample : workspace.getSampleMgr().getSamples()) {
                if (sample.getFileRef().getLocalFile().equals(sampleFile)) {
                    return sample;
                }
            }
        }
        return null;
    }

    /**
     * The sample's parameters whose names start with the request's prefix and, when the request
     * lists parameters, are among them.
     */
    private List<GParameter> exportedParameters(Sample sample) {
        String prefix = request.getString("parameterPrefix", "");
        String listed = request.getString("parameters", null);
        List<String> names = listed == null ? null : Arrays.asList(listed.split("\t"));
        List<GParameter> parameters = new ArrayList<>();
        for (GParameter parameter : sample.getAllParameters()) {
            if (parameter.getName().startsWith(prefix) && (names == null || names.contains(parameter.getName()))) {
                parameters.add(parameter);
            }
        }
        return parameters;
    }
}
