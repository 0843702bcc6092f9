package at.ixdavan.bauinf.utils;

/**
 * This interface must be implemented for corresponding <code>ObserverType</code> classes for the usage of the {@link ObserverManager2} class.
 * @param <ObserverType> the <code>Type</code> of observer, is normally defined by particular need
 */
public interface ObserverNotificator<ObserverType>
{
    /**
     * execute an arbitrary notification corresponding to a given <code>Type</code>.
     * The "listener" or Observer founctionality of the object passed to this method must be already defined in the Caller-Provider (if there is a non-anonymous implementation of this interface)
     * @param observer The {@link ObserverType} that should be notified. The implementation must make sure that the object is of the expected inherited class.
     * @param arguments the arguments needed for the particular notification are specified by the caller, The implementation has the job to pass these arguments correctly to the <code>observer</code>
     */
    void notify(ObserverType observer, Object ... arguments);
}
