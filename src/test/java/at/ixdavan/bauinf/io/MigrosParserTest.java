package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A CAFM floor export: a semantic file (rooms, areas) naming its graphic file (drawing layers). */
public class MigrosParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setPrototypes() {
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		PolygonFactory.setPrototype(new PolygonGPL());
	}

	private static final String POLYGON = "<graphic><polygon><points><point x=\"0\" y=\"0\"/><point x=\"4000\" y=\"0\"/>"
			+ "<point x=\"4000\" y=\"2500\"/></points></polygon></graphic>";

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void readsRoomsAreasAndLayers() throws Exception {
		File semantic = write("floor.xml", "<export><hierarchy><object entitytype=\"Object.Floor.Floor\">"
				+ "<properties><property name=\"f:^Building-Object.Designation\" value=\"EG\"/></properties>"
				+ "<basegraphic ref=\"floor-graphic.xml\"/>"
				+ "<object entitytype=\"Object.Space.Space\"><properties><property name=\"Object.Id\" value=\"7\"/>"
				+ "<property name=\"Object.Label\" value=\"Shop\"/><property name=\"Object.Space.StdDbl04\" value=\"0.5\"/></properties>"
				+ POLYGON
				+ "<object entitytype=\"Object.Area.Area\"><properties><property name=\"Object.Id\" value=\"1\"/>"
				+ "<property name=\"Object.OID\" value=\"101\"/><property name=\"Object.IdParent\" value=\"7\"/></properties>"
				+ POLYGON + "</object></object></object></hierarchy></export>");
		write("floor-graphic.xml", "<drawing><document><elements>"
				+ "<line><start x=\"0\" y=\"0\"/><end x=\"4000\" y=\"0\"/><layer>Walls</layer><color rgb=\"ff0000\"/></line>"
				+ "<cell><elements><polyline><layer>Shelves</layer><points><point x=\"1000\" y=\"1000\"/>"
				+ "<point x=\"2000\" y=\"1500\"/></points><color rgb=\"00ff00\"/></polyline></elements></cell>"
				+ "</elements></document></drawing>");

		MigrosParserResult result = new MigrosParser().load(semantic);
		assertTrue(result.isSuccessfullLoaded());
		XmlRoom shop = result.getRooms().get(7);
		assertEquals("Shop", shop.getLabel());
		assertEquals("EG", shop.getVirtualFloorId());
		assertEquals(0.5, shop.getHeightLevel(), 0);
		XmlArea area = result.getAreas().get(101);
		assertEquals(7, area.getParent());
		assertEquals("height of its room", 0.5, area.getHeightLevel(), 0);
		assertEquals("millimetres become metres", new Vector2D(4, 2.5), area.getPoints().get(2));
		assertEquals(1, result.getLayers().get("Walls").size());
		// shapes inside a cell are read as well, once
		assertEquals(1, result.getLayers().get("Shelves").size());
	}

	@Test
	public void missingGraphicFileFailsTheLoad() throws Exception {
		File semantic = write("floor.xml", "<export><hierarchy><object entitytype=\"Object.Floor.Floor\">"
				+ "<properties/><basegraphic ref=\"missing.xml\"/></object></hierarchy></export>");
		assertFalse(new MigrosParser().load(semantic).isSuccessfullLoaded());
	}
}
