package renlelio;

import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

import java.io.Serializable;
import java.util.Objects;

/**
 * One contig row of a metadata file (10X contig annotations or IMGT V-QUEST), together with the
 * population that owns its barcode. Saved runs serialize these cells, so every stored field is a
 * plain java.lang value.
 */
public class VDJ_Cell implements Serializable {

    /**
     * Changing this number makes runs saved earlier fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored in place of every missing or blank text value that passes through orNotAssigned.
     */
    private static final String NOT_ASSIGNED = "Not_Assigned";

    private final String barcodeID;
    private final boolean isCell;
    private final String contigID;
    private final boolean highConfidence;
    private final int length;
    private final String chainID;
    private final String variableGene;
    private final String diversityGene;
    private final String joiningGene;
    private final String constantGene;
    private final boolean fullLength;
    private final boolean productive;
    private final String sequenceCDR3NT;
    private final String sequenceCDR3;
    private final int reads;
    private final int umis;
    private final String rawClonotypeID;
    private final String rawConsensusID;
    /** The VDJ_Gated column of a 10X file, -1 when the file has none. */
    private final int vdjGated;
    private final String metadataCSV;
    private final String metadataCSVShort;
    /**
     * Zero unless given by the IMGT constructor or set later.
     */
    private int csvTotalRows = 0;

    /** The CDR3 of the partner chain of the same clonotype. */
    private String resoluteSequence = NOT_ASSIGNED;

    /**
     * A new cell is unowned, and its owning sample, parent and population stay Not_Assigned until
     * set.
     */
    private boolean owned = false;
    private String owningSample = NOT_ASSIGNED;
    private String owningParent = NOT_ASSIGNED;
    private String owningPopulation = NOT_ASSIGNED;

    /**
     * A 10X contig row without a VDJ_Gated column.
     */
    public VDJ_Cell(String barcode, boolean isCell, String contigID, boolean highConfidence, int length,
            String chain, String vGene, String dGene, String jGene, String cGene, boolean fullLength,
            boolean productive, String cdr3_nt, String cdr3, int reads, int umis, String rawClonotypeID,
            String rawConsensusID, String metadataCSV, String metadataCSVShort) {
        // vdjGated -1 marks that the file has no such column.
        this(barcode, isCell, contigID, highConfidence, length, chain, vGene, dGene, jGene, cGene, fullLength,
                productive, cdr3_nt, cdr3, reads, umis, rawClonotypeID, rawConsensusID, -1, metadataCSV,
                metadataCSVShort, 0);
    }

    /**
     * A 10X contig row with its VDJ_Gated value.
     */
    public VDJ_Cell(String barcode, boolean isCell, String contigID, boolean highConfidence, int length,
            String chain, String vGene, String dGene, String jGene, String cGene, boolean fullLength,
            boolean productive, String cdr3_nt, String cdr3, int reads, int umis, String rawClonotypeID,
            String rawConsensusID, int vdjGated, String metadataCSV, String metadataCSVShort) {
        this(barcode, isCell, contigID, highConfidence, length, chain, vGene, dGene, jGene, cGene, fullLength,
                productive, cdr3_nt, cdr3, reads, umis, rawClonotypeID, rawConsensusID, vdjGated, metadataCSV,
                metadataCSVShort, 0);
    }

    /**
     * A 10X contig row that already belongs to a population.
     */
    public VDJ_Cell(String barcode, boolean isCell, String contigID, boolean highConfidence, int length,
            String chain, String vGene, String dGene, String jGene, String cGene, boolean fullLength,
            boolean productive, String cdr3_nt, String cdr3, int reads, int umis, String rawClonotypeID,
            String rawConsensusID, String metadataCSV, String metadataCSVShort, boolean owned,
            String owningPopulation) {
        // Only the owning population is set here; the owning sample and parent stay Not_Assigned.
        // A null or blank population becomes Not_Assigned.
        this(barcode, isCell, contigID, highConfidence, length, chain, vGene, dGene, jGene, cGene, fullLength,
                productive, cdr3_nt, cdr3, reads, umis, rawClonotypeID, rawConsensusID, -1, metadataCSV,
                metadataCSVShort, 0);
        this.owned = owned;
        this.owningPopulation = orNotAssigned(owningPopulation);
    }

