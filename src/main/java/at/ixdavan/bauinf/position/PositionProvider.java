package at.ixdavan.bauinf.position;

/**
 * Represents a source of consecutive {@code TimestampedPosition} items.
 */
public interface PositionProvider {

    /**
     * Gets a general descriptive name for a provider type.
     * @return A general descriptive name for a provider type.
     */
    String getDescription();

    /**
     * Gets a short unique name in order to identify this provider among all other providers of the same type.
     * @return A short unique name in order to identify this provider among all other providers of the same type.
     */
    String getName();

    /**
     * Adds the specified listener to the set of current consumers.
     * @param consumer The consumer to be added.
     */
    public void addPositionConsumer(PositionConsumer consumer);

    /**
     * Removes the specified listener from the set of current consumers.
     * @param consumer The consumer to be removed.
     */
    public void removePositionConsumer(PositionConsumer consumer);
}
