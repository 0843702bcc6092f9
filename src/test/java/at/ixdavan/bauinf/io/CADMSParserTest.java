package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CADMS floor files (semantics plus drawing) into the static data model, one file or a floor list. */
public class CADMSParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setPrototypes() {
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		PolygonFactory.setPrototype(new PolygonGPL());
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private static String square(double x) {
		return "<graphic><polygon><points><point x=\"" + x + "\" y=\"0\"/><point x=\"" + (x + 4000) + "\" y=\"0\"/><point x=\""
				+ (x + 4000) + "\" y=\"4000\"/><point x=\"" + x + "\" y=\"4000\"/></points></polygon></graphic>";
	}

	private static String prop(String name, Object value) {
		return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static String room(int id, int areaOid, double x) {
		return "<object entitytype=\"Object.Space.Space\"><properties>" + prop("Object.Id", id) + prop("Object.Label", "room" + id)
				+ "</properties>" + square(x) + "<object entitytype=\"Object.Area.Area\"><properties>" + prop("Object.Id", id)
				+ prop("Object.OID", areaOid) + prop("Object.IdParent", id) + "</properties>" + square(x) + "</object></object>";
	}

	private File floor(String name, double level) throws Exception {
		write(name + "-graphic.xml", "<fmxml><document><elements><group><line><start x=\"0\" y=\"0\"/><end x=\"8000\" y=\"0\"/>"
				+ "<layer>Walls</layer></line></group><line><start x=\"0\" y=\"0\"/><end x=\"0\" y=\"4000\"/><layer>Hidden</layer></line>"
				+ "</elements></document></fmxml>");
		return write(name + ".xml", "<fmxml><hierarchy><object entitytype=\"Object.Floor.Floor\"><properties>"
				+ "<property name=\"Object.Floor.Level\" type=\"double\" value=\"" + level + "\"/></properties>"
				+ "<basegraphic ref=\"" + name + "-graphic.xml\"/>" + room(1, 11, 0) + room(2, 12, 4000)
				+ "<object entitytype=\"Object.Area.Intersection\"><properties>" + prop("Object.Id", 5) + prop("Object.Area.StdInt36", 0)
				+ prop("Object.Area.StdInt23", 0) + prop("Object.Area.StdInt21", 11) + prop("Object.Area.StdInt22", 12)
				+ "</properties>" + square(3990) + "</object></object></hierarchy></fmxml>");
	}

	@Test
	public void loadsFloorWithRoomsDoorAndLayers() throws Exception {
		File file = floor("eg", 0.0);
		write("discarded_layers.properties", "Hidden=true\n");
		assertTrue(new CADMSFileFilter().accept(file));

		CADMSParser parser = new CADMSParser();
		parser.load(file);
		ParserResult all = parser.getAllFloorsMergedSemantics();
		assertEquals(2, all.getRooms().size());
		assertEquals(2, all.getAreas().size());
		XmlTransition door = all.getTransitions().get(5);
		assertEquals(1, door.getRoom1());
		assertEquals(2, door.getRoom2());
		assertEquals(Arrays.asList(5), all.getAreas().get(11).getAdjacentTransitions());
		ParserResult floor = parser.getParsedFiles().get(0);
		assertEquals(1, floor.getLayers().get("Walls").size());
		assertFalse("discarded layer", floor.getLayers().containsKey("Hidden") && !floor.getLayers().get("Hidden").isEmpty());
	}

	/** A floor list names one file per line; floors of the same level are merged. */
	@Test
	public void loadsFloorList() throws Exception {
		floor("eg", 0.0);
		floor("og", 3.5);
		File list = write("building.txt", CADMSFileFilter.MULTI_FLOOR_FILE_FIRST_LINE + "\neg.xml\nog.xml\n");
		assertTrue(new CADMSFileFilter().accept(list));
		CADMSParser parser = new CADMSParser();
		parser.load(list);
		assertEquals(Arrays.asList(0.0, 3.5), new java.util.ArrayList<Double>(parser.getLevelToVirtualFloorIdMap().keySet()));
	}
}
