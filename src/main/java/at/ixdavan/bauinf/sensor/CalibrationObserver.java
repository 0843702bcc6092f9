package at.ixdavan.bauinf.sensor;

/**
 * Observer which is notified when an {@link ObservableCalibration} changes.
 *
 *
 */
public interface CalibrationObserver {

    /**
     * Called with the calibration that changed.
     */
    void calibrationChanged(ObservableCalibration observableCalibration);
}
