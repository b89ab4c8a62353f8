/*
 * Round-trips a generated sample through CellFileWriter and CellFileReader in a temp directory. It
 * also checks that a missing file yields an empty list rather than an exception.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CellFileTest {
    @TempDir
    Path dir;

    @Test
    void generatedCellsAreWrittenAndReadBackInOrder() {
        CellSample sample = Simulator.generateCellSample(100, 5);
        // The name is written without ".csv". The writer appends it, so the reader opens
        // cells.csv.
        new CellFileWriter(dir.resolve("cells").toString(), sample).writeCellsToFile();

        CellFileReader reader = new CellFileReader(dir.resolve("cells.csv").toString());
        List<Integer[]> cells = reader.getCells();
        assertEquals(100, reader.getCellCount());
        Set<Integer> cdr3s = new HashSet<Integer>();
        for (int i = 0; i < cells.size(); i++) {
            assertArrayEquals(sample.getCells().get(i), cells.get(i));
            cdr3s.add(cells.get(i)[0]);
            cdr3s.add(cells.get(i)[1]);
        }
        // 100 cells give 200 distinct CDR3s only if no alpha or beta repeats across cells.
        assertEquals(200, cdr3s.size());
    }

    @Test
    void unreadableCellFileGivesNoCells() {
        assertTrue(new CellFileReader(dir.resolve("missing.csv").toString()).getCells().isEmpty());
    }
}
