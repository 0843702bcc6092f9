package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * calculates the transformation from one coordinate system to another using two corresponding
 * points in both coordinate systems
 */
public class RfidCorrection {

    private boolean isReady = false;

    private TimestampedPosition lastRfidPosition;
    private TimestampedPosition lastImuPosition;
    private HeadingAndLocationCorrection correction;

    public RfidCorrection() {
        correction = new HeadingAndLocationCorrection(TransformationChangeListener.ChangeCause.RFID);
    }

    /**
     * this method calculates the transformation to the new coordinate system
     * <p>
     * as soon as it has calculated an transformation no input anymore is used! if you want to
     * recalculate the transformation then you have to create a new instance
     */
    public void currentRfidPosition(TimestampedPosition rfidPosition, TimestampedPosition imuPosition) {
        if (isReady(
        )) {
            return;
        }

        if (lastRfidPosition == null) {
            this.lastRfidPosition = rfidPosition;
            this.lastImuPosition = imuPosition;
            return;
        }

        // The offset comes from the first pair only: the RFID position minus the IMU position.
        Vector3D posCorrection = this.lastRfidPosition.createSubtracted(lastImuPosition);
        this.correction.setPositionCorrection(posCorrection);

        // The heading angle compares the IMU direction of movement with the RFID direction between
        // the two pairs, converted to degrees for the correction.
        double angle = GeometricToolkit.getAngle2D(this.lastImuPosition, imuPosition, this.lastRfidPosition, rfidPosition);
        double headingCorrection = GeometricToolkit.radianToDegree(angle);
        this.correction.setHeadingCorrectionAngle(headingCorrection);

        // Applies the new correction once to the stored IMU position; the result is discarded.
        this.correction.nextPosition(lastImuPosition, null);

        isReady = true;
    }

    /**
     * correct position with the reference points to the new coordinate system
     *
     * @param position the position which should be corrected
     * @return the corrected position
     * @throws IllegalStateException if no calibration happened
     */
    public TimestampedPosition correctPosition(TimestampedPosition position) {
        if (!isReady()) throw new IllegalStateException("Not yet initialized.");
        return this.correction.nextPosition(position, null);
    }

    public boolean isReady() {
        return isReady;
    }

}
