package at.ixdavan.bauinf.utils;

/**
 * Interface for observers
 */
public interface Observer<E> {

    /**
     * Notify the observer about a certain change
     * @param change describes the change for which the observer was notified
     */
    void notify(E change);
}
