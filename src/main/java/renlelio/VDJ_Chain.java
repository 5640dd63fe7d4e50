package renlelio;

import galvebex.VDJ_Utilities;

/**
 * The two CDR3 sequences of one 10X clonotype of a metadata file, collected while the file is
 * decoded: sequence A from the heavy side (TRA, IGH), sequence B from the light side (TRB, IGK,
 * IGL).
 */
public class VDJ_Chain {

    private final String metadataCSVShort;
    private final String clonotypeID;
    private String sequenceA = "Not_Assigned";
    private String sequenceB = "Not_Assigned";

    public VDJ_Chain(String metadataCSVShort, String clonotypeID) {
        this.metadataCSVShort = metadataCSVShort;
        this.clonotypeID = clonotypeID;
    }

    public String getClonotypeID() {
        return clonotypeID;
    }

    public String getSequenceA() {
        return sequenceA;
    }

    public String getSequenceB() {
        return sequenceB;
    }

    /**
     * Only the first real sequence is kept.
     */
    public void setSequenceA(String sequence) {
        // Later contigs of the clonotype cannot overwrite the first real sequence, but a
        // Not_Assigned, None or blank value can still be replaced.
        if (!assignedA() && sequence != null) {
            sequenceA = sequence;
        }
    }

    /**
     * Only the first real sequence is kept.
     */
    public void setSequenceB(String sequence) {
        if (!assignedB() && sequence != null) {
            sequenceB = sequence;
        }
    }

    /**
     * True once a sequence other than Not_Assigned, the 10X "None" or blank is set.
     */
    public boolean assignedA() {
        return isSequence(sequenceA);
    }

    public boolean assignedB() {
        return isSequence(sequenceB);
    }

    public boolean assigned() {
        // The pair counts as assigned only when both sides are real.
        return assignedA() && assignedB();
    }

    private static boolean isSequence(String sequence) {
        // The sequence is never null here, since the fields start as Not_Assigned and the setters
        // refuse null.
        return !sequence.trim().isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(sequence)
                && !VDJ_Utilities.isVDJ_10X_NONE(sequence);
    }

}