    /**
     * An IMGT V-QUEST row: the sequence ID is the barcode and the AA junction the CDR3. The file
     * has no constant gene, contig, read or clonotype columns, and its rows carry no 10X cell or
     * confidence calls, so both of those count as passed.
     */
    public VDJ_Cell(String barcode, int length, String chain, String vGene, String dGene, String jGene,
            boolean fullLength, boolean productive, String junction, String metadataCSV, String metadataCSVShort,
            int csvTotalRows) {
        // The contig ID is always Not_Assigned here, so two IMGT rows with the same sequence ID in
        // one file are equal under equals.
        this(barcode, true, NOT_ASSIGNED, true, length, chain, vGene, dGene, jGene, NOT_ASSIGNED, fullLength,
                productive, NOT_ASSIGNED, junction, 0, 0, NOT_ASSIGNED, NOT_ASSIGNED, -1, metadataCSV,
                metadataCSVShort, csvTotalRows);
    }

    private VDJ_Cell(String barcode, boolean isCell, String contigID, boolean highConfidence, int length,
            String chain, String vGene, String dGene, String jGene, String cGene, boolean fullLength,
            boolean productive, String cdr3_nt, String cdr3, int reads, int umis, String rawClonotypeID,
            String rawConsensusID, int vdjGated, String metadataCSV, String metadataCSVShort, int csvTotalRows) {
        // The barcode and both file names are kept as given, without Not_Assigned substitution.
        // equals and hashCode cope with null.
        this.barcodeID = barcode;
        this.isCell = isCell;
        this.contigID = orNotAssigned(contigID);
        this.highConfidence = highConfidence;
        this.length = length;
        this.chainID = orNotAssigned(chain);
        this.variableGene = orNotAssigned(vGene);
        this.diversityGene = orNotAssigned(dGene);
        this.joiningGene = orNotAssigned(jGene);
        this.constantGene = orNotAssigned(cGene);
        this.fullLength = fullLength;
        this.productive = productive;
        this.sequenceCDR3NT = orNotAssigned(cdr3_nt);
        this.sequenceCDR3 = orNotAssigned(cdr3);
        this.reads = reads;
        this.umis = umis;
        this.rawClonotypeID = orNotAssigned(rawClonotypeID);
        this.rawConsensusID = orNotAssigned(rawConsensusID);
        this.vdjGated = vdjGated;
        this.metadataCSV = metadataCSV;
        this.metadataCSVShort = metadataCSVShort;
        this.csvTotalRows = csvTotalRows;
    }

    /**
     * A missing or blank value is stored as Not_Assigned.
     */
    private static String orNotAssigned(String value) {
        // A value of only whitespace counts as blank; any other value is kept untrimmed.
        if (value == null || value.trim().isEmpty()) {
            return NOT_ASSIGNED;
        }
        return value;
    }

    public String barcodeID() {
        return barcodeID;
    }

    public String getBarcodeID() {
        return barcodeID;
    }

    public boolean isCell() {
        return isCell;
    }

    public boolean isHighConfidence() {
        return highConfidence;
    }

    public boolean isFullLength() {
        return fullLength;
    }

    public boolean isProductive() {
        return productive;
    }

    /**
     * Value of the table's "isFullLength" column.
     */
    public String getIsFullLength() {
        return String.valueOf(fullLength);
    }

    /**
     * Value of the table's "isProductive" column.
     */
    public String getIsProductive() {
        return String.valueOf(productive);
    }

    public String chainID() {
        return chainID;
    }

    public String getChainID() {
        return chainID;
    }

    public String variableGene() {
        return variableGene;
    }

    public String getVariableGene() {
        return variableGene;
    }

    public String diversityGene() {
        return diversityGene;
    }

    public String getDiversityGene() {
        return diversityGene;
    }

    public String joiningGene() {
        return joiningGene;
    }

