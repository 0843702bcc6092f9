/*
 * Round-trips a small building model through the IPS XML writer and parser and checks what comes
 * back. createModel builds one region with one building whose floor, created with id 1, holds two
 * 4 m squares side by side. The squares are joined by a door, the floor has an 8 by 4 m outline
 * with one exit, and the region has a standard world mapping; square makes each room. The first
 * test writes this model to a temporary file, reads it back and verifies it, then compares the
 * serialized bytes, rooms, links, door, exit and georeference. The other tests edit the serialized
 * XML as text and parse it through parse, strictly or leniently, and assertRejected expects strict
 * parsing to throw IllegalArgumentException.
 */
package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Outline;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class IPSModelTest {

	/**
	 * JUnit gives each test a fresh temporary folder and deletes it afterwards, so the written
	 * model file never outlives its test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A square area of 4 lines; with linkCorners the meeting line ends link each other. */
	private static Area square(int id, double x, double y, boolean linkCorners) {
		double[][] c = { { x, y }, { x + 4, y }, { x + 4, y + 4 }, { x, y + 4 } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 4; i++) {
			Line l = new Line(i);
			l.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
			lines.add(l);
		}
		if (linkCorners) {
			for (int i = 0; i < 4; i++) {
				Point end = lines.get(i).getP2(), start = lines.get((i + 1) % 4).getP1();
				end.addLink(start);
				start.addLink(end);
			}
		}
		Area a = new Area(id);
		a.setBorder(lines);
		a.setHeight(0.5);
		a.setRoomLabel("room " + id);
		return a;
	}

	private static Region createModel() {
		Region region = new Region(0);
		Building building = new Building(0);
		building.setLabel("main");
		Floor floor = new Floor(1);
		// Room a covers x from 0 to 4 and room b x from 4 to 8, and only a gets linked corners.
		Area a = square(0, 0, 0, true), b = square(1, 4, 0, false);
		floor.addChild(a);
		floor.addChild(b);
		// a's right side and b's left side: a door
		floor.addConnection(a.getChild(1), b.getChild(3), Connection.LinePair.PairType.DOOR);
		Outline outline = new Outline();
		outline.setHeight(0.5);
		List<Outline.Line> border = new ArrayList<Outline.Line>();
		double[][] c = { { 0, 0 }, { 8, 0 }, { 8, 4 }, { 0, 4 } };
		for (int i = 0; i < 4; i++)
			border.add(new Outline.Line(new Vector2D(c[i][0], c[i][1]), new Vector2D(c[(i + 1) % 4][0], c[(i + 1) % 4][1])));
		// Only that bottom side is an exit, and the read-back test checks this flag.
		border.get(0).setIsExit(true);
		outline.setBorder(border);
		floor.setOutline(outline);
		building.addChild(floor);
		region.addChild(building);
		// The origin's altitude of 350.0 reappears as the serialized elevation attribute that the
		// below-sea-level test replaces.
		region.setCoordMapping(LocalToWorldMapping.createStandardMapping(new Coordinate(533000.0, 5212000.0, "T", 33, 350.0)));
		return region;
	}

	/** Written, read back and verified: the same document comes out again. */
	@Test
	public void writesReadsAndVerifiesModel() throws Exception {
		Region model = createModel();
		File file = tmp.newFile("model.xml");
		IPSBuilder.saveToFile(file, model, true, true);
		assertTrue(new IPSFileFilter().accept(file));

		Region read = IPSParser.parseFile(file, new IPSValidator.DummyValidator());
		assertTrue(IPSVerifier.isModelCorrect(read, true));
		// Comparing the serialized bytes of the original and the parsed model checks the whole
		// document at once; the field checks below then show what part would differ.
		assertArrayEquals(IPSBuilder.serializeToByteArray(model, true, true), IPSBuilder.serializeToByteArray(read, true, true));

		// The building's only floor was created with id 1, and getChild(1) still finds it, so the
		// lookup goes by id and not by position.
		Floor floor = read.getChild(0).getChild(1);
		Area a = floor.getChild(0);
		assertEquals("room 0", a.getRoomLabel());
		assertEquals(1, a.getConnectedAreas().size());
		assertTrue(a.getConnectedAreas().contains(floor.getChild(1)));
		assertEquals(Connection.LinePair.PairType.DOOR, floor.getConnection(a.getChild(1), floor.getChild(1).getChild(3))
				.iterator().next().type);
		assertEquals(1, a.getChild(0).getP1().getLinks().size());
		assertTrue(floor.getOutline().getBorder().get(0).isExit());
		assertTrue(read.isGlobalized());
		// Both mappings take local (3, 2, 0), a point inside room a, to global coordinates, and
		// the two results must agree to within 1e-6.
		Coordinate expected = model.getCoordMapping().toGlobal(new Vector3D(3, 2, 0));
		Coordinate actual = read.getCoordMapping().toGlobal(new Vector3D(3, 2, 0));
		assertEquals(expected.getEasting(), actual.getEasting(), 1e-6);
		assertEquals(expected.getNorthing(), actual.getNorthing(), 1e-6);
	}

	/** A model below sea level, its elevations a centimetre apart, is read back georeferenced. */
	@Test
	public void readsModelGeoreferencedBelowSeaLevel() throws Exception {
		// Every elevation attribute holding 350.0 becomes -2.0.
		String xml = new String(IPSBuilder.serializeToByteArray(createModel(), true, true), "UTF-8")
				.replace("elevation=\"350.0\"", "elevation=\"-2.0\"");
		// Then only the first of them is changed to -2.01, so the elevations differ by 0.01.
		// Strict parsing must still accept the model as georeferenced, with an altitude of -2.0
		// within 0.01 at (3, 2, 0).
		Region read = parse(xml.replaceFirst("elevation=\"-2.0\"", "elevation=\"-2.01\""), null, false);
		assertTrue(read.isGlobalized());
		assertEquals(-2.0, read.getCoordMapping().toGlobal(new Vector3D(3, 2, 0)).getAltitude(), 0.01);
	}

	/**
	 * The tests below pass the lenient flag to decide between a throwing and a tolerant parse, and
	 * they pass null as validator unless a rejecting one is under test.
	 */
	private static Region parse(String xml, IPSValidator validator, boolean lenient) throws Exception {
		return IPSParser.parseFile(new ByteArrayInputStream(xml.getBytes("UTF-8")), validator, lenient);
	}

	/**
	 * The method passes only if strict parsing throws IllegalArgumentException. A returned model
	 * fails it, and any other exception escapes the test.
	 */
	private static void assertRejected(String xml, IPSValidator validator) throws Exception {
		try {
			parse(xml, validator, false);
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** A dangling reference or a model the verifier rejects throws, unless lenient. */
	@Test
	public void strictParsingRejectsBrokenModels() throws Exception {
		String xml = new String(IPSBuilder.serializeToByteArray(createModel(), true, true), "UTF-8");

		// One link reference in the written XML is changed to name an element the model does not
		// have.
		String dangling = xml.replace("ref=\"0.0.1.0.1.0\"", "ref=\"0.0.1.0.9.0\"");
		assertRejected(dangling, null);
		assertEquals(0, parse(dangling, null, true).getChild(0).getChild(1).getChild(0).getChild(0).getP2().getLinks().size());

		// Only the first height attribute in the document is removed.
		String noHeight = xml.replaceFirst(" height=\"0.5\"", "");
		assertRejected(noHeight, null);
		// Lenient parsing still yields both areas on floor 1.
		assertEquals(2, parse(noHeight, null, true).getChild(0).getChild(1).getChildren().size());

		// A validator that rejects every document must make even the unchanged XML fail strict
		// parsing.
		assertRejected(xml, new IPSValidator.DummyValidator() {
			@Override
			public boolean isValid(Document doc) {
				return false;
			}
		});
	}
}
