package at.ixdavan.bauinf.player;

/**
 * Interface for listeners, which are notified when a {@link Player}'s state has changed.
 */
public interface PlayerListener {

    /**
     * Called after a player has been started to play data.
     */
    void started(Player player);

    /**
     * A player has finished (played all data or has been stopped).
     */
    void finished(Player player);

    /**
     * Called by the player after it has paused playing data.
     */
    void paused(Player player);

    /**
     * Called by the player after it has continued playing data.
     */
    void continued(Player player);
}
