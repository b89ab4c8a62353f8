import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

/**
 * Writes a plate as CSV, one row a well holding each cell's four numbers in turn (a lost peptide
 * as Plate.DROPPED). ".csv" is added when the file name lacks it.
 */
public class PlateFileWriter {
    private final String filename;
    private final List<List<Integer[]>> wells;

    public PlateFileWriter(String filename, Plate plate) {
        this.filename = filename.endsWith(".csv") ? filename : filename + ".csv";
        this.wells = plate.getWells();
    }

    public void writePlateFile() {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Path.of(filename)))) {
            for (List<Integer[]> well : wells) {
                StringJoiner row = new StringJoiner(",");
                for (Integer[] cell : well) {
                    for (Integer peptide : cell) {
                        row.add(String.valueOf(peptide));
                    }
                }
                out.println(row);
            }
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
}
