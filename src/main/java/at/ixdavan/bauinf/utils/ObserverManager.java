package at.ixdavan.bauinf.utils;

import java.util.Observable;

/**
 * Observable Wrapper to notify <code>Observer</code>
 */
public class ObserverManager<O extends Observer<E>, E> extends Observable {
    public void addObserver(O observer) {
        // Each call wraps the observer in a new ObserverWrapper, so adding the same observer twice
        // registers it twice; Observable only filters out wrappers that are equal to one already
        // registered.
        super.addObserver(new ObserverWrapper(observer));
    }

    public void deleteObserver(O observer) {
        // Removal works only because ObserverWrapper.equals compares the wrapped observers, so a
        // fresh wrapper matches the one stored by addObserver.
        super.deleteObserver(new ObserverWrapper(observer));
    }

    /**
     * might lead to class cast exception, if used incorrectly
     */
    @Override
    @SuppressWarnings("unchecked")
    public void notifyObservers(Object change) {
        notifyAll((E) change);
    }


    /**
     * notify all <code>Observers</code>
     * @param change describes the change for which the <code>Observers</code> were notified
     */
    public void notifyAll(E change) {
        // Observable.notifyObservers does nothing unless the changed flag is set, so it must be
        // set right before every notification.
        setChanged();
        super.notifyObservers(change);
    }

    private class ObserverWrapper implements java.util.Observer
    {
        private final O observer;

        public ObserverWrapper(O observer) {
            this.observer = observer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void update(Observable observable, Object data) {
            observer.notify((E) data);
        }

        /**
         * equals is overridden without hashCode; only the equality check used by Observable's add
         * and delete relies on it.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ObserverManager<?, ?>.ObserverWrapper)
                return ((ObserverWrapper)obj).observer.equals(observer);
            return false;
        }
    }
}
