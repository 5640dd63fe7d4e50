/*
 * Stand-in for a customised sunburst chart library's choice of segment text (not the real
 * library).
 */
package eu.hansolo.fx.sunburstchart;

public enum VisibleData { NAME }
