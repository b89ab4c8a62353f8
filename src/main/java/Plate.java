import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleSupplier;

/**
 * A sample plate: a list of wells, each a list of cells {CDR3 alpha, CDR3 beta, CDR1 alpha,
 * CDR1 beta}. A peptide lost to well dropout is marked DROPPED in that well's copy of the cell.
 */
public class Plate {
    public static final int DROPPED = -1;

    private final List<List<Integer[]>> wells;
    private Integer[] concentrations;
    private double dropOutRate;
    private String sourceFileName;
    private final Random rand = new Random();

    /**
     * An empty plate of numWells wells, split in order into concentrations.length sections as
     * evenly as possible. Each well of section i is filled with concentrations[i] cells.
     */
    public Plate(int numWells, double dropOutRate, Integer[] concentrations) {
        this.dropOutRate = dropOutRate;
        this.concentrations = concentrations;
        this.wells = new ArrayList<List<Integer[]>>();
        for (int n = 0; n < numWells; n++) {
            wells.add(new ArrayList<Integer[]>());
        }
    }

    /**
     * A plate whose wells were read from a plate file.
     */
    public Plate(String sourceFileName, List<List<Integer[]>> wells) {
        this.sourceFileName = sourceFileName;
        this.wells = wells;
    }

    /**
     * Draws cells by their index in the list with a Gaussian spread around index 0, the peak
     * frequency.
     */
    public void fillWells(String sourceFileName, List<Integer[]> cells, double stdDev) {
        fill(sourceFileName, cells, () -> Math.abs(Math.round(rand.nextGaussian() * stdDev)));
    }

    /**
     * Draws cells by their index in the list with an exponential spread of rate lambda from
     * index 0, the peak frequency.
     */
    public void fillWellsExponential(String sourceFileName, List<Integer[]> cells, double lambda) {
        fill(sourceFileName, cells, () -> Math.floor(rand.nextExponential() / lambda));
    }

    private void fill(String sourceFileName, List<Integer[]> cells, DoubleSupplier indexDraw) {
        this.sourceFileName = sourceFileName;
        // With no cells to draw from the wells stay empty.
        if (cells.isEmpty()) {
            return;
        }
        int numSections = concentrations.length;
        for (int section = 0; section < numSections; section++) {
            int first = section * wells.size() / numSections;
            int end = (section + 1) * wells.size() / numSections;
            for (int n = first; n < end; n++) {
                for (int c = 0; c < concentrations[section]; c++) {
                    double index;
                    // An index past the end of the list is drawn again.
                    do {
                        index = indexDraw.getAsDouble();
                    } while (index >= cells.size());
                    wells.get(n).add(dropOut(cells.get((int) index)));
                }
            }
        }
    }

    // The well's own copy of the cell, each peptide lost with probability dropOutRate
    private Integer[] dropOut(Integer[] cell) {
        Integer[] copy = new Integer[cell.length];
        for (int i = 0; i < cell.length; i++) {
            copy[i] = rand.nextDouble() < dropOutRate ? DROPPED : cell[i];
        }
        return copy;
    }

    /**
     * Maps each peptide found at the given cell positions to the number of wells holding it. A
     * well counts once however many of its cells carry the peptide.
     */
    public Map<Integer, Integer> assayWellsPeptideP(int[] indices) {
        Map<Integer, Integer> wellCounts = new HashMap<Integer, Integer>();
        for (int n = 0; n < wells.size(); n++) {
            for (Integer peptide : assayWellsPeptideP(n, indices).keySet()) {
                wellCounts.merge(peptide, 1, Integer::sum);
            }
        }
        return wellCounts;
    }

    /**
     * Maps each peptide found at the given cell positions in well n to its occurrences there.
     */
    public Map<Integer, Integer> assayWellsPeptideP(int n, int[] indices) {
        Map<Integer, Integer> occurrences = new HashMap<Integer, Integer>();
        for (Integer[] cell : wells.get(n)) {
            for (int i : indices) {
                if (cell[i] != DROPPED) {
                    occurrences.merge(cell[i], 1, Integer::sum);
                }
            }
        }
        return occurrences;
    }

    public int getSize() {
        return wells.size();
    }

    public List<List<Integer[]>> getWells() {
        return wells;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }
}
