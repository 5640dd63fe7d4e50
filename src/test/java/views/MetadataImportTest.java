/*
 * Checks how metadata files become cell rows: importFile from the base class runs the controller's
 * file-type detection and rebuilds the populations list, and cells() reads the controller's cell
 * list. It covers the contigs file and the Vquest summary, which rows pass, how chains pair, what
 * a repeated import or a second file of the same name does, a file missing a required column, and
 * how Vquest gene names come out.
 */
package views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import renlelio.VDJ_Cell;
import renlelio.VDJ_Sample;

class MetadataImportTest extends PluginTestBase {

    @Test
    void importsBothFormatsAndListsEachFile() throws Exception {
        // Both formats must load and be listed with 0 of 68 and 0 of 14 rows, while
        // sample_cells.csv matches neither format and returns false; the cell list then holds 61
        // contig cells plus 13 Vquest cells.
        assertTrue(importFile(CONTIGS));
        assertTrue(importFile(VQUEST));
        assertFalse(importFile(new File(DATA, "sample_cells.csv")), "another format is skipped");

        JFXListView<VDJ_Sample> samples = get(controller, "samplesListView");
        List<String> listed = fx(() -> samples.getItems().stream()
                .map(s -> s.csvFile() + " " + s.rowCount() + "/" + s.totalRows()).collect(Collectors.toList()));
        assertEquals(List.of("all_contig_annotations.csv 0/68", "Vquest_1_Summary.txt 0/14"), listed);
        assertEquals(61 + 13, cells().size());
    }

    @Test
    void tenXRowsPassOnlyTheFourFiltersAndPairTheirChains() throws Exception {
        importFile(CONTIGS);
        List<VDJ_Cell> cells = cells();
        // 61 of the file's 68 rows must become cells.
        assertEquals(61, cells.size());
        // Each of these contigs fails one filter only: high_confidence, full_length, productive, is_cell.
        assertTrue(cells.stream().noneMatch(c -> c.barcodeID().equals("AACTGATAAATGAGCC-1") && c.chainID().equals("TRB")));
        assertTrue(cells.stream().noneMatch(c -> c.sequenceCDR3().equals("CAVIITELCPF")));
        assertTrue(cells.stream().noneMatch(c -> c.sequenceCDR3().equals("CASSEGYRYGLPIF")));
        assertTrue(cells.stream().noneMatch(c -> c.barcodeID().equals("TTGACAGGTCACGCAG-1")));

        // A barcode with both chains kept gets a paired sequence, while a chain whose partner was
        // filtered, or whose clonotype is None, gets Not_Assigned.
        assertEquals("CASSLELNGEF", cell("AAACCTGAGATCCGAG-1", "TRA").resoluteSequence());
        assertEquals("CAVYKVCYEKEF", cell("AAACCTGAGATCCGAG-1", "TRB").resoluteSequence());
        assertEquals("Not_Assigned", cell("AACTGATAAATGAGCC-1", "TRA").resoluteSequence(), "its TRB was filtered");
        assertEquals("Not_Assigned", cell("GCTCTATTGACTACGA-1", "TRA").resoluteSequence(), "clonotype None");

        // Importing the same file again must replace its rows rather than add 61 more.
        importFile(CONTIGS);
        assertEquals(61, cells().size(), "a second import replaces the file's rows");

        // The second file has the same name in another folder and keeps only the header and the
        // clonotype4 rows, renamed clonotype11; its four cells add to the first file's, and the
        // first file's assignments stay as they were.
        File other = new File(Files.createTempDirectory("other").toFile(), "all_contig_annotations.csv");
        Files.write(other.toPath(), Files.readAllLines(CONTIGS.toPath()).stream()
                .filter(line -> line.startsWith("barcode") || line.contains(",clonotype4,")).map(line -> line.replace("clonotype4", "clonotype11"))
                .collect(Collectors.toList()));
        importFile(other);
        assertEquals(61 + 4, cells().size(), "the same barcodes from another file stay");
        assertEquals("Not_Assigned", cell("AACTGATAAATGAGCC-1", "TRA").resoluteSequence(), "clonotype ids are per file");
    }

    @Test
    void tenXFileWithoutARequiredColumnIsRefused() throws Exception {
        File noUmis = Files.createTempFile("all_contig", ".csv").toFile();
        // The regex keeps the first 15 comma-separated fields and drops the sixteenth with its
        // comma, which in the header is the umis column, so the import must be refused and no
        // cells added.
        List<String> lines = Files.readAllLines(CONTIGS.toPath()).stream()
                .map(line -> line.replaceFirst("^((?:[^,]*,){15})[^,]*,", "$1")).collect(Collectors.toList());
        Files.write(noUmis.toPath(), lines);
        assertFalse(lines.get(0).contains("umis"));
        assertFalse(importFile(noUmis));
        assertTrue(cells().isEmpty());
    }

    @Test
    void vquestRowsGetChainsAndCleanGeneNames() throws Exception {
        importFile(VQUEST);
        // Expected values after import: the heavy chain's gene names as written, its CDR3, and
        // productive and full-length flags; a row that lists two V genes joins them with a comma
        // and a space.
        VDJ_Cell heavy = cell("TAACATACACGTCAGC-1", "IGH");
        assertEquals("IGHV1-2*2*4", heavy.variableGene());
        assertEquals("IGHJ6*02", heavy.joiningGene());
        assertEquals("CARIPNISKACEW", heavy.sequenceCDR3());
        assertTrue(heavy.isProductive() && heavy.isFullLength());
        assertEquals("IGKV1-39*1, IGKV1D-39*1", cell("CGCATCACAAACGATT-1", "IGK").variableGene());
        assertEquals("IGL", cell("TAACATACACGTCAGC-1", "IGL").chainID());
        // The row with the IGHV3-7*01 gene must be neither productive nor full length.
        VDJ_Cell outOfFrame = cells().stream().filter(c -> c.variableGene().equals("IGHV3-7*01")).findFirst().get();
        assertFalse(outOfFrame.isProductive() || outOfFrame.isFullLength());

        File noLength = new File(Files.createTempDirectory("vquest").toFile(), "Vquest_2_Summary.txt");
        List<String> rows = Files.readAllLines(VQUEST.toPath());
        // The first tab-delimited 12 in row 1 is blanked, and the file must still import.
        rows.set(1, rows.get(1).replace("\t12\t", "\t\t"));
        Files.write(noLength.toPath(), rows);
        assertTrue(importFile(noLength), "a row without a CDR3 length");
    }

    /**
     * Throws NoSuchElementException when no cell has both this barcode and this chain.
     */
    VDJ_Cell cell(String barcode, String chain) throws Exception {
        return cells().stream().filter(c -> c.barcodeID().equals(barcode) && c.chainID().equals(chain)).findFirst().get();
    }
}
