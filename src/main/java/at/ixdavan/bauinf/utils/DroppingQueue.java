package at.ixdavan.bauinf.utils;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A DroppingQueue has a certain maximum capacity.
 * On overflow the argument is enqueued and the oldest one is dropped.
 *
 */
public class DroppingQueue<T> {

  protected final ArrayBlockingQueue<T> queue;
  protected final int capacity;
  private static final Logger log = Logger.getLogger(DroppingQueue.class);

  public DroppingQueue(int size) {
    capacity = size;
    queue = new ArrayBlockingQueue<T>(size);
  }

  public boolean contains(T value) {
    return queue.contains(value);
  }

  public int size() {
    return queue.size();
  }

  public int capacity() {
    return capacity;
  }

  public T peek() {
    return queue.peek();
  }

  /**
   * Adds the element to this queue.
   *
   * @param newValue
   *          the value that will be added
   * @return the dropped element or null, if there was no dropping
   */
  public T add(T newValue) {
    T droppedValue = null;
    synchronized (queue) {

      // With the queue full, the oldest element is removed first so the offer below always
      // succeeds.
      if (queue.remainingCapacity() < 1) {
        droppedValue = queue.poll();
        log.debug("queue overflow, element discarded");
      }
      queue.offer(newValue);
    }

    return droppedValue;
  }

  /**
   * Removes and returns the oldest element of the queue.
   *
   * @return the oldest element in the queue. Returns null if the queue is
   *         empty.
   */
  public T remove() {
    // Not inside the queue lock, so it can run between the full-check and the offer of a
    // concurrent add().
    return queue.poll();
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /**
   * Clears the queue.
   */
  public void clear() {
    synchronized (queue) {
      queue.clear();
    }
    log.debug("queue resetted");
  }

  @Override
  public String toString() {
    return queue.toString();
  }
}
