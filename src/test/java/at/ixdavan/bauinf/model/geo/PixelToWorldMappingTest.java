package at.ixdavan.bauinf.model.geo;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import org.junit.Test;

/** A geo-referenced picture: its pixels to world coordinates and back. */
public class PixelToWorldMappingTest {

	@Test
	public void mapsPixelsToTheGivenCornersAndBack() {
		Coordinate lowerLeft = new Coordinate(47.0700, 15.4400), upperRight = new Coordinate(47.0709, 15.4413);
		Picture picture = new Picture(new PictureFile(new byte[] { 1 }), "plan", "", lowerLeft, upperRight, 101, 101);
		PixelToWorldMapping mapping = new PixelToWorldMapping(picture);

		// within a metre: the corners are fitted as a scaled and turned square
		Coordinate ul = mapping.toGlobal(new Vector2D(0, 0));
		assertEquals(47.0709, ul.getLatitude(), 1e-5);
		assertEquals(15.4400, ul.getLongitude(), 1e-5);
		Coordinate lr = mapping.toGlobal(new Vector2D(100, 100));
		assertEquals(47.0700, lr.getLatitude(), 1e-5);
		assertEquals(15.4413, lr.getLongitude(), 1e-5);
		Vector2D center = mapping.toLocal(new Coordinate(47.07045, 15.44065));
		assertEquals(50, center.x, 1e-6);
		assertEquals(50, center.y, 1e-6);
	}
}
