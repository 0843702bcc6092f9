/*
 * Serialises Bluetooth GATT operations so that at most one is outstanding at a time. Callers queue
 * reads, writes and service discovery as GattAction objects. A daemon thread issues the head
 * action once the previous one has completed and a short spacing has passed. The GATT callback
 * path must report each finished operation through actionCompleted, which matches it against the
 * head by type and object identity, removes it and wakes the thread. reconnected() reissues a head
 * action that was in flight before the link dropped.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class GattActionQueue {
	
	/**
	 * Upper bound of the queue; queueAction uses non-blocking offer, so actions beyond it are
	 * dropped with an error instead of blocking the caller.
	 */
	private static final int MAX_PENDING_GATT_ACTIONS = 1000;
	private static final Logger log = Logger.getLogger(GattActionQueue.class);
	
	private final DelayedActionStarter actionStarter;
	private final BlockingQueue<GattAction> pendingActions;
	/**
	 * Assigned once through setGatt; until then the starter thread issues nothing and logs an
	 * error on each attempt.
	 */
	private BluetoothGatt gatt;
	
	public GattActionQueue() {
		pendingActions = new ArrayBlockingQueue<GattActionQueue.GattAction>(MAX_PENDING_GATT_ACTIONS);
		actionStarter = new DelayedActionStarter();
		// The starter runs from construction onward, so actions can be queued before the GATT is
		// set and are issued once it is available.
		final Thread starterThread = new Thread(actionStarter, "delayed action starter");
		starterThread.setDaemon(true);
		starterThread.start();
	}
	
	public void setGatt(BluetoothGatt gatt) {
		if(this.gatt != null) {
			throw new IllegalStateException("GATT has already been set");
		}
		
		this.gatt = gatt;
	}
	
	public BluetoothGatt getGatt() {
		return gatt;
	}
	
	public void shutdown() {
		// Stops the starter before clearing the queue and closing the GATT, so no new action is
		// issued against a closed connection.
		actionStarter.shutdown();
		pendingActions.clear();
		final BluetoothGatt gatt = this.gatt;
		if(gatt != null) {
			gatt.close();
		}
	}
	
	public int size() {
		return pendingActions.size();
	}
	
	/**
	 * Notifies this queue that it should proceed with the next action since connection to gatt
	 * proper has been established again.
	 */
	public void reconnected() {
		final GattAction nextAction = pendingActions.peek();
		if(nextAction != null) {
			// An action that was in flight when the link dropped is set back to PENDING, because
			// the starter only issues actions in that state.
			if(nextAction.state == GattAction.State.INITIATED) {
				// set back to pending so the action is restarted by the actionStarter
				nextAction.state = GattAction.State.PENDING;
			}
			actionStarter.startNextAction();
		}
	}
	
	/**
	 * Returns how many actions were discarded, counted just before clearing.
	 */
	public int clear() {
		final int nrOfPendingAction = pendingActions.size();
		pendingActions.clear();
		return nrOfPendingAction;
	}
	
	public void queueRead(BluetoothGattCharacteristic characteristic) {
		// Reads of the library-state characteristic are dropped with a warning and never queued.
		if(characteristic.getUuid().equals(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID)) {
			log.warn("libState cannot be ready yet");
		} else {
			queueAction(new GattAction(GattAction.Type.CHARACTERISTIC_READ, characteristic, null));
		}
	}
	
	public void queueWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
		queueAction(new GattAction(GattAction.Type.CHARACTERISTIC_WRITE, characteristic, value));
	}
	
	private void queueRead(BluetoothGattDescriptor descriptor) {
		queueAction(new GattAction(GattAction.Type.DESCRIPTOR_READ, descriptor, null));
	}
	
	private void queueWrite(BluetoothGattDescriptor descriptor, byte[] value) {
		queueAction(new GattAction(GattAction.Type.DESCRIPTOR_WRITE, descriptor, value));
	}

	public void queueDiscoverServices() {
		queueAction(new GattAction(GattAction.Type.SERVICES_DISCOVER, null, null));
	}

	public void queueWriteForNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		
		boolean success = false;
		
		final BluetoothGatt gatt = this.gatt;
		if(gatt != null) {
			// Without a GATT, success stays false, so nothing is queued and an error is logged.
			success = gatt.setCharacteristicNotification(characteristic, enable);
		}
		
		if(success) {
			final BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(CharacteristicCollection.STANDARD_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
			
			// The descriptor write is queued only after local notification was set successfully;
			// the remote side changes when the queued write is issued.
			queueWrite(clientConfig, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
				BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			
		} else {
			log.error("could not set notification to " + enable + " on " + CharacteristicCollection.uuidToName(characteristic.getUuid()));
		}
	}

	private void queueAction(GattAction action) {
		// Each action object can be queued only once; a second queueAction on it throws
		// IllegalStateException.
		action.assertState(GattAction.State.CREATED);
		
		synchronized (pendingActions) {
			if(pendingActions.offer(action)) {
				action.state = GattAction.State.PENDING;
				log.debug("action queued: " + action);
			} else {
				log.error("could not queue GATT action, too many pending actions: " + pendingActions.size());
			}
		}
		
		// Wakes the starter even when offer failed; it then just re-examines the unchanged head.
		actionStarter.startNextAction();
	}
	
	public boolean actionCompleted(GattAction.Type actionType, Object gattObject) {
		
		synchronized (pendingActions) {
			final GattAction completedAction = pendingActions.peek();
			final boolean success;
			if(completedAction != null) {
				// Matching uses reference identity of the GATT object, so the callback must pass
				// the same characteristic or descriptor instance that was queued.
				if(completedAction.equals(actionType, gattObject)) {
					success = true;
					pendingActions.remove();
					completedAction.state = GattAction.State.HANDLED_COMPLETELY;
					log.debug("pending action completed: " + completedAction);
					
					// Records the completion time, which begins the spacing before the next action
					// is issued.
					actionStarter.actionCompleted();
				} else {
					log.error("pending action " + completedAction + " does not match completed action: " + actionType + ", " + gattObject);
					success = false;
				}
			} else {
				log.error("no action in pending queue to match completed action: " + actionType);
				success = false;
			}
			
			return success;
		}
		
	}
	
	/**
	 * Loop that decides when to issue the head action, based on the completion and start
	 * timestamps and the head's state; it is woken by notify from queueAction, actionCompleted,
	 * reconnected and shutdown.
	 */
	private class DelayedActionStarter implements Runnable {

		private static final long NO_ACTION_WAIT_TIMEOUT = 1000;
		private static final long TIME_BETWEEN_ACTIONS = 20;
		
		private final Logger log = Logger.getLogger(DelayedActionStarter.class);
		
		private boolean shutdown = false;
		
		/**
		 * Both timestamps start at construction time, so the first action can go out once 20 ms
		 * have passed.
		 */
		private long lastCompletedTimestamp = System.currentTimeMillis();
		private long lastStartedTimestamp = lastCompletedTimestamp;
		
		public DelayedActionStarter() {
			
		}
		
		@Override
		public void run() {
			while(!shutdown) {
				try {
					final long currentTime = System.currentTimeMillis();
					// True only if no started action is outstanding and more than 20 ms have
					// passed since the last completion.
					final GattAction headAction = pendingActions.peek();
					// An INITIATED head means a GATT call is still outstanding, so nothing new is
					// started until actionCompleted removes it.
					final boolean actionOutstanding = headAction != null && headAction.state == GattAction.State.INITIATED;
					final long timeSinceLastCompleted = currentTime - lastCompletedTimestamp;
					boolean pastMiniumTimeSinceLastCompleted = !actionOutstanding && timeSinceLastCompleted > TIME_BETWEEN_ACTIONS;
					long waitTime = NO_ACTION_WAIT_TIMEOUT;
					if(headAction != null && !actionOutstanding && !pastMiniumTimeSinceLastCompleted) {
						// Example: the head is pending and the last completion was 5 ms ago, so
						// the wait is min(1000, 20 - 5 + 1) = 16 ms. This wakes just after the 20
						// ms spacing has passed.
						waitTime = Math.min(NO_ACTION_WAIT_TIMEOUT, TIME_BETWEEN_ACTIONS - timeSinceLastCompleted + 1);
					}
					// Example: with no start in over 1000 ms, an attempt is made even if the
					// spacing test fails. startNextActionInternal still only issues a PENDING
					// head.
					boolean currentActionExceedsWaitTimeout = currentTime - lastStartedTimestamp > NO_ACTION_WAIT_TIMEOUT;
					
					if(pastMiniumTimeSinceLastCompleted || currentActionExceedsWaitTimeout) {
						startNextActionInternal();
						// Updated on every attempt, including ones that found nothing to issue, so
						// the timeout counts from the last attempt.
						lastStartedTimestamp = currentTime;
					}
					
					synchronized (this) {
						// Woken early by startNextAction, actionCompleted or shutdown; otherwise
						// polls once a second, or sooner while the spacing after a completion runs.
						this.wait(waitTime);
					}
					
				} catch (InterruptedException e) {
					log.debug("interruption occured");
				} catch (Exception e) {
					log.error("exception on delayed action starter", e);
				}
			}
			
			log.info("shutdown completed");
		}
		
		public synchronized void startNextAction() {
			this.notify();
		}
		
		public synchronized void actionCompleted() {
			lastCompletedTimestamp = System.currentTimeMillis();
			this.notify();
		}
		
		public synchronized void shutdown() {
			shutdown  = true;
			this.notify();
		}
		
		private synchronized void startNextActionInternal() {
			final GattAction nextAction = pendingActions.peek();
			// Each pass with queued actions but no GATT only logs an error; the actions stay
			// queued.
			if(nextAction != null && gatt != null) {
				// INITIATED heads are skipped so that an outstanding GATT call is never issued
				// twice.
				if(nextAction.state == GattAction.State.PENDING) {
					boolean success = false;
					boolean setValueSuccess = true;
					
					switch (nextAction.type) {
					case CHARACTERISTIC_READ:
						success = gatt.readCharacteristic((BluetoothGattCharacteristic)nextAction.gattObject);
						break;
					case CHARACTERISTIC_WRITE:
						final BluetoothGattCharacteristic gattRoleCharacteristic = (BluetoothGattCharacteristic)nextAction.gattObject;
	
						// An empty write value skips setValue, so the characteristic keeps
						// whatever value it already holds and that value is written.
						if(nextAction.writeValue.length > 0) {
							if(!gattRoleCharacteristic.setValue(nextAction.writeValue)) {
								log.error("could not set value on characteristic " + CharacteristicCollection.uuidToName(gattRoleCharacteristic.getUuid()));
								setValueSuccess = false;
							}
						}
						
						if(setValueSuccess) {
							success = gatt.writeCharacteristic(gattRoleCharacteristic);
						}
						break;
					case DESCRIPTOR_READ:
						success = gatt.readDescriptor((BluetoothGattDescriptor)nextAction.gattObject);
						break;
					case DESCRIPTOR_WRITE:
						final BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)nextAction.gattObject;
	
						if(nextAction.writeValue.length > 0) {
							if(!descriptor.setValue(nextAction.writeValue)) {
								log.error("could not set value on descriptor " + CharacteristicCollection.uuidToName(descriptor.getUuid()));
								setValueSuccess = false;
							}
						}
						
						if(setValueSuccess) {
							success = gatt.writeDescriptor(descriptor);
						}
						break;
					case SERVICES_DISCOVER:
						success = gatt.discoverServices();
						break;
					default:
						throw new IllegalStateException("unknown action type: " + nextAction.type);
					}
	
					// When initiation fails the action stays PENDING at the head and is tried
					// again on a later pass.
					if(success) {
						nextAction.state = GattAction.State.INITIATED;
						log.debug("initiated next action: " + nextAction);
					} else {
						log.error("could not initiate action: " + nextAction);
					}
				}
			} else if(gatt == null) {
				log.error("not GATT instance available to perform actions");
			}
		}
		
	}
	
	public static class GattAction {
		
		/**
		 * Lifecycle: CREATED on construction, PENDING once queued, INITIATED once the GATT call
		 * was accepted, and HANDLED_COMPLETELY once removed by actionCompleted.
		 */
		private enum State {
			CREATED, PENDING, INITIATED, HANDLED_COMPLETELY
		}
		
		public enum Type {
			SERVICES_DISCOVER, CHARACTERISTIC_READ, CHARACTERISTIC_WRITE, DESCRIPTOR_READ, DESCRIPTOR_WRITE
		}
		
		public final Object gattObject;
		public final Type type;
		public final byte[] writeValue;
		
		private State state = State.CREATED;
		
		GattAction(Type type, Object gattObject, byte[] writeValue) {
			this.type = type;
			this.gattObject = gattObject;
			this.writeValue = writeValue;
		}
		
		public boolean equals(Type actionType, Object gattObject) {
			// An overload, not Object.equals: it compares the type and the reference identity of
			// the GATT object.
			return this.type == actionType && this.gattObject == gattObject;
		}
		
		public void assertState(State expectedState) {
			if(state != expectedState) {
				throw new IllegalStateException("expected/current state: " + expectedState + "/" + state);
			}
		}
		
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder("GattAction ");
			builder.append(type.toString());
			final UUID uuid = getUuidOrNull();
			if(uuid != null) {
				builder.append(' ');
				builder.append(CharacteristicCollection.uuidToName(uuid));
				builder.append(" uuid=");
				builder.append(uuid.toString());
			} else {
				builder.append(" no-uuid");
			}
			
			return builder.toString();
		}

		private UUID getUuidOrNull() {
			final UUID uuid;
			// Service discovery has no GATT object, so it falls to the null branch and is printed
			// as no-uuid.
			if(type == Type.CHARACTERISTIC_READ || type == Type.CHARACTERISTIC_WRITE) {
				uuid = ((BluetoothGattCharacteristic)gattObject).getUuid();
			} else if(type == Type.DESCRIPTOR_READ || type == Type.DESCRIPTOR_WRITE) {
				uuid = ((BluetoothGattDescriptor)gattObject).getUuid();
			} else {
				uuid = null;
			}
			return uuid;
		}
		
		
	}

}
