import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads back a GraphWithMapData saved by GraphDataObjectWriter. ".ser" is added when the file
 * name lacks it. A missing file, or one that holds no such object, raises IOException.
 */
public class GraphDataObjectReader {
    private final GraphWithMapData data;

    public GraphDataObjectReader(String filename) throws IOException {
        if (!filename.endsWith(".ser")) {
            filename = filename + ".ser";
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
            data = (GraphWithMapData) in.readObject();
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException(filename + " holds no graph and occupancy data", ex);
        }
    }

    public GraphWithMapData getData() {
        return data;
    }
}
