import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes matching results as CSV: the source file name and each comment as lines that begin with
 * "#", then the header row and one row a result. ".csv" is added when the file name lacks it.
 */
public class MatchingFileWriter {
    private final String filename;
    private final MatchingResult result;

    public MatchingFileWriter(String filename, MatchingResult result) {
        this.filename = filename.endsWith(".csv") ? filename : filename + ".csv";
        this.result = result;
    }

    public void writeResultsToFile() {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Path.of(filename)))) {
            out.println("# Source file: " + result.getSourceFileName());
            for (String comment : result.getComments()) {
                out.println("# " + comment);
            }
            out.println(String.join(",", result.getHeaders()));
            for (List<String> row : result.getAllResults()) {
                out.println(String.join(",", row));
            }
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
}
