import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;
import org.jgrapht.nio.ExportException;
import org.jgrapht.nio.graphml.GraphMLExporter;

/**
 * Writes a graph as GraphML with its edge weights, each vertex under its own number.
 * ".graphml" is added when the file name lacks it.
 */
public class GraphMLFileWriter {
    private final String filename;
    private final SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph;

    public GraphMLFileWriter(String filename, SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph) {
        this.filename = filename.endsWith(".graphml") ? filename : filename + ".graphml";
        this.graph = graph;
    }

    public void writeGraphToFile() {
        GraphMLExporter<Integer, DefaultWeightedEdge> exporter = new GraphMLExporter<>(String::valueOf);
        exporter.setExportEdgeWeights(true);
        try (Writer out = Files.newBufferedWriter(Path.of(filename))) {
            exporter.exportGraph(graph, out);
        } catch (IOException | ExportException ex) {
            System.out.println(ex);
        }
    }
}
