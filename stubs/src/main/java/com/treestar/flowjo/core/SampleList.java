/*
 * Stand-in for the host program's sample list (not the real host): the samples of a workspace.
 */
package com.treestar.flowjo.core;

import java.util.ArrayList;

public class SampleList extends ArrayList<Sample> {
}
