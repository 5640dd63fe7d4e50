/*
 * Stand-in for a customised sunburst chart library's text orientation (not the real library).
 */
package eu.hansolo.fx.sunburstchart;

public enum TextOrientation { TANGENT }
