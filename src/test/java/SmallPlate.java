import java.util.ArrayList;
import java.util.List;

/**
 * Four cells {CDR3 alpha, CDR3 beta, CDR1 alpha, CDR1 beta} placed by hand on an 8-well plate.
 * No cell's wells lie within another's, so each chain overlaps its own partner most.
 */
class SmallPlate {
    static final int[][] cellWells = { { 0, 1, 2 }, { 2, 3, 4, 5 }, { 5, 6 }, { 0, 4, 6, 7 } };

    static List<Integer[]> cells() {
        List<Integer[]> cells = new ArrayList<Integer[]>();
        for (int i = 0; i < cellWells.length; i++) {
            cells.add(new Integer[] { 2 * i + 1, 2 * i + 2, 2 * i + 101, 2 * i + 102 });
        }
        return cells;
    }

    static Plate plate() {
        List<Integer[]> cells = cells();
        List<List<Integer[]>> wells = new ArrayList<List<Integer[]>>();
        for (int n = 0; n < 8; n++) {
            wells.add(new ArrayList<Integer[]>());
        }
        for (int i = 0; i < cellWells.length; i++) {
            for (int n : cellWells[i]) {
                wells.get(n).add(cells.get(i).clone());
            }
        }
        return new Plate("small.csv", wells);
    }
}
