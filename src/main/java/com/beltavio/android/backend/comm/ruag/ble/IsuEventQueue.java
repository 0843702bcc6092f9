/*
 * Decouples producers of ISU events from IsuEventListener observers. Each public method wraps its
 * arguments in an IsuEvent tagged with an EventType and queues it. The notificator later reads the
 * tag and calls the matching listener method with the payload cast to the right type.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.utils.ObservableEventQeue;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

class IsuEventQueue extends ObservableEventQeue<IsuEventQueue.IsuEvent, IsuEventListener> {
  private IsuEventQueue() {
    super(new ObserverManager2<>(new MyNotificator()));
  }

  public static IsuEventQueue createStarted() {
    // The cast back to IsuEventQueue relies on startAsDaemon returning the same queue instance it
    // was called on.
    return (IsuEventQueue) new IsuEventQueue().startAsDaemon("ISU lib-event/eror queue");
  }

  public synchronized void eventReceived(final IsuProxy isu, final LibEvent event) {
    super.queue(new IsuEvent(isu, IsuEvent.EventType.EVENT_RECEIVED, event));
  }

  public synchronized void errorReceived(final IsuProxy isu, final Error error) {
    super.queue(new IsuEvent(isu, IsuEvent.EventType.ERROR_RECEIVED, error));
  }

  public synchronized void batteryStateReceived(final IsuProxy isu, final BatteryState batteryState) {
    super.queue(new IsuEvent(isu, IsuEvent.EventType.BATTERY_STATE_RECEIVED, batteryState));
  }

  private static class MyNotificator implements ObserverNotificator<IsuEventListener> {
    @Override
    public void notify(IsuEventListener isuEventListener, Object... args) {
      // The queued IsuEvent is expected as the first notification argument. eventData is cast
      // according to eventType, so a tag and payload that disagree would raise a
      // ClassCastException.
      final IsuEvent event = (IsuEvent) args[0];
      switch (event.eventType) {
        case EVENT_RECEIVED:
          isuEventListener.eventReceived(event.isu, (LibEvent) event.eventData);
          break;
        case ERROR_RECEIVED:
          isuEventListener.errorReceived(event.isu, (Error) event.eventData);
          break;
        case BATTERY_STATE_RECEIVED:
          isuEventListener.batteryStateReceived(event.isu, (BatteryState) event.eventData);
          break;
        default:
          // Cannot be reached with the three current EventType values; it guards against a new
          // type added without a dispatch case.
          throw new RuntimeException("unknown event: " + event.eventType);
      }
    }
  }

  /**
   * container for a single ISU-event
   */
  protected static class IsuEvent {
    private final IsuProxy isu;
    private final IsuEvent.EventType eventType;
    /**
     * An untyped payload whose real type is fixed by eventType: LibEvent, Error or BatteryState.
     */
    private final Object eventData;

    IsuEvent(IsuProxy isu, EventType eventType, Object eventData) {
      this.isu = isu;
      this.eventType = eventType;
      this.eventData = eventData;
    }

    private enum EventType {
      EVENT_RECEIVED,
      ERROR_RECEIVED,
      BATTERY_STATE_RECEIVED
    }
  }
}
