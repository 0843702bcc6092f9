package at.ixdavan.bauinf.utils;

import java.util.Vector;

/**
 * this class is similar to the {@link java.util.Observer} and {@link java.util.Observable} classes.
 * It allows a very flexible definition of the Observer interface (no limits for notify method signature, no Observer interface required at all)
 *
 * @param <ObserverType> an arbitrary Observer <code>class</code>
 */
public class ObserverManager2<ObserverType>
{
    private final Vector<ObserverType> observers;
    private final ObserverNotificator<ObserverType> notificator;

    /**
     * Snapshot array replaced on every change, so notifyAll and toString iterate without holding
     * the lock and never see a concurrent modification.
     */
    private ObserverType[] immutableObservers;

    public ObserverManager2(ObserverNotificator<ObserverType> notificator)
    {
        this.notificator = notificator;
        this.observers = new Vector<ObserverType>();

        updateImmutableCopy();
    }

    /**
     * notify all observers
     *
     * @param arguments the parameters needed for correct notification
     * @see ObserverNotificator#notify(Object, Object...)
     */
    public void notifyAll(Object... arguments)
    {
        // Reads the current snapshot; observers added or removed during notification take effect
        // only on the next call.
        for (ObserverType observer : immutableObservers)
            notificator.notify(observer, arguments);
    }

    /**
     * try to add observer, do nothing if observer is already in list of observers
     *
     * @param observer observer to be added
     * @return <code>true</code> if observer has been added
     */
    public boolean add(ObserverType observer)
    {
        synchronized (observers)
        {
            final boolean observerAdded;
            // The contains check and the add run under the same lock, so concurrent adds cannot
            // insert one observer twice.
            if (!observers.contains(observer))
            {
                observers.add(observer);
                updateImmutableCopy();

                observerAdded = true;
            } else
            {
                observerAdded = false;
            }

            return observerAdded;
        }
    }

    /**
     * remove specific observer from list of observers.
     *
     * @param observer the (unneeded) observer to be removed.
     * @return <code>true</code> if observer has been removed
     */
    public boolean remove(ObserverType observer)
    {
        synchronized (observers)
        {
            final boolean observerRemoved;
            observerRemoved = observers.remove(observer);
            updateImmutableCopy();

            return observerRemoved;
        }
    }

    /**
     * removes all observers from list.
     *
     * @return number of removed observers
     */
    public int removeAll()
    {
        synchronized (observers)
        {
            final int numOfObservers = observers.size();
            observers.clear();
            updateImmutableCopy();

            return numOfObservers;
        }
    }

    /**
     * returns number of observers.
     *
     * @return <code>int</code> number of observers
     */
    public int numOfObservers()
    {
        return observers.size();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb;
        sb = new StringBuilder("observers: ");
        sb.append(immutableObservers.length);
        sb.append(" ( ");
        for (ObserverType observer : immutableObservers)
        {
            sb.append(observer.toString());
            sb.append(", ");
        }
        sb.append(')');
        return sb.toString();
    }

    private void updateImmutableCopy()
    {
        //noinspection unchecked
        immutableObservers = observers.toArray((ObserverType[])new Object[observers.size()]);
    }
}
