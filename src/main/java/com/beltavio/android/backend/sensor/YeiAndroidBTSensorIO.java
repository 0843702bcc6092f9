/*
 * Runs sensor commands over the Bluetooth socket held by the parent class and shuts the link down.
 * execute fetches both socket streams on each call and keeps the output stream so close can send a
 * stop-streaming command before closing the socket.
 */
package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothSocket;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiConfigCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class YeiAndroidBTSensorIO extends AndroidBTSensorIO{

	private OutputStream os;

	public YeiAndroidBTSensorIO(BluetoothSocket socket) {
		super(socket);
	}

	@Override
	public boolean execute(Command cmd) {
		InputStream is = null;
		// Reset so that, if fetching the streams throws, close has no stale stream to write to.
		os = null;

		try {
			is = bTSocket.getInputStream();
			os = bTSocket.getOutputStream();
		} catch (IOException e) {

			e.printStackTrace();
		}

		if (is != null) {
			cmd.execute(os, is);
            // Returns the command's own validity after it ran.
            return cmd.isValid();
		}

		return false;
	}

	@Override
	public void close() {
		if (bTSocket != null) {
            try {
                // the output stream only exists once a command has been executed
                if (os != null) {
                    try {
                        os.write(YeiConfigCommand.stopStreamingCommand());
                        os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                bTSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when closing fails, so a second close does nothing.
                bTSocket = null;
            }
        }
	}
}
