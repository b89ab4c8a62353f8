import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CDR1MatchingTest {

    @Test
    void firstPassPairsEachCDR3WithItsOwnCDR1sAndGraphIsWritten() throws IOException {
        List<Integer[]> cells = SmallPlate.cells();
        Plate plate = SmallPlate.plate();
        MatchingResult cdr3Result = Simulator.matchCDR3s(cells, plate, 1, 7, 8, 0, false);
        MatchingResult[] results = Simulator.matchCDR1s(cells, plate, 1, 7, cdr3Result);

        List<List<String>> rows = results[0].getAllResults();
        assertEquals(cells.size(), rows.size());
        for (List<String> row : rows) {
            Integer[] cell = cells.get((Integer.parseInt(row.get(0)) - 1) / 2);
            assertEquals(List.of(cell[0].toString(), cell[1].toString()), row.subList(0, 2));
            assertEquals(Set.of(cell[2].toString(), cell[3].toString()), Set.of(row.get(2), row.get(3)));
            assertEquals("true", row.get(4));
        }
        assertEquals(cells.size(), results[1].getAllResults().size());

        String graphml = Files.readString(Path.of("graph.graphml"));
        // Four alphas by four betas, each edge holding its overlap well count
        assertEquals(16, graphml.split("<edge ").length - 1);
        assertTrue(graphml.contains("<data key=\"edge_weight_key\">4.0</data>"));
    }
}
