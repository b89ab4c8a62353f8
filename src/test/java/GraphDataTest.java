/*
 * Saves graph data built from SmallPlate by Java serialization and reads it back, comparing
 * thresholds, well count, maps, well counts and the weighted graph. A second test checks that a
 * serialized object of another type surfaces as IOException.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphDataTest {
    @TempDir
    Path dir;

    @Test
    void graphDataIsSavedAndReadBackWhole() throws IOException {
        // Thresholds 2 and 7 are passed here and checked after reading back.
        GraphWithMapData data = Simulator.makeGraph(SmallPlate.cells(), SmallPlate.plate(), 2, 7, false);
        new GraphDataObjectWriter(dir.resolve("data").toString(), data).writeDataToFile();

        GraphWithMapData readBack = new GraphDataObjectReader(dir.resolve("data.ser").toString()).getData();
        assertEquals(2, readBack.getLowThreshold());
        assertEquals(7, readBack.getHighThreshold());
        // SmallPlate has 8 wells.
        assertEquals(8, readBack.getNumWells());
        assertEquals(data.getDistCellsMapAlphaKey(), readBack.getDistCellsMapAlphaKey());
        assertEquals(data.getPlateVtoAMap(), readBack.getPlateVtoAMap());
        assertEquals(data.getPlateVtoBMap(), readBack.getPlateVtoBMap());
        assertEquals(data.getAlphaWellCounts(), readBack.getAlphaWellCounts());
        assertEquals(data.getBetaWellCounts(), readBack.getBetaWellCounts());
        SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = data.getGraph();
        SimpleWeightedGraph<Integer, DefaultWeightedEdge> graphBack = readBack.getGraph();
        assertEquals(graph.vertexSet(), graphBack.vertexSet());
        assertEquals(graph.edgeSet().size(), graphBack.edgeSet().size());
        // Deserialized edges are new objects. Each edge is found again by its endpoints, and only
        // the weights are compared.
        for (DefaultWeightedEdge e : graph.edgeSet()) {
            DefaultWeightedEdge eBack = graphBack.getEdge(graph.getEdgeSource(e), graph.getEdgeTarget(e));
            assertEquals(graph.getEdgeWeight(e), graphBack.getEdgeWeight(eBack));
        }
    }

    @Test
    void fileHoldingAnotherObjectRaisesIOException() throws IOException {
        // A plain String is serialized, so the reader's cast to graph data fails.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir.resolve("other.ser").toFile()))) {
            out.writeObject("not graph data");
        }
        // The name lacks ".ser", so the reader appends it and then wraps the ClassCastException in
        // IOException.
        assertThrows(IOException.class, () -> new GraphDataObjectReader(dir.resolve("other").toString()));
    }
}
