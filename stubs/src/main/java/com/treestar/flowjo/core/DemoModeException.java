/*
 * Stand-in for the host program's demo mode refusal (not the real host): thrown by what the
 * host does not do while it runs in demo mode.
 */
package com.treestar.flowjo.core;

public class DemoModeException extends Exception {

    public DemoModeException(String message) {
        super(message);
    }
}
