/*
 * Marks a position consumer as a pipeline element, adding no members of its own.
 */
package at.ixdavan.bauinf.position;

public interface PipeSink extends PositionConsumer, PipeElement {

}
