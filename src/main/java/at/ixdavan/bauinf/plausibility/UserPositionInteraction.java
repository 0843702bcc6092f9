/*
 * Operations for adjusting the position by hand: starting and finishing an extensive correction on
 * a consumer, changing the heading, and setting the current 2D or 3D position.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.PositionConsumer;

public interface UserPositionInteraction {

    double MINIMAL_TIME_DELTA = 0.001;

    void startExtensiveCorrection(PositionConsumer changableTransformation);

    void finishExtensiveCorrection();

    void changeHeadingCorrection(double headingDiff);

    boolean isExtensiveCorrectionOngoing();

    void setCurrentPosition(double x, double y);

    void setCurrentPosition(double x, double y, double z);
}
