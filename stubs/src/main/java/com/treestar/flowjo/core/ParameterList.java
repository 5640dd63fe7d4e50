/*
 * Stand-in for the host program's parameter list (not the real host): a sample's parameters.
 */
package com.treestar.flowjo.core;

import java.util.ArrayList;

public class ParameterList extends ArrayList<GParameter> {
}
