/*
 * Fills plates from generated or SmallPlate cells and checks the file round trip, the even split
 * of wells into sections and the redraw of indices past the list. It also checks the early return
 * on an empty list, the two dropout bounds and the assay counts on a hand-made plate.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlateTest {
    /**
     * Every position of a cell: both CDR3s and both CDR1s.
     */
    static final int[] allPositions = { 0, 1, 2, 3 };

    @TempDir
    Path dir;

    @Test
    void filledPlateIsWrittenAndReadBackWellByWell() {
        List<Integer[]> cells = Simulator.generateCellSample(50, 5).getCells();
        // Six wells in two sections: wells 0 to 2 get 3 cells each and wells 3 to 5 get none.
        // Dropout 0.5 puts DROPPED values into the file.
        Plate plate = new Plate(6, 0.5, new Integer[] { 3, 0 });
        plate.fillWells("cells.csv", cells, 10.0);
        new PlateFileWriter(dir.resolve("plate").toString(), plate).writePlateFile();

        PlateFileReader reader = new PlateFileReader(dir.resolve("plate.csv").toString());
        // Dropped peptides are written and read back as DROPPED, so the arrays still compare
        // equal.
        Plate readBack = new Plate(reader.getFilename(), reader.getWells());
        assertEquals(6, readBack.getSize());
        for (int n = 0; n < 6; n++) {
            List<Integer[]> well = plate.getWells().get(n);
            assertEquals(well.size(), readBack.getWells().get(n).size());
            for (int c = 0; c < well.size(); c++) {
                assertArrayEquals(well.get(c), readBack.getWells().get(n).get(c));
            }
        }
        // The empty well is written as an empty row and read back as a well with no cells.
        assertEquals(0, readBack.getWells().get(5).size());
    }

    @Test
    void sectionsSplitTheWellsInOrderAsEvenlyAsPossible() {
        Plate plate = new Plate(10, 0.0, new Integer[] { 1, 2, 3 });
        plate.fillWellsExponential("cells.csv", SmallPlate.cells(), 0.5);
        // Section bounds are section * 10 / 3, which gives wells 0-2, 3-5 and 6-9 with 1, 2 and 3
        // cells each.
        int[] expected = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 3 };
        for (int n = 0; n < 10; n++) {
            assertEquals(expected[n], plate.getWells().get(n).size());
        }
    }

    @Test
    void drawsPastTheEndOfTheCellListAreDrawnAgain() {
        List<Integer[]> cells = SmallPlate.cells();
        Plate plate = new Plate(4, 0.0, new Integer[] { 20 });
        // With lambda 0.001 most draws land far past the 4 cells, so the redraw loop runs many
        // times. Every drawn cell must still be one from the list.
        plate.fillWellsExponential("cells.csv", cells, 0.001);
        for (List<Integer[]> well : plate.getWells()) {
            for (Integer[] cell : well) {
                assertTrue(cells.stream().anyMatch(c -> c[0].equals(cell[0])));
            }
        }
    }

    @Test
    void emptyCellListLeavesTheWellsEmpty() {
        Plate plate = new Plate(4, 0.0, new Integer[] { 5 });
        // Without the early return, no index could fall below size 0 and the redraw loop would
        // never end. The timeout catches that case.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> plate.fillWells("none.csv", new ArrayList<Integer[]>(), 0.0));
        assertTrue(plate.assayWellsPeptideP(allPositions).isEmpty());
    }

    @Test
    void dropoutRateBoundsKeepAllOrLoseAllPeptides() {
        List<Integer[]> cells = SmallPlate.cells();
        // At rate 0, nextDouble() < 0 never holds, so each cell equals an original.
        Plate keepAll = new Plate(8, 0.0, new Integer[] { 5 });
        keepAll.fillWells("cells.csv", cells, 2.0);
        for (List<Integer[]> well : keepAll.getWells()) {
            for (Integer[] cell : well) {
                assertTrue(cells.stream().anyMatch(c -> Arrays.equals(c, cell)));
            }
        }
        // At rate 1 every peptide becomes DROPPED, yet all 8 * 5 = 40 cells are still added, and
        // the assay skips every one of them.
        Plate loseAll = new Plate(8, 1.0, new Integer[] { 5 });
        loseAll.fillWells("cells.csv", cells, 2.0);
        assertEquals(40, loseAll.getWells().stream().mapToInt(List::size).sum());
        assertTrue(loseAll.assayWellsPeptideP(allPositions).isEmpty());
    }

    @Test
    void assayCountsWellsOnceAndOccurrencesWithinAWell() {
        List<List<Integer[]>> wells = new ArrayList<List<Integer[]>>();
        wells.add(List.of(new Integer[] { 5, 6, 9, 9 }, new Integer[] { 5, Plate.DROPPED, 9, 7 }));
        wells.add(List.<Integer[]>of(new Integer[] { 5, 8, Plate.DROPPED, 7 }));
        wells.add(new ArrayList<Integer[]>());
        Plate plate = new Plate("hand.csv", wells);

        // Well 0 holds 5 twice plus 6, and well 1 holds 5 and 8. Since a peptide counts once per
        // well, 5 gives 2.
        assertEquals(Map.of(5, 2, 6, 1, 8, 1), plate.assayWellsPeptideP(new int[] { 0, 1 }));
        // Well 1's CDR1 alpha is DROPPED and skipped, so 9 is counted in well 0 only.
        assertEquals(Map.of(9, 1, 7, 2), plate.assayWellsPeptideP(new int[] { 2, 3 }));
        // Within well 0, 9 occurs three times and 7 once.
        assertEquals(Map.of(9, 3, 7, 1), plate.assayWellsPeptideP(0, new int[] { 2, 3 }));
        assertEquals(Map.of(5, 2), plate.assayWellsPeptideP(0, new int[] { 0 }));
    }

    @Test
    void unreadablePlateFileGivesNoWells() {
        // The reader catches the IOException and leaves no wells.
        assertTrue(new PlateFileReader(dir.resolve("missing.csv").toString()).getWells().isEmpty());
    }
}
