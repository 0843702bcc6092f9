package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.AlgorithmInteraction;

public interface PositionProducer extends PositionProvider {

    public PositionTrack getTrack();

    public AlgorithmInteraction getAlgorithmInteraction();

    /**
     * Throws IllegalStateException when globalization is not allowed, for example when the
     * producer is already globalized.
     */
    public void globalizeTrack(LocalToWorldMapping globalizationConfiguration) throws IllegalStateException;

    /**
     * Returns true if this producer is already "globalized".
     */
    public boolean isGlobalized();

    /**
     * Returns the local to world mapping if it was "globalized".
     */
    public LocalToWorldMapping getGlobalizationMapping();

    /**
     * Stops producing positions.
     */
    public void stop();

}
