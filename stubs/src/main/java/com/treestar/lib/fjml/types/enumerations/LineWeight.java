/*
 * Stand-in for the host program's gate line weights (not the real host): the one weight the
 * plug-in draws its gates with.
 */
package com.treestar.lib.fjml.types.enumerations;

public enum LineWeight {
    HAIRLINE
}
