/*
 * Stand-in for the host program's query callback (not the real host): the stand-in's queries run
 * to the end inside executeQuery, so the callback is told nothing.
 */
package com.treestar.flowjo.engine;

public class SimpleQueryCallback {
}
