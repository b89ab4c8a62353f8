/*
 * Runs the two-pass CDR1 matching on SmallPlate, where cell i has alpha CDR3 2i+1, beta CDR3 2i+2
 * and CDR1s 2i+101 and 2i+102. One test feeds it a real CDR3 matching and checks the first-pass
 * rows, the second-pass size and the GraphML file in the working directory. The other feeds a
 * hand-built prior with two crossed pairs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CDR1MatchingTest {

    @Test
    void firstPassPairsEachCDR3WithItsOwnCDR1sAndGraphIsWritten() throws IOException {
        List<Integer[]> cells = SmallPlate.cells();
        Plate plate = SmallPlate.plate();
        // The CDR3 matching runs first, and its result is the prior that the CDR1 pass builds on.
        MatchingResult cdr3Result = Simulator.matchCDR3s(cells, plate, 1, 7, 8, 0, false);
        MatchingResult[] results = Simulator.matchCDR1s(cells, plate, 1, 7, cdr3Result);

        List<List<String>> rows = results[0].getAllResults();
        assertEquals(cells.size(), rows.size());
        for (List<String> row : rows) {
            // Recovers the cell from the alpha CDR3: alpha 5 gives (5 - 1) / 2 = 2.
            Integer[] cell = cells.get((Integer.parseInt(row.get(0)) - 1) / 2);
            assertEquals(List.of(cell[0].toString(), cell[1].toString()), row.subList(0, 2));
            // The two CDR1s are compared as a set, so their column order doesn't matter.
            assertEquals(Set.of(cell[2].toString(), cell[3].toString()), Set.of(row.get(2), row.get(3)));
            assertEquals("true", row.get(4));
        }
        assertEquals(cells.size(), results[1].getAllResults().size());

        // The path is relative, so the graph file is read from the working directory, not the temp
        // directory.
        String graphml = Files.readString(Path.of("graph.graphml"));
        // Four alphas by four betas, each edge holding its overlap well count
        assertEquals(16, graphml.split("<edge ").length - 1);
        // Cell 1 sits in wells 2 to 5, so its alpha and beta share 4 wells and their edge weighs
        // 4.
        assertTrue(graphml.contains("<data key=\"edge_weight_key\">4.0</data>"));
    }

    @Test
    void firstPassResultCarriesTheFirstPassPairsEvenWhenTheSecondPassDropsThem() {
        // Alphas 1 and 3 paired with each other's betas: their CDR1s can't swap in the second pass.
        MatchingResult prior = new MatchingResult("small.csv", List.of(), List.of(), List.of(),
                Map.of(1, 4, 3, 2, 5, 6, 7, 8), Duration.ZERO);
        MatchingResult[] results = Simulator.matchCDR1s(SmallPlate.cells(), SmallPlate.plate(), 1, 7, prior);

        Map<Integer, Integer> firstPass = new HashMap<Integer, Integer>();
        for (List<String> row : results[0].getAllResults()) {
            firstPass.put(Integer.valueOf(row.get(0)), Integer.valueOf(row.get(2)));
            firstPass.put(Integer.valueOf(row.get(1)), Integer.valueOf(row.get(3)));
        }
        // Each of the four rows gives a CDR1 to both its alpha and its beta, which makes 8 keys.
        assertEquals(8, firstPass.size());
        assertEquals(firstPass, results[0].getMatchMap());
        // With two of the four prior pairs crossed, only 2 second-pass rows remain.
        assertEquals(2, results[1].getAllResults().size());
    }
}
