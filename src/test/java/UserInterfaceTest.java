/*
 * Writes SmallPlate cell and plate files to a temp directory and pipes one scripted menu session
 * into System.in. System.out is captured while UserInterface.main runs, then the test checks the
 * files the session wrote and the messages it printed. Both streams are restored in a finally
 * block, so a failing run leaves the real console in place.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One session typed into the menu. UserInterface reads System.in once, so this is its only test.
 */
class UserInterfaceTest {
    @TempDir
    Path dir;

    @Test
    void outOfRangeEntriesGoOnWithTheValueTheMessageNames() throws IOException {
        String cells = dir.resolve("cells.csv").toString();
        String plate = dir.resolve("plate.csv").toString();
        new CellFileWriter(cells, new CellSample(SmallPlate.cells(), 1)).writeCellsToFile();
        new PlateFileWriter(plate, SmallPlate.plate()).writePlateFile();
        // Output names are built by string concatenation, so the trailing separator is needed.
        String d = dir.toString() + "/";
        // After each error message the rest of the line is thrown away, and the menu goes on.
        String session = String.join("\n",
                "1", d + "noCells", "0",
                "2", cells, d + "sections", "1", "4", "2", "3", "x",
                "3", cells, plate, d + "data", "0",
                "4", d + "missing", d + "none", "8", "50",
                "4", d + "data", d + "results", "8", "150",
                "6", cells, plate, d + "cdr1", "1", "7", "8", "150",
                "5", "7", "0") + "\n";

        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(session.getBytes()));
        // Autoflush makes every print reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            UserInterface.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }

        String text = printed.toString();
        assertEquals(List.of("CDR3 alpha,CDR3 beta,CDR1 alpha,CDR1 beta"), Files.readAllLines(dir.resolve("noCells.csv")));
        // The section whose entry failed takes 1 cell a well.
        List<Integer> wellSizes = Files.readAllLines(dir.resolve("sections.csv")).stream()
                .map(row -> row.split(",").length / 4).collect(Collectors.toList());
        assertEquals(List.of(3, 3, 1, 1), wellSizes);
        // The saved graph data is expected to carry a low threshold of 1.
        assertEquals(1, new GraphDataObjectReader(d + "data.ser").getData().getLowThreshold());
        // The missing file name gets ".ser" added, and opening it fails with this exception, which
        // is printed.
        assertTrue(text.contains("java.io.FileNotFoundException"));
        // The results file is expected to record a minimum overlap percent of 0.
        assertTrue(Files.readAllLines(dir.resolve("results.csv")).contains("# Minimum overlap percent: 0"));
        // The cdr1 name yields two files, one for each pass.
        assertTrue(Files.readAllLines(dir.resolve("cdr1_FirstPass.csv")).contains("# Number of correct matches: 4"));
        assertTrue(Files.exists(dir.resolve("cdr1_SecondPass.csv")));
        assertTrue(text.contains("Simulation based on:"));
        // A non-numeric entry such as "x" is expected to print this message.
        assertTrue(text.contains("java.util.InputMismatchException: Invalid input."));
    }
}
