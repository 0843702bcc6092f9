package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class KmlAndGeoreferenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Area area(int id, Area.AreaType type) {
		double[][] c = { { 0, 0 }, { 4, 0 }, { 4, 4 } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 3; i++) {
			Line l = new Line(i);
			l.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 3][0], c[(i + 1) % 3][1]));
			lines.add(l);
		}
		Area a = new Area(id);
		a.setBorder(lines);
		a.setAreaType(type);
		a.setHeight(2.0);
		a.setLabel("room <" + id + ">");
		return a;
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/** Constant-height rooms of a globalized model become closed KML line strings. */
	@Test
	public void exportsGlobalizedRoomsAsKml() throws Exception {
		Region region = new Region(0);
		Building b = new Building(0);
		Floor f = new Floor(0);
		f.addChild(area(0, Area.AreaType.FLAT));
		f.addChild(area(1, Area.AreaType.RAMP));
		b.addChild(f);
		region.addChild(b);
		try {
			KmlUtil.createKml(region, "plan");
			fail("identity mapping accepted");
		} catch (IllegalArgumentException expected) {
		}
		LocalToWorldMapping mapping = LocalToWorldMapping.createStandardMapping(new Coordinate(533000.0, 5212000.0, "T", 33, 350.0));
		region.setCoordMapping(mapping);

		File kml = write("plan.kml", KmlUtil.createKml(region, "plan"));
		assertTrue(KmlUtil.KML_FILE_FILTER.accept(kml));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
		assertEquals(1, doc.getElementsByTagName("Placemark").getLength());
		assertEquals("room <0>", doc.getElementsByTagName("name").item(1).getTextContent());
		String[] coords = doc.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
		assertEquals("closed ring", 4, coords.length);
		assertEquals(coords[0], coords[3]);
		Coordinate corner = mapping.toGlobal(new Vector3D(4, 0, 2.0));
		String[] lonLatAlt = coords[1].split(",");
		assertEquals(corner.getLongitude(), Double.parseDouble(lonLatAlt[0]), 1e-9);
		assertEquals(corner.getLatitude(), Double.parseDouble(lonLatAlt[1]), 1e-9);
		assertEquals(352.0, Double.parseDouble(lonLatAlt[2]), 1e-6);
	}

	/** Pixel to coordinate lists: comments and blank lines skipped, bad lines collected. */
	@Test
	public void readsPixelToCoordinateMapping() throws Exception {
		PixelToCoordMappingFile file = new PixelToCoordMappingFile(write("map.txt",
				"# x y lat lon\n\n 10 20 47.07 15.44\n30 40 -1.5e1 150\n10 x 47 15\n"));
		List<PixelToCoordMappingFile.PixelCoordinate> points = file.parse();
		assertEquals(2, points.size());
		assertEquals(20, points.get(0).PIXEL_Y);
		assertEquals(47.07, points.get(0).LATITUDE, 0);
		assertEquals(-15.0, points.get(1).LATITUDE, 0);
		assertEquals(Arrays.asList("10 x 47 15"), file.getUnparseableLines());
	}
}
