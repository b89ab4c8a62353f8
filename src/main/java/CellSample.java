import java.util.List;

/**
 * A population of distinct cells. Each cell is an array {CDR3 alpha, CDR3 beta, CDR1 alpha,
 * CDR1 beta}, and cdr1Freq is the factor by which distinct CDR3s outnumber CDR1s.
 */
public class CellSample {
    private final List<Integer[]> cells;
    private final Integer cdr1Freq;

    public CellSample(List<Integer[]> cells, Integer cdr1Freq) {
        this.cells = cells;
        this.cdr1Freq = cdr1Freq;
    }

    public List<Integer[]> getCells() {
        return cells;
    }
}