    public String getJoiningGene() {
        return joiningGene;
    }

    public String constantGene() {
        return constantGene;
    }

    /**
     * The CDR3 amino acids (IMGT: the AA junction).
     */
    public String sequenceCDR3() {
        return sequenceCDR3;
    }

    public String getSequenceCDR3() {
        return sequenceCDR3;
    }

    /**
     * The clonotype number of a 10X row, without its "clonotype" prefix.
     */
    public String rawClonotypeID() {
        return rawClonotypeID;
    }

    /**
     * The partner chain's CDR3, Not_Assigned until the decoder pairs this contig.
     */
    public String resoluteSequence() {
        return resoluteSequence;
    }

    public void setResoluteSequence(String resoluteSequence) {
        // Null or blank resets the pairing to Not_Assigned, which makes assigned() false again.
        this.resoluteSequence = orNotAssigned(resoluteSequence);
    }

    /**
     * Whether the partner chain's CDR3 is set.
     */
    public boolean assigned() {
        // This works because the field starts as Not_Assigned and the setter maps any missing
        // partner to it.
        return !VDJ_Utilities.isVDJ_NOT_ASSIGNED(resoluteSequence);
    }

    /**
     * The paired key "heavy CDR3 # light CDR3", where TRA and IGH are the heavy side;
     * Not_Assigned while the contig is unpaired or of neither side.
     */
    public String identifierCDR3() {
        if (!assigned()) {
            return NOT_ASSIGNED;
        }
        // For a light contig with CDR3 X and partner Y, the key puts Y first, so both contigs of a
        // pair yield the same key.
        if (VDJ_Utilities.isHeavyChain(chainID)) {
            return JFX_Utilities.doubleColon(sequenceCDR3, resoluteSequence);
        }
        if (VDJ_Utilities.isLightChain(chainID)) {
            return JFX_Utilities.doubleColon(resoluteSequence, sequenceCDR3);
        }
        // A chain that is neither heavy nor light, such as Not_Assigned, gets no paired key even
        // when the partner is set.
        return NOT_ASSIGNED;
    }

    /**
     * Full path of the metadata file.
     */
    public String metadataCSV() {
        return metadataCSV;
    }

    /**
     * File name of the metadata file.
     */
    public String metadataCSVShort() {
        return metadataCSVShort;
    }

    /**
     * Row count of the metadata file, header included.
     */
    public int csvTotalRows() {
        return csvTotalRows;
    }

    public void setCSVTotalRows(int csvTotalRows) {
        this.csvTotalRows = csvTotalRows;
    }

    public boolean owned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String owningSample() {
        return owningSample;
    }

    public String getOwningSample() {
        return owningSample;
    }

    public void setOwningSample(String owningSample) {
        // Stored as given, unlike the constructor's owning population, which maps blank to
        // Not_Assigned.
        this.owningSample = owningSample;
    }

    public String owningParent() {
        return owningParent;
    }

    public String getOwningParent() {
        return owningParent;
    }

    public void setOwningParent(String owningParent) {
        // Stored as given, without Not_Assigned substitution.
        this.owningParent = owningParent;
    }

    public String owningPopulation() {
        return owningPopulation;
    }

    public String getOwningPopulation() {
        return owningPopulation;
    }

    public void setOwningPopulation(String owningPopulation) {
        // Stored as given, without Not_Assigned substitution.
        this.owningPopulation = owningPopulation;
    }

    /**
     * A row is identified by its barcode, contig and metadata file, so re-importing a file replaces
     * its rows while the same barcode from another file stays.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VDJ_Cell)) {
            return false;
        }
        VDJ_Cell other = (VDJ_Cell) obj;
        // Ownership, pairing and counts take no part in equality, so changing them keeps a cell's
        // place in a hash set.
        return Objects.equals(barcodeID, other.barcodeID) && Objects.equals(contigID, other.contigID)
                && Objects.equals(metadataCSV, other.metadataCSV);
    }

    @Override
    public int hashCode() {
        // Must use the same three fields as equals.
        return Objects.hash(barcodeID, contigID, metadataCSV);
    }

}
