package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;

/**
 * Creates instances of the {@link LinesTest} class using given tolerance
 * for parallel and identity tests.
 */
public class LinesTestFactory {
    
    private double parallelismTolerance;
    private double identityTolerance;
    
    /**
     * Creates a LinesTest Factory using the given tolerances.
     * @param parallelismTolerance
     * @param identityTolerance
     */
    public LinesTestFactory(double parallelismTolerance,
    	double identityTolerance) {
	this.parallelismTolerance = parallelismTolerance;
	this.identityTolerance = identityTolerance;
    }

    /**
     * Creates a LinesTest using the two given lines
     */
    public LinesTest testLines(Line2D l1, Line2D l2) {
	// Each call builds a fresh LinesTest, which computes its result right away.
	return new LinesTest(l1, l2, parallelismTolerance, identityTolerance);
    }
}
