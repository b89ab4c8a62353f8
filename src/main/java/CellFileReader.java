import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads back a cell file written by CellFileWriter, in the same order. A file that can't be read
 * leaves the cell list empty.
 */
public class CellFileReader {
    private final String filename;
    private final List<Integer[]> cells = new ArrayList<Integer[]>();

    public CellFileReader(String filename) {
        this.filename = filename;
        try (BufferedReader in = Files.newBufferedReader(Path.of(filename))) {
            // The first row is the header.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split(",");
                Integer[] cell = new Integer[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    cell[i] = Integer.valueOf(fields[i].trim());
                }
                cells.add(cell);
            }
        } catch (IOException | NumberFormatException ex) {
            System.out.println("Cell file could not be read: " + ex);
            cells.clear();
        }
    }

    public String getFilename() {
        return filename;
    }

    public List<Integer[]> getCells() {
        return cells;
    }

    public int getCellCount() {
        return cells.size();
    }
}
