package at.ixdavan.bauinf.utils;

/**
 * An event queue that notifies all registered listeners with each processed event.
 */
public abstract class ObservableEventQeue<E, L> extends EventQueue<E> {
  private final ObserverManager2<L> listener;

  /**
   * Creates the queue with the given observer manager.
   */
  public ObservableEventQeue(ObserverManager2<L> observers) {
    this.listener = observers;
  }

  public final boolean addListener(L l) {
    return listener.add(l);
  }

  public final boolean removeListener(L l) {
    return listener.remove(l);
  }

  public final void removeAll() {
    listener.removeAll();
  }

  @Override
  protected final void cleanupForShutdown() {
    // Runs on shutdown so no listener stays registered after the queue stops.
    listener.removeAll();
  }

  @Override
  protected final void processEvent(E e) {
    // Listeners are notified only when at least one is registered; otherwise the event is dropped.
    if (listener.numOfObservers() > 0) {
      listener.notifyAll(e);
    }
  }

  public int numOfListeners() {
    return listener.numOfObservers();
  }
}
