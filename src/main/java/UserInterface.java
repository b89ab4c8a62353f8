/*
 * Runs a console menu that reads choices and parameters from standard input through one shared
 * Scanner and hands them to Simulator, Plate and the file reader and writer classes. Each action
 * follows the same order: prompt and read values inside a try block, print any
 * InputMismatchException and discard the rest of the line, then carry on with the values read so
 * far or left at their defaults. Work passes between actions through files: a cell sample file
 * feeds plate generation, cell and plate files feed graph building or two-stage CDR1 matching, and
 * a saved graph data file feeds CDR3 matching.
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInterface {
    /**
     * Shared by every method; closing a Scanner also closes System.in, so the one close at the end
     * of main must come after all reading is done.
     */
    static final Scanner sc = new Scanner(System.in);
    /**
     * Holds the last numeric choice; main and makePlate each overwrite it before switching on it,
     * so no value carries over between them.
     */
    static int input;
    static boolean quit = false;

    public static void main(String[] args) {
        // Only option 0 sets quit, so the menu is shown again after every action and after every
        // caught error.
        while (!quit) {
            System.out.println("\nALPHA/BETA T-CELL RECEPTOR MATCHING SIMULATOR");
            System.out.println("Please select an option:");
            System.out.println("1) Generate a population of distinct cells");
            System.out.println("2) Generate a sample plate of T cells");
            System.out.println("3) Generate CDR3 alpha/beta occupancy graph and data");
            System.out.println("4) Simulate CDR3 alpha/beta T cell matching");
            System.out.println("6) Simulate CDR3/CDR1 T cell matching");
            System.out.println("7) Acknowledgements");
            System.out.println("0) Exit");
            try {
                input = sc.nextInt();
                switch (input) {
                    case 0:
                        quit = true;
                        break;
                    case 1:
                        makeCells();
                        break;
                    case 2:
                        makePlate();
                        break;
                    case 3:
                        makeCDR3Graph();
                        break;
                    case 4:
                        matchCDR3s();
                        break;
                    case 6:
                        matchCellsCDR1();
                        break;
                    case 7:
                        acknowledge();
                        break;
                    default:
                        // Any integer not listed, such as 5 or -1, is turned into the same
                        // exception as non-numeric input, so the one catch below handles both.
                        throw new InputMismatchException("Invalid input.");
                }
            } catch (InputMismatchException | IOException ex) {
                System.out.println(ex);
                // Throws away the rest of the line after an error so a non-numeric entry is not
                // read again by nextInt on every pass of the loop.
                sc.nextLine();
            }
        }
        sc.close();
    }

    private static void makeCells() {
        String filename = null;
        Integer numCells = 0;
        Integer cdr1Freq = 1;
        CellSample sample;

        try {
            System.out.println("\nSimulated T-Cells consist of integer values representing:\n* a pair of alpha and beta CDR3 peptides (unique within simulated population)\n* a pair of alpha and beta CDR1 peptides (not necessarily unique).");
            System.out.println("\nThe cells will be written to a file.");
            System.out.print("Please enter a file name: ");
            // sc.next reads one whitespace-separated token, so a name containing spaces is split
            // and its remainder is taken by the following nextInt, which then throws.
            filename = sc.next();
            System.out.println("CDR3 sequences are more diverse than CDR1 sequences.");
            System.out.println("Please enter the factor by which distinct CDR3s outnumber CDR1s: ");
            cdr1Freq = sc.nextInt();
            // Values below 1 are replaced by 1 before the exception is thrown, and a failed read
            // leaves the default of 1, so the factor passed on is never below 1.
            if (cdr1Freq < 1) {
                cdr1Freq = 1;
                throw new InputMismatchException("Minimum factor set to 1");
            }
            System.out.print("Please enter the number of T-cells to generate: ");
            numCells = sc.nextInt();
            if (numCells <= 0) {
                throw new InputMismatchException("Number of cells must be a positive integer.");
            }
        } catch (InputMismatchException ex) {
            System.out.println(ex);
            sc.nextLine();
        }
        // The sample is generated and written whether or not the try block finished, using
        // whatever values were read by then.
        sample = Simulator.generateCellSample(numCells, cdr1Freq);
        CellFileWriter writer = new CellFileWriter(filename, sample);
        writer.writeCellsToFile();
    }

    /**
     * Builds a plate from an existing cell file with one of three frequency distributions: Poisson
     * and Gaussian both go through fillWells with a standard deviation, while exponential goes
     * through fillWellsExponential with lambda.
     */
    private static void makePlate() {
        String cellFile = null;
        String filename = null;
        Double stdDev = 0.0;
        Integer numWells = 0;
        Integer numSections = 0;
        Integer[] concentrations = {1};
        Double dropOutRate = 0.0;
        boolean poisson = false;
        boolean exponential = false;
        double lambda = 1.5;

        try {
            System.out.println("\nMaking a sample plate requires a population of distinct cells");
            System.out.println("Please enter name of an existing cell sample file: ");
            cellFile = sc.next();
            System.out.println("\nThe sample plate will be written to file");
            System.out.print("Please enter a name for the output file: ");
            filename = sc.next();

            System.out.println("Select T-cell frequency distribution function");
            System.out.println("1) Poisson");
            System.out.println("2) Gaussian");
            System.out.println("3) Exponential");
            System.out.println("(Note: approximate distribution in original paper is exponential, lambda = 0.6.)");
            System.out.println("(approximated from slope of log-log graph in figure 4c)");
            System.out.println("(Note: wider distributions are more memory intensive to match)");
            System.out.print("Enter selection value: ");
            input = sc.nextInt();
            // Poisson sets its own flag and Gaussian sets none, which sends Gaussian to fillWells
            // with the standard deviation entered here.
            switch (input) {
                case 1:
                    poisson = true;
                    break;
                case 2:
                    System.out.println("How many distinct T-cells within one standard deviation of peak frequency?");
                    System.out.println("(Note: wider distributions are more memory intensive to match)");
                    // Read as a number of distinct cells and passed unchanged to fillWells as the
                    // standard deviation.
                    stdDev = sc.nextDouble();
                    if (stdDev <= 0.0) {
                        throw new InputMismatchException("Value must be positive.");
                    }
                    break;
                case 3:
                    exponential = true;
                    System.out.println("Please enter lambda value for exponential distribution.");
                    lambda = sc.nextDouble();
                    if (lambda <= 0.0) {
                        throw new InputMismatchException("Value must be positive.");
                    }
                    break;
                default:
                    // An unknown choice selects exponential without asking for lambda, so the
                    // default of 1.5 is passed on.
                    System.out.println("Invalid input. Defaulting to exponential.");
                    exponential = true;
                    break;
            }

            System.out.print("Number of wells on plate: ");
            numWells = sc.nextInt();
            if (numWells < 1) {
                throw new InputMismatchException("No wells on plate");
            }

            System.out.println("The plate can be evenly sectioned to allow multiple concentrations of T-cells/well");
            System.out.println("How many sections would you like to make (minimum 1)?");
            numSections = sc.nextInt();
            if (numSections < 1) {
                throw new InputMismatchException("Too few sections.");
            }
            // Sections may equal but not exceed the well count: 12 sections on 96 wells pass, 97
            // do not.
            if (numSections > numWells) {
                throw new InputMismatchException("Cannot have more sections than wells.");
            }

            // Fills the array in prompt order, section i going to index i - 1, so 3 sections fill
            // indices 0, 1 and 2; numSections counts down to 0 here and is not read afterwards.
            int i = 1;
            concentrations = new Integer[numSections];
            Arrays.fill(concentrations, 1);
            while (numSections > 0) {
                System.out.print("Enter number of T-cells per well in section " + i + ": ");
                concentrations[i - 1] = sc.nextInt();
                i++;
                numSections--;
            }

            System.out.println("Errors in amplification can induce a well dropout rate for peptides");
            System.out.print("Enter well dropout rate (0.0 to 1.0): ");
            dropOutRate = sc.nextDouble();
            // Both ends are inclusive, so 0.0 and 1.0 are accepted.
            if (dropOutRate < 0.0 || dropOutRate > 1.0) {
                throw new InputMismatchException("The well dropout rate must be in the range [0.0, 1.0]");
            }
        } catch (InputMismatchException ex) {
            System.out.println(ex);
            // As in the other menu actions, input errors fall through to building the plate. The
            // values read so far are used, and the rest keep their defaults: exponential off,
            // lambda 1.5 and one section of concentration 1, or 1 in each section not yet entered.
            sc.nextLine();
        }

        CellFileReader cellReader = new CellFileReader(cellFile);
        // Both branches build the plate from the same well count, dropout rate and concentrations;
        // they differ only in the fill method and its spread value.
        if (exponential) {
            Plate samplePlate = new Plate(numWells, dropOutRate, concentrations);
            samplePlate.fillWellsExponential(cellReader.getFilename(), cellReader.getCells(), lambda);
            PlateFileWriter writer = new PlateFileWriter(filename, samplePlate);
            writer.writePlateFile();
        } else {
            if (poisson) {
                // Poisson uses the same fillWells call as Gaussian, with the standard deviation
                // set to the square root of the cell count: 10000 cells give 100.0.
                stdDev = Math.sqrt(cellReader.getCellCount());
            }
            Plate samplePlate = new Plate(numWells, dropOutRate, concentrations);
            samplePlate.fillWells(cellReader.getFilename(), cellReader.getCells(), stdDev);
            PlateFileWriter writer = new PlateFileWriter(filename, samplePlate);
            writer.writePlateFile();
        }
    }

    /**
     * Reads a cell file and a plate file, builds graph data for the chosen overlap range through
     * Simulator.makeGraph and writes it with GraphDataObjectWriter.
     */
    private static void makeCDR3Graph() {
        String filename = null;
        String cellFile = null;
        String plateFile = null;
        Integer lowThreshold = 0;
        // Starts at Integer.MAX_VALUE and is clamped to the plate size further down if it is still
        // that high.
        Integer highThreshold = Integer.MAX_VALUE;
        GraphWithMapData data;
        List<Integer[]> cells;
        CellFileReader cellReader;
        PlateFileReader plateReader;
        Plate plate;
        GraphDataObjectWriter dataWriter;

        try {
            String message = "\nGenerating bipartite weighted graph encoding occupancy data requires ";
            message = message.concat("a cell sample file and a sample plate file.");
            System.out.println(message);
            System.out.print("Please enter name of an existing cell sample file: ");
            cellFile = sc.next();
            System.out.print("Please enter name of an existing sample plate file: ");
            plateFile = sc.next();
            System.out.println("The graph and occupancy data will be written to a file.");
            System.out.print("Please enter a name for the output file: ");
            filename = sc.next();
            System.out.println("What is the minimum number of CDR3 alpha/beta overlap wells to include in graph?");
            lowThreshold = sc.nextInt();
            // A value below 1 is raised to 1 before throwing; the throw skips the high threshold
            // prompt, which then stays at Integer.MAX_VALUE until clamped.
            if(lowThreshold < 1) {
                lowThreshold = 1;
                throw new InputMismatchException("Minimum value for low threshold set to 1");
            }
            System.out.println("What is the maximum number of CDR3 alpha/beta overlap wells to include in graph?");
            highThreshold = sc.nextInt();
        } catch (InputMismatchException ex) {
            System.out.println(ex);
            sc.nextLine();
        }
        cellReader = new CellFileReader(cellFile);
        plateReader = new PlateFileReader(plateFile);
        // The plate is rebuilt from the wells the reader parsed, with the reader's file name kept
        // alongside them.
        plate = new Plate(plateReader.getFilename(), plateReader.getWells());
        // The cell check runs first, so when both files yield nothing only the cell sample message
        // is printed.
        if (cellReader.getCells().size() == 0) {
            System.out.println("No cell sample found.");
            System.out.println("Returning to main menu.");
        } else if (plate.getWells().size() == 0) {
            System.out.println("No sample plate found.");
            System.out.println("Returning to main menu.");
        } else {
            // Clamps the upper bound to one below plate.getSize(): with a size of 96, a request of
            // 96 or Integer.MAX_VALUE becomes 95, while 40 is kept.
            if (highThreshold >= plate.getSize()) highThreshold = plate.getSize() - 1;
            cells = cellReader.getCells();
            data = Simulator.makeGraph(cells, plate, lowThreshold, highThreshold, true);
            dataWriter = new GraphDataObjectWriter(filename, data);
            System.out.println("Writing graph and occupancy data to file. This may take some time.");
            System.out.println("Time to write file is not included in simulation time data.");
            dataWriter.writeDataToFile();
        }
    }

    /**
     * Loads saved graph data instead of rebuilding it, runs CDR3 matching on it and writes the
     * results; the declared IOException reaches the catch in main.
     */
    private static void matchCDR3s() throws IOException {
        String filename = null;
        String dataFile = null;
        Integer maxOccupancyDiff = Integer.MAX_VALUE;
        Integer minOverlapPercent = 0;
        GraphDataObjectReader dataReader;
        GraphWithMapData data;
        MatchingResult results;
        MatchingFileWriter writer;

        try {
            System.out.println("\nSimulated matching experiment requires graph and occupancy data file");
            System.out.println("Please enter name of an existing graph and occupancy data file: ");
            dataFile = sc.next();
            System.out.println("The matching results will be written to a file.");
            System.out.print("Please enter a name for the output file: ");
            filename = sc.next();
            System.out.println("What is the maximum difference in alpha/beta occupancy to attempt matching?");
            maxOccupancyDiff = sc.nextInt();
            System.out.println("What is the minimum overlap percentage to attempt matching? (0 - 100)");
            minOverlapPercent = sc.nextInt();
            // Out-of-range percentages are reset to 0 before throwing, and a failed read leaves 0,
            // so only a value from 0 to 100 is passed on.
            if (minOverlapPercent < 0 || minOverlapPercent > 100) {
                minOverlapPercent = 0;
                throw new InputMismatchException("Value outside range. Minimum percent set to 0");
            }
        } catch (InputMismatchException ex) {
            System.out.println(ex);
            sc.nextLine();
        }
        System.out.println("Reading data from file. This may take some time");
        System.out.println("Time to read file is not included in simulation time data");
        dataReader = new GraphDataObjectReader(dataFile);
        data = dataReader.getData();
        // The GraphWithMapData constructor does not set a source name, so the name of the file
        // just read is stored on the object before it is passed to matching.
        data.setSourceFilename(dataFile);
        results = Simulator.matchCDR3s(data, maxOccupancyDiff, minOverlapPercent, true);
        writer = new MatchingFileWriter(filename, results);
        System.out.println("Writing results to file");
        writer.writeResultsToFile();
    }

    /**
     * Runs two stages on a cell file and a plate file: CDR3 alpha/beta matching straight from the
     * cells and plate, then matchCDR1s, which takes those CDR3 results and returns two results
     * that are written as the first and second passes.
     */
    public static void matchCellsCDR1() {
        String filename = null;
        String preliminaryResultsFilename = null;
        String cellFile = null;
        String plateFile = null;
        Integer lowThresholdCDR3 = 0;
        Integer highThresholdCDR3 = Integer.MAX_VALUE;
        // This default of 96 is used only when input fails before the occupancy difference prompt.
        Integer maxOccupancyDiffCDR3 = 96;
        Integer minOverlapPercentCDR3 = 0;
        Integer lowThresholdCDR1 = 0;
        Integer highThresholdCDR1 = Integer.MAX_VALUE;
        boolean outputCDR3Matches = false;
        CellFileReader cellReader;
        PlateFileReader plateReader;
        Plate plate;
        MatchingResult preliminaryResults;
        MatchingResult[] results;
        MatchingFileWriter writer;

        try {
            System.out.println("\nSimulated experiment requires a cell sample file and a sample plate file.");
            System.out.print("Please enter name of an existing cell sample file: ");
            cellFile = sc.next();
            System.out.print("Please enter name of an existing sample plate file: ");
            plateFile = sc.next();
            System.out.println("The matching results will be written to a file.");

            System.out.print("Please enter a name for the output file: ");
            filename = sc.next();
            System.out.println("What is the minimum number of CDR3 alpha/beta overlap wells to attempt matching?");
            lowThresholdCDR3 = sc.nextInt();
            if (lowThresholdCDR3 < 1) {
                throw new InputMismatchException("Minimum value for low threshold is 1");
            }
            System.out.println("What is the maximum number of CDR3 alpha/beta overlap wells to attempt matching?");
            highThresholdCDR3 = sc.nextInt();
            System.out.println("What is the maximum difference in CDR3 alpha/beta occupancy to attempt matching?");
            maxOccupancyDiffCDR3 = sc.nextInt();
            System.out.println("What is the minimum CDR3 overlap percentage to attempt matching? (0 - 100)");
            minOverlapPercentCDR3 = sc.nextInt();
            if (minOverlapPercentCDR3 < 0 || minOverlapPercentCDR3 > 100) {
                minOverlapPercentCDR3 = 0;
                throw new InputMismatchException("Value outside range. Minimum percent set to 0");
            }
            System.out.println("What is the minimum number of CDR3/CDR1 overlap wells to attempt matching?");
            lowThresholdCDR1 = sc.nextInt();
            if (lowThresholdCDR1 < 1) {
                throw new InputMismatchException("Minimum value for low threshold is 1");
            }
            System.out.println("What is the maximum number of CDR3/CDR1 overlap wells to attempt matching?");
            highThresholdCDR1 = sc.nextInt();
            System.out.println("Matching CDR3s to CDR1s requires first matching CDR3 alpha/betas.");
            System.out.println("Output a file for CDR3 alpha/beta match results as well?");
            System.out.print("Please enter y/n: ");
            String ans = sc.next();
            // Matches the whole answer against yes or y, ignoring case: Y and YES turn output on,
            // while yeah or n do not.
            Pattern pattern = Pattern.compile("(?:yes|y)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(ans);
            if (matcher.matches()) {
                outputCDR3Matches = true;
                System.out.println("Please enter filename for CDR3 alpha/beta match results");
                // Read only when the answer matched, so the extra CDR3 result file has a name only
                // in that case.
                preliminaryResultsFilename = sc.next();
                System.out.println("CDR3 alpha/beta matches will be output to file");
            } else {
                System.out.println("CDR3 alpha/beta matches will not be output to file");
            }
        } catch (InputMismatchException ex) {
            System.out.println(ex);
            sc.nextLine();
        }
        cellReader = new CellFileReader(cellFile);
        plateReader = new PlateFileReader(plateFile);
        plate = new Plate(plateReader.getFilename(), plateReader.getWells());
        // Same checks and order as in makeCDR3Graph: no cells or no wells prints a message and
        // returns to the menu without matching.
        if (cellReader.getCells().size() == 0) {
            System.out.println("No cell sample found.");
            System.out.println("Returning to main menu.");
        } else if (plate.getWells().size() == 0) {
            System.out.println("No sample plate found.");
            System.out.println("Returning to main menu.");
        } else {
            // Both upper bounds are clamped independently to one below plate.getSize(), so a 96
            // plate caps each at 95.
            if (highThresholdCDR3 >= plate.getSize()) highThresholdCDR3 = plate.getSize() - 1;
            if (highThresholdCDR1 >= plate.getSize()) highThresholdCDR1 = plate.getSize() - 1;
            List<Integer[]> cells = cellReader.getCells();
            // This overload of matchCDR3s works from the cells and plate directly, so no graph
            // data file is needed for this stage.
            preliminaryResults = Simulator.matchCDR3s(cells, plate, lowThresholdCDR3,
                    highThresholdCDR3, maxOccupancyDiffCDR3, minOverlapPercentCDR3, true);
            // The first two entries of the returned array are written, with suffixes added to the
            // output name: run gives run_FirstPass and run_SecondPass.
            results = Simulator.matchCDR1s(cells, plate, lowThresholdCDR1, highThresholdCDR1, preliminaryResults);
            writer = new MatchingFileWriter(filename + "_FirstPass", results[0]);
            writer.writeResultsToFile();
            writer = new MatchingFileWriter(filename + "_SecondPass", results[1]);
            writer.writeResultsToFile();
            // Written after both CDR1 result files, and only when the earlier answer matched yes
            // or y.
            if (outputCDR3Matches) {
                writer = new MatchingFileWriter(preliminaryResultsFilename, preliminaryResults);
                writer.writeResultsToFile();
            }
        }
    }

    /**
     * Prints fixed citation and credit text; it reads no input and changes no state.
     */
    private static void acknowledge() {
        System.out.println("Simulation based on:");
        System.out.println("Howie, B., Sherwood, A. M., et. al.");
        System.out.println("High-throughput pairing of T cell receptor alpha and beta sequences.");
        System.out.println("Sci. Transl. Med. 7, 301ra131 (2015)");
        System.out.println("");
        System.out.println("Simulation by Jordan Avery, 2021");
    }
}
