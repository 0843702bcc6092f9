/*
 * Runs a multi-step BLE operation by checking each incoming GATT callback against a queue of
 * callbacks the operation still expects. start() stores the completion handler and hands setup to
 * the subclass. The subclass registers the expected callbacks, in order, through addNextExpected.
 * Each read or write callback goes through handleCallback, which removes the matching head entry.
 * When the last entry is removed, it marks success, notifies the handler and then calls
 * opCompleted.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractOngoingOperation implements IsuProxy.OngoingOperation {
	
	private static final Logger log = Logger.getLogger(AbstractOngoingOperation.class);
	
	/**
	 * Set only by start(). handleCallback calls it once the expected queue drains, so start must
	 * run before the last expected callback arrives.
	 */
	private IsuProxy.OngoingOperationHandler opHandler;

	/**
	 * Only the head is compared with an incoming callback, so callbacks must arrive in exactly the
	 * order they were registered.
	 */
	private final Queue<IsuProxy.CallbackInfo> expectedQueue = new ArrayDeque<IsuProxy.CallbackInfo>();
	private boolean completedSuccessfully = false;
	private boolean isStarted = false;

	@Override
	public final boolean start(BluetoothGattService service, GattActionQueue queue,
			IsuProxy.OngoingOperationHandler opHandler) {
		this.opHandler = opHandler;
		// isStarted reports only what the subclass returned; the handler is stored even when
		// starting fails.
		isStarted = startSubclass(service, queue);
		return isStarted;
	}

	@Override
	public final boolean isStarted() {
		return isStarted;
	}

	@Override
	public final boolean completedSuccessfully() {
		return completedSuccessfully;
	}

	/**
	 * Registers the next callback this operation expects. The operation is known to have been
	 * completed once all registered callbacks have occurred in order.
	 */
	protected final void addNextExpected(IsuProxy.CallbackInfo expected) {
		expectedQueue.add(expected);
	}

	@Override
	public boolean processRead(BluetoothGattCharacteristic characteristic, int status) {
		// The GATT status is not consulted; only the UUID and the call type take part in matching.
		return handleCallback(characteristic.getUuid(), IsuProxy.CallbackInfo.Call.READ);
	}

	@Override
	public boolean processWrite(BluetoothGattCharacteristic characteristic, int status) {
		return handleCallback(characteristic.getUuid(), IsuProxy.CallbackInfo.Call.WRITE);
	}
	
	@Override
	public boolean processWrite(BluetoothGattDescriptor descriptor, int status) {
		return handleCallback(descriptor.getUuid(), IsuProxy.CallbackInfo.Call.WRITE);
	}

	@Override
	public boolean processChange(BluetoothGattCharacteristic characteristic) {
		// Notifications never advance the base operation; every change is reported as not handled.
		return false;
	}

	@Override
	public String toString() {
		final String simpleName = getClass().getSimpleName();
		// Anonymous subclasses have an empty simple name, so the binary name (such as Outer$1) is
		// logged instead.
		return simpleName.length() == 0 ? getClass().getName() : simpleName;
	}

	protected final boolean handleCallback(UUID uuidOfCallback, IsuProxy.CallbackInfo.Call callType) {
		
		boolean success = false;
		
		// With no registered expectations, every callback is rejected and completion can never be
		// reached through this method.
		if(expectedQueue.size() > 0) {
			IsuProxy.CallbackInfo expectedInfo = expectedQueue.peek();
			// A mismatch leaves the queue untouched, so the same head entry is still expected on
			// the next callback.
			if(expectedInfo.equals(uuidOfCallback, callType)) {
				success = expectedQueue.poll() != null;
			} else {
				log.error(toString() + ": unexpected call or UUID: "
						+ uuidOfCallback + " ("+CharacteristicCollection.uuidToName(uuidOfCallback)
						+ ") expected: " + expectedInfo.incommingUuid
						+ " ("+CharacteristicCollection.uuidToName(expectedInfo.incommingUuid)
						+ ")");
			}
		} else {
			log.error(toString() + ": queue of expected calls empty!");
		}
		
		if(success) {
			// Example: with two registered entries, the first match leaves one and returns true;
			// only the second match empties the queue and triggers completion.
			if(expectedQueue.isEmpty()) {
				completedSuccessfully = true;
				// The handler is told before the subclass hook runs, which matches the documented
				// order of opCompleted.
				opHandler.completedOngoingOp(this);
				opCompleted();
			}
		} else {
			log.error(toString() + ": an error occured in ongoing operation, signal error");
		}

		return success;
	}

	/**
	 * Called immediately after {@link IsuProxy.OngoingOperationHandler#completedOngoingOp(IsuProxy.OngoingOperation)}
	 * has been called when this operation has completed successfully.
	 */
	protected abstract void opCompleted();

	/**
	 * Returns whether setup succeeded; the result becomes the value of isStarted().
	 */
	protected abstract boolean startSubclass(BluetoothGattService service, GattActionQueue queue);
	
}
