package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.utils.Coordinate;

/**
 * Callback for new global positions from BELTAVIOSensorAccess.
 */
public interface SensorPositionObserver {
    void positionChanged(BELTAVIOSensorAccess beltavioSensorAccess, Coordinate position);
}
