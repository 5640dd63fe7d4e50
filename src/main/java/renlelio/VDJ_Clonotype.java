/*
 * Holds one paired clonotype as mutable state: two CDR3 sequences in JavaFX string properties, ten
 * chain and gene fields, a barcode map and three row counters. Every field starts as Not_Assigned
 * or zero and changes only through its setter or add method, with no checks between fields.
 * Barcodes go in through addCellID and come out merged by getCellIDs.
 * ComparatorVDJClonotypeTotalRows sorts clonotypes by the totalRowsAll counter, largest first.
 */
package renlelio;

import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A paired-chain clonotype: the CDR3 of chain A (TRA, IGH) and chain B (TRB, IGK, IGL), the genes
 * of each chain, the barcodes that carry it per population and the number of contig rows counted
 * for each chain.
 */
public class VDJ_Clonotype {

    /**
     * Default for every unset text field; assigned() and containsAttribute test for it through
     * VDJ_Utilities.isVDJ_NOT_ASSIGNED.
     */
    private static final String NOT_ASSIGNED = "Not_Assigned";

    private final StringProperty sequenceA = new SimpleStringProperty(NOT_ASSIGNED);
    private final StringProperty sequenceB = new SimpleStringProperty(NOT_ASSIGNED);

    private String heavyChain = NOT_ASSIGNED;
    private String variableA = NOT_ASSIGNED;
    private String diversityA = NOT_ASSIGNED;
    private String joiningA = NOT_ASSIGNED;
    private String constantA = NOT_ASSIGNED;

    private String lightChain = NOT_ASSIGNED;
    private String variableB = NOT_ASSIGNED;
    private String diversityB = NOT_ASSIGNED;
    private String joiningB = NOT_ASSIGNED;
    private String constantB = NOT_ASSIGNED;

    /** Barcodes per "sample # population" key. */
    private final HashMap<String, List<String>> cellIDMap = new HashMap<>();

    /**
     * The three counters are raised by separate calls, so totalRowsAll equals totalRowsA plus
     * totalRowsB only if callers keep it so.
     */
    private int totalRowsA = 0;
    private int totalRowsB = 0;
    private int totalRowsAll = 0;

    public VDJ_Clonotype() {
    }

    /**
     * Values are stored as given; unlike VDJ_Cell, nothing is replaced with Not_Assigned here.
     */
    public void setSequences(String sequenceA, String sequenceB) {
        this.sequenceA.set(sequenceA);
        this.sequenceB.set(sequenceB);
    }

    public String getSequenceA() {
        return sequenceA.get();
    }

    public String getSequenceB() {
        return sequenceB.get();
    }

    /**
     * Returns the live property, so anything bound to it follows later setSequences calls.
     */
    public StringProperty getIdentifierA() {
        return sequenceA;
    }

    public StringProperty getIdentifierB() {
        return sequenceB;
    }

    /**
     * Whether both CDR3 sequences are set.
     */
    public boolean assigned() {
        return !VDJ_Utilities.isVDJ_NOT_ASSIGNED(getSequenceA()) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(getSequenceB());
    }

    public String heavyChain() {
        return heavyChain;
    }

    public void setHeavyChain(String heavyChain) {
        this.heavyChain = heavyChain;
    }

    public String lightChain() {
        return lightChain;
    }

    public void setLightChain(String lightChain) {
        this.lightChain = lightChain;
    }

    public String variableA() {
        return variableA;
    }

    public void setVariableA(String variableA) {
        this.variableA = variableA;
    }

    public String diversityA() {
        return diversityA;
    }

    public void setDiversityA(String diversityA) {
        this.diversityA = diversityA;
    }

    public String joiningA() {
        return joiningA;
    }

    public void setJoiningA(String joiningA) {
        this.joiningA = joiningA;
    }

    public String constantA() {
        return constantA;
    }

    public void setConstantA(String constantA) {
        this.constantA = constantA;
    }

    public String variableB() {
        return variableB;
    }

    public void setVariableB(String variableB) {
        this.variableB = variableB;
    }

    public String diversityB() {
        return diversityB;
    }

    public void setDiversityB(String diversityB) {
        this.diversityB = diversityB;
    }

    public String joiningB() {
        return joiningB;
    }

    public void setJoiningB(String joiningB) {
        this.joiningB = joiningB;
    }

    public String constantB() {
        return constantB;
    }

    public void setConstantB(String constantB) {
        this.constantB = constantB;
    }

    /**
     * Files the barcode under "sample # population", once per key. The parent is not part of the
     * key.
     */
    public void addCellID(String cellID, String sample, String parent, String population) {
        // The parent is dropped, so the same population name under two parents of one sample
        // shares one barcode list.
        String key = JFX_Utilities.doubleColon(sample, population);
        List<String> cellIDs = cellIDMap.computeIfAbsent(key, k -> new ArrayList<>());
        // A barcode is skipped only if it is already under this key; the same barcode can still be
        // filed under other keys.
        if (!cellIDs.contains(cellID)) {
            cellIDs.add(cellID);
        }
    }

    /**
     * Returns the live map, so changes made by callers alter this clonotype.
     */
    public HashMap<String, List<String>> getCellIDMap() {
        return cellIDMap;
    }

    /**
     * Every barcode of the clonotype, each once.
     */
    public List<String> getCellIDs() {
        // The set drops barcodes repeated across keys and keeps first-seen order. For example,
        // lists [b1, b2] and [b2, b3] give [b1, b2, b3]. Key order comes from the HashMap, so the
        // result's order is not fixed.
        Set<String> cellIDs = new LinkedHashSet<>();
        cellIDMap.values().forEach(cellIDs::addAll);
        return new ArrayList<>(cellIDs);
    }

    public int getCellIDsCount() {
        // Rebuilds the merged list on each call, so the cost grows with the number of barcodes.
        return getCellIDs().size();
    }

    public void addTotalRowA() {
        totalRowsA++;
    }

    public void addTotalRowB() {
        totalRowsB++;
    }

    public void addTotalRow() {
        totalRowsAll++;
    }

    public int totalRowsA() {
        return totalRowsA;
    }

    public int totalRowsB() {
        return totalRowsB;
    }

    public int totalRowsAll() {
        return totalRowsAll;
    }

    /**
     * Whether a chain name, a CDR3 or a gene contains the text, ignoring case; unset values never
     * match.
     */
    public boolean containsAttribute(String text) {
        // The text is lowercased once. Empty text matches any clonotype with at least one set
        // value, because contains("") is true.
        String lowerText = text.toLowerCase();
        return Stream.of(heavyChain, lightChain, getSequenceA(), getSequenceB(),
                variableA, diversityA, joiningA, constantA, variableB, diversityB, joiningB, constantB)
                .anyMatch(value -> value != null && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(value)
                        && value.toLowerCase().contains(lowerText));
    }

}
