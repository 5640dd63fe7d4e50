package galvebex;

/**
 * Jensen-Shannon divergence of two distributions given as equal-length arrays.
 */
public class JSD {

    /**
     * KL(p||m)/2 + KL(q||m)/2 with m = (p + q) / 2, in base-2 logarithms; zero terms add nothing.
     * The result scales with the arrays: for arrays that each sum to 100 it runs from 0 (equal) to
     * 100 (disjoint).
     */
    public static double jensenShannonDivergence(double[] p, double[] q) {
        double divergence = 0;
        // Loops over p.length, so q must be at least as long. Example: p = {100, 0} and q = {0,
        // 100} give m = 50 and 50 per index, 100 in all.
        for (int i = 0; i < p.length; i++) {
            double m = (p[i] + q[i]) / 2;
            divergence += 0.5 * klTerm(p[i], m) + 0.5 * klTerm(q[i], m);
        }
        return divergence;
    }

    private static double klTerm(double value, double mean) {
        // Skipping zero avoids 0 times log of 0, which would give NaN rather than the zero term
        // the formula needs.
        if (value == 0) {
            return 0;
        }
        return value * Math.log(value / mean) / Math.log(2);
    }

}
