package at.ixdavan.bauinf.position;

/**
 * Marker interface to mark those elements that are part of the pipeline that is used in
 * {@link AbstractPositionTrackModificater}.
 *
 */
public interface PipeElement {

}
