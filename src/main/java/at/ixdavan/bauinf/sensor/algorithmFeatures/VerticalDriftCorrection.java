package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * performs Zero Velocity Update of Z position
 *
 * TODO generalize: also include X and Y method
 */
public class VerticalDriftCorrection extends AlgorithmFeatureBase {

    /**
     * constructor to initialize an instance of this class
     */
    public VerticalDriftCorrection(){
        super(null);
    }


    /**
     * Corrects the vertical component of dxyz_wCurrentStep by the speed at the end of the step.
     */
    @Override
    public void processZUPTstate(List<double[]> samples, List<double[]> rawSamples){

        // The divisor is set in both branches below, so this initial value is always overwritten.
        double timeDiff = 3;
        // smaller divisor if the vertical step is already below T_PRECISION
        if (Math.abs(v.dxyz_wCurrentStep[2]) < v.T_PRECISION)
            timeDiff = 3;
        else
            timeDiff = 5;
        // Removes a fraction of the end-of-step vertical speed times the step duration. For
        // example, with speedEnd = 0.3, dtime = 1 and a divisor of 5, the value drops by 0.06.
        v.dxyz_wCurrentStep[2] = v.dxyz_wCurrentStep[2] - (v.speedEnd[2]*v.dtimeCurrentStep)/timeDiff;

        // Steps that are still below T_PRECISION after correction are treated as flat and set to
        // exactly zero.
        if (Math.abs(v.dxyz_wCurrentStep[2]) < v.T_PRECISION) {
            v.dxyz_wCurrentStep[2] = 0;
            // counts up while the height does not change
            v.slopeCounter++;
        } else {
            if (v.IF_TREPPE)
                v.dxyz_wCurrentStep[2] = Math.signum(v.dxyz_wCurrentStep[2])*2.0*v.STUFEN_HOEHE;
            // Any height change resets the count of flat steps.
            v.slopeCounter=0;
        }
    }




}
