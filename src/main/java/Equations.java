import org.apache.commons.math3.distribution.HypergeometricDistribution;

public class Equations {

    /**
     * The chance that two peptides, placed at random in alphaWells and betaWells of numWells
     * wells, share at least overlapWells wells: the upper tail of the hypergeometric
     * distribution.
     */
    public static double pValue(int numWells, int alphaWells, int betaWells, double overlapWells) {
        HypergeometricDistribution overlap = new HypergeometricDistribution(numWells, alphaWells, betaWells);
        double p = overlap.upperCumulativeProbability((int) Math.ceil(overlapWells));
        // Summing the tail can round a little past 1.
        return Math.min(1.0, p);
    }
}
