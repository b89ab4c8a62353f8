import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes a cell sample as CSV: a header row naming the four columns, then one cell a row in list
 * order. ".csv" is added when the file name lacks it.
 */
public class CellFileWriter {
    private final String filename;
    private final List<Integer[]> cells;

    public CellFileWriter(String filename, CellSample sample) {
        this.filename = filename.endsWith(".csv") ? filename : filename + ".csv";
        this.cells = sample.getCells();
    }

    public void writeCellsToFile() {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Path.of(filename)))) {
            out.println("CDR3 alpha,CDR3 beta,CDR1 alpha,CDR1 beta");
            for (Integer[] cell : cells) {
                out.println(Arrays.stream(cell).map(String::valueOf).collect(Collectors.joining(",")));
            }
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
}
