/*
 * Creates polygons from one shared Polygon prototype. setPrototype must be called at
 * initialization, because both newPolygon methods throw RuntimeException while no prototype is
 * set.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

public abstract class PolygonFactory {

	private static Polygon prototype;

	public static void setPrototype(Polygon prototype) {

		PolygonFactory.prototype = prototype;
	}

	public static Polygon newPolygon() {

		checkNonNullPrototype();
		return prototype.createPolygon();
	}

	public static Polygon newPolygon(List<? extends Vector2D> points) {

		checkNonNullPrototype();
		return prototype.createPolygon(points);
	}

	private final static void checkNonNullPrototype() {

		if( prototype == null ) {
			throw new RuntimeException(PolygonFactory.class.getName() + "#setPrototype(Polygon) must be called at initialization.");
		}
	}
}
