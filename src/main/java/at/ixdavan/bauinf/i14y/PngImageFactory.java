/*
 * Creates PngImage objects through a shared prototype's create methods. setPrototype must be
 * called first, because both create methods throw RuntimeException while no prototype is set.
 */
package at.ixdavan.bauinf.i14y;

import java.io.InputStream;

public class PngImageFactory {

	private static PngImage prototype;

	public static void setPrototype(PngImage prototype) {

		PngImageFactory.prototype = prototype;
	}

	public static PngImage create(byte[] pngBytes) {

		checkNonNullPrototype();
		return prototype.create(pngBytes);
	}

	public static PngImage create(InputStream pngInputStream) {

		checkNonNullPrototype();
		return prototype.create(pngInputStream);
	}

	private static final void checkNonNullPrototype() {

		if( prototype == null ) {
			throw new RuntimeException(PngImageFactory.class.getName() + "#setPrototype(PngImage) must be called at initialization.");
		}
	}
}
