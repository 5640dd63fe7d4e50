/*
 * Stand-in for the host program's export file types (not the real host): the plug-in asks for
 * no exported file.
 */
package com.treestar.lib.core;

public enum ExportFileTypes {
    NONE
}
