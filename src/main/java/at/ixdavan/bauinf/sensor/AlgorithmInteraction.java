package at.ixdavan.bauinf.sensor;

/**
 *
 * Provides an interface for states (stair detection algorithm states), so that
 * the state can modify (or trigger to modify) the underlying resources without
 * relying on the implementation of the underlying resources.
 *
 *
 */
public interface AlgorithmInteraction {

    /**
     * A dummy algorithm interaction.
     */
    public static AlgorithmInteraction DUMMY = new AlgorithmInteraction() {
        @Override
        public boolean isCalibrationFinished() {
            return true;
        }

        @Override
        public boolean isSystemUpToSpeed() {
            return true;
        }

        @Override
        public void initiateReCalibration() {
        }
    };

    /**
     * Method tells if the calibration is finished.
     *
     * @return calibration finished
     */
    public boolean isCalibrationFinished();

    /**
     * Method tells if system is up and running.
     *
     * @return system is up to speed
     */
    public boolean isSystemUpToSpeed();

    /**
     * Method allows the algorithm to trigger a new calibration over the
     * algorithm interaction
     */
    public void initiateReCalibration();
}
