import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads back a plate file written by PlateFileWriter, well by well, empty wells included. A file
 * that can't be read gives no wells.
 */
public class PlateFileReader {
    // The numbers of one cell in a row: CDR3 alpha, CDR3 beta, CDR1 alpha, CDR1 beta
    private static final int cellLength = 4;

    private final String filename;
    private final List<List<Integer[]>> wells = new ArrayList<List<Integer[]>>();

    public PlateFileReader(String filename) {
        this.filename = filename;
        try (BufferedReader in = Files.newBufferedReader(Path.of(filename))) {
            String line;
            while ((line = in.readLine()) != null) {
                List<Integer[]> well = new ArrayList<Integer[]>();
                String[] fields = line.split(",");
                for (int i = 0; i + cellLength <= fields.length; i += cellLength) {
                    Integer[] cell = new Integer[cellLength];
                    for (int j = 0; j < cellLength; j++) {
                        cell[j] = Integer.valueOf(fields[i + j].trim());
                    }
                    well.add(cell);
                }
                wells.add(well);
            }
        } catch (IOException | NumberFormatException ex) {
            System.out.println("Plate file could not be read: " + ex);
            wells.clear();
        }
    }

    public String getFilename() {
        return filename;
    }

    public List<List<Integer[]>> getWells() {
        return wells;
    }
}
