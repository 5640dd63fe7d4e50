/*
 * Stand-in for the host program's plug-in results (not the real host): what a plug-in hands back
 * from invokeAlgorithm, here only its Gating-ML text.
 */
package com.treestar.lib.core;

public class ExternalAlgorithmResults {

    private String gatingML;

    public void setGatingML(String gatingML) {
        this.gatingML = gatingML;
    }
}
