package renlelio;

/**
 * One imported metadata file in the samples list: its name, how many of its rows are owned by a
 * mapped population, and its total row count.
 */
public class VDJ_Sample {

    private final String csvFile;
    private int rowCount;
    private final int totalRows;

    public VDJ_Sample(String csvFile, int ownedRows, int totalRows) {
        this.csvFile = csvFile;
        this.rowCount = ownedRows;
        // totalRows is fixed at construction, while rowCount changes through setRowCountInt.
        this.totalRows = totalRows;
    }

    public String csvFile() {
        return csvFile;
    }

    /**
     * Rows owned by a mapped population.
     */
    public int rowCount() {
        return rowCount;
    }

    public void setRowCountInt(int rowCount) {
        this.rowCount = rowCount;
    }

    public int totalRows() {
        return totalRows;
    }

}
