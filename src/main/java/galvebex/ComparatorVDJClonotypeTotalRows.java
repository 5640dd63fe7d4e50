package galvebex;

import java.util.Comparator;

import renlelio.VDJ_Clonotype;

/**
 * Orders clonotypes by their counted rows, largest first.
 */
public class ComparatorVDJClonotypeTotalRows implements Comparator<VDJ_Clonotype> {

    @Override
    public int compare(VDJ_Clonotype first, VDJ_Clonotype second) {
        // Arguments are swapped so the larger count sorts first; Integer.compare avoids the
        // overflow that subtracting could give.
        return Integer.compare(second.totalRowsAll(), first.totalRowsAll());
    }

}
