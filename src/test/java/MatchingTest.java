/*
 * Matches CDR3s on SmallPlate both from graph data and from the plate itself. One result is
 * written as CSV and the file's layout is checked. The hypergeometric p-value is then checked on
 * small cases worked by hand.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchingTest {
    @TempDir
    Path dir;

    @Test
    void eachAlphaIsMatchedToItsOwnBetaAndWrittenOut() throws IOException {
        GraphWithMapData data = Simulator.makeGraph(SmallPlate.cells(), SmallPlate.plate(), 1, 7, false);
        // Sets the name that the first line of the results file reports.
        data.setSourceFilename("data.ser");
        MatchingResult result = Simulator.matchCDR3s(data, 8, 50, false);
        // SmallPlate gives each cell i alpha 2i+1 and beta 2i+2, so the right pairs are 1-2, 3-4,
        // 5-6 and 7-8.
        assertEquals(Map.of(1, 2, 3, 4, 5, 6, 7, 8), result.getMatchMap());

        new MatchingFileWriter(dir.resolve("results").toString(), result).writeResultsToFile();
        List<String> lines = Files.readAllLines(dir.resolve("results.csv"));
        assertEquals("# Source file: data.ser", lines.get(0));
        assertTrue(lines.contains("# Correct pairings: 4"));
        int header = lines.indexOf("Alpha,Alpha well count,Beta,Beta well count,Overlap well count,Matched correctly?,P-value");
        // The source file line comes before the comments, so the header sits one line after them.
        assertEquals(result.getComments().size() + 1, header);
        assertEquals(4, lines.size() - header - 1);
        // Alpha 3 and beta 4 share all 4 of their wells out of 8: C(4,4)C(4,0)/C(8,4) = 1/70,
        // about 0.0143.
        assertTrue(lines.contains("3,4,4,4,4.0,true,0.0143"));
    }

    @Test
    void runWithNoMatchedEdgesReportsZeroPairings() {
        // An occupancy difference limit of 0 zeroes every edge, in both forms of the matching.
        GraphWithMapData data = Simulator.makeGraph(SmallPlate.cells(), SmallPlate.plate(), 1, 7, false);
        MatchingResult fromData = Simulator.matchCDR3s(data, 0, 0, false);
        MatchingResult fromPlate = Simulator.matchCDR3s(SmallPlate.cells(), SmallPlate.plate(), 1, 7, 0, 0, false);
        for (MatchingResult result : List.of(fromData, fromPlate)) {
            assertTrue(result.getMatchMap().isEmpty());
            assertTrue(result.getComments().containsAll(List.of("Pairing attempt rate: 0", "Pairing error rate: 0")));
        }
    }

    @Test
    void pValueIsTheHypergeometricUpperTail() {
        // 2 of 4 wells each: C(2,2)C(2,0)/C(4,2) = 1/6 to share both, 1 - 1/6 to share at least one.
        assertEquals(1.0 / 6.0, Equations.pValue(4, 2, 2, 2.0), 1e-12);
        // The overlap is rounded up before the tail is taken, so whole counts are used as they
        // are.
        assertEquals(5.0 / 6.0, Equations.pValue(4, 2, 2, 1.0), 1e-12);
        // An overlap of 0 takes the whole distribution, so the tail is 1.
        assertEquals(1.0, Equations.pValue(8, 3, 4, 0.0), 1e-12);
    }
}
