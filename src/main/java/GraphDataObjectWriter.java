import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Saves a GraphWithMapData by Java serialization. ".ser" is added when the file name lacks it.
 */
public class GraphDataObjectWriter {
    private final String filename;
    private final GraphWithMapData data;

    public GraphDataObjectWriter(String filename, GraphWithMapData data) {
        this.filename = filename.endsWith(".ser") ? filename : filename + ".ser";
        this.data = data;
    }

    public void writeDataToFile() {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)))) {
            out.writeObject(data);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
}
