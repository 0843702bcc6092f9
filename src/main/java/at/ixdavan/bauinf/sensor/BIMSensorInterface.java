package at.ixdavan.bauinf.sensor;

/**
 * Defines a small interface for transforming data to BIM application or simply
 * for communication with BIM.
 *
 * @see #setStairReachable(boolean)
 *
 */
public interface BIMSensorInterface {

    /**
     * Tells whether the calculated position is on or within reach of the BIM
     * model of the stair.
     *
     * @param reachable whether the stair is reachable
     */
    void setStairReachable(boolean reachable);
}
