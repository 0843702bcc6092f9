package com.beltavio.android.backend.comm.ruag.ble;

/**
 * Callbacks arrive on the connection-event queue thread, one at a time.
 */
public interface IsuConnectionListener {
    void connectionStateUpdate(IsuProxy isu, ConnectionState state);

    /**
     * some aspects of the connection state.
     */
    enum ConnectionState {
        /**
         * the disconnected state is reached once the ISU or the phone started to disconnect.
         */
        DISCONNECTED,
        /**
         * the connected state is reached once ISU and smartphone are associated together. This
         * state does not mean that the smartphone has detected all ISU-services or setup them.
         */
        CONNECTED,
        /**
         * this is not an official state; it is a promotion for {@link #CONNECTED}. The promotion is
         * done once there are connections in place and all ISU-services have been detected.
         */
        ALL_SERVICES_AVAILABLE; }
}
