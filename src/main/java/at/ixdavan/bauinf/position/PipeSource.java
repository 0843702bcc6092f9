/*
 * Marks a position producer as a pipeline element, adding no members of its own.
 */
package at.ixdavan.bauinf.position;

public interface PipeSource extends PositionProducer, PipeElement {

}
