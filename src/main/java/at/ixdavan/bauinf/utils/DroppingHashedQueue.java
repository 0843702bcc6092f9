/*
 * Adds a hash-set mirror of the queue contents to DroppingQueue, so contains is a set lookup
 * rather than a scan of the queue. add, remove and clear change the queue and the set within one
 * block that holds the queue's lock, so the two stay in step.
 */
package at.ixdavan.bauinf.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A DroppingHashedQueue is a special implementation of a DroppingQueue,
 * which allows to use the contains() method with a hashing mechanism.
 *
 *
 */
public class DroppingHashedQueue<T> extends DroppingQueue<T> {

  private final Set<T> valueHash = Collections.synchronizedSet(new HashSet<>());
  private static final Logger log = Logger.getLogger(DroppingHashedQueue.class);

  public DroppingHashedQueue(int size) {
    super(size);
  }

  @Override
  public boolean contains(T value) {
    return valueHash.contains(value);
  }

  @Override
  public T add(T newValue) {
    T droppedValue = null;
    synchronized (queue) {
      droppedValue = super.add(newValue);
      // The dropped oldest element leaves the set before the new one is added, so a new value
      // equal to the dropped one stays in the set.
      if (droppedValue != null) valueHash.remove(droppedValue);
      valueHash.add(newValue);
    }
    return droppedValue;
  }

  @Override
  public T remove() {
    T droppedValue = null;
    synchronized (queue) {
      droppedValue = super.remove();
      if (droppedValue != null) valueHash.remove(droppedValue);
    }
    return droppedValue;
  }

  @Override
  public void clear() {
    synchronized (queue) {
      super.clear();
      valueHash.clear();
    }
    log.debug("queue resetted");
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
