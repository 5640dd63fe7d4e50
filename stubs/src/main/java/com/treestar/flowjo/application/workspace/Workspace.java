/*
 * Stand-in for the host program's workspace (not the real host): its samples, its one group
 * "All Samples" and its layout editor. Every workspace made is registered as open, and the host
 * runs in demo mode (merging data into samples is refused) until a test switches it off.
 */
package com.treestar.flowjo.application.workspace;

import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.core.Group;
import com.treestar.flowjo.core.SampleList;

import java.util.ArrayList;
import java.util.List;

public class Workspace {

    private static final List<Workspace> openWorkspaces = new ArrayList<>();
    private static volatile boolean demoMode = true;

    private final SampleManager sampleMgr = new SampleManager();
    private final GroupManager groupMgr = new GroupManager();
    private final LEditor layoutEditor = new LEditor();

    public Workspace() {
        synchronized (openWorkspaces) {
            openWorkspaces.add(0, this);
        }
    }

    /**
     * The open workspaces, newest first.
     */
    public static List<Workspace> getOpenWorkspaces() {
        synchronized (openWorkspaces) {
            return new ArrayList<>(openWorkspaces);
        }
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    /**
     * Only tests switch demo mode off; the host starts in demo mode.
     */
    public static void setDemoMode(boolean on) {
        demoMode = on;
    }

    public SampleManager getSampleMgr() {
        return sampleMgr;
    }

    public GroupManager getGroupMgr() {
        return groupMgr;
    }

    public LEditor getLayoutEditor() {
        return layoutEditor;
    }

    /**
     * The workspace's samples; a sample adds itself when it is made.
     */
    public static class SampleManager {

        private final SampleList samples = new SampleList();

        public SampleList getSamples() {
            return samples;
        }
    }

    /**
     * The workspace's groups: only "All Samples", which is also the current group.
     */
    public static class GroupManager {

        private final Group allSamples = new Group("All Samples");

        public List<Group> getGroups() {
            List<Group> groups = new ArrayList<>();
            groups.add(allSamples);
            return groups;
        }

        public Group getCurrentGroup() {
            return allSamples;
        }
    }
}
