package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.plausibility.PlausibilityManager;

/**
 * 
 * A {@link ProcessingPipeline} consisting of the given source, optionally followed by a {@link PlausibilityManager}.
 * 
 */
public class AbsolutePositionPipeline extends ProcessingPipeline {
    private PlausibilityManager plausibilityManager;

    public AbsolutePositionPipeline(PipeSource source, PlausibilityManager plausibilityManager) {
        // The source always comes first; the plausibility stage, when given, is added after it, so
        // positions pass the source before the check.
        add(source);
        if (plausibilityManager != null) {
            this.plausibilityManager = plausibilityManager;
            add(plausibilityManager);
        }
    }
}
