package at.ixdavan.bauinf.player;

/**
 * Adapter that implements the {@link PlayerListener} interface. All methods are not doing anything; subclasses
 * override only the methods they are interested in.
 */
public abstract class PlayerAdapter implements PlayerListener {

    @Override
    public void continued(Player player) {
        // IGNORE
    }

    @Override
    public void finished(Player player) {
        // IGNORE
    }

    @Override
    public void paused(Player player) {
        // IGNORE
    }

    @Override
    public void started(Player player) {
        // IGNORE
    }

}
