package com.beltavio.android.backend.comm.ruag.ble;

/**
 * Receives ISU library events, errors and battery states, as dispatched by IsuEventQueue.
 */
public interface IsuEventListener {
  void eventReceived(IsuProxy isu, LibEvent event);
  void errorReceived(IsuProxy isu, Error error);
  void batteryStateReceived(IsuProxy isu, BatteryState state);
}
