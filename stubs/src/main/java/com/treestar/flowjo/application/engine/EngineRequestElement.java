/*
 * Stand-in for the host program's engine request element (not the real host): the root element
 * of a request to the calculation engine.
 */
package com.treestar.flowjo.application.engine;

import com.treestar.lib.xml.SElement;

public class EngineRequestElement extends SElement {

    public EngineRequestElement(String name) {
        super(name);
    }
}
