package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** An IPS model turned into the speedikon-style static data model (rooms, areas, transitions). */
public class SpeedikonConversionTest {

	@BeforeClass
	public static void setPrototypes() {
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		PolygonFactory.setPrototype(new PolygonGPL());
	}

	private static Area area(int id, double x, double height, String room) {
		double[][] c = { { x, 0 }, { x + 4, 0 }, { x + 4, 4 }, { x, 4 } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 4; i++) {
			Line l = new Line(i);
			l.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
			lines.add(l);
		}
		Area a = new Area(id);
		a.setBorder(lines);
		a.setHeight(height);
		a.setRoomLabel(room);
		return a;
	}

	@Test
	public void convertsFloorsRoomsAndDoors() throws Exception {
		Region region = new Region(0);
		Building building = new Building(0);
		Floor ground = new Floor(0), upper = new Floor(1);
		Area hall = area(1, 0, 0.0, "hall"), office = area(2, 4, 0.0, "office"), hallToo = area(3, 8, 0.0, "hall");
		ground.addChild(hall);
		ground.addChild(office);
		ground.addChild(hallToo);
		ground.addConnection(hall.getChild(1), office.getChild(3), Connection.LinePair.PairType.DOOR);
		upper.addChild(area(4, 0, 3.0, "attic"));
		building.addChild(ground);
		building.addChild(upper);
		region.addChild(building);

		// as the app has it: read from an IPS document
		Region read = IPSParser.parseFile(new ByteArrayInputStream(IPSBuilder.serializeToByteArray(region, false, true)), null);
		CADMSParser parser = new CADMSParser();
		parser.convert(read);
		assertEquals(2, parser.getParsedFiles().size());
		ParserResult all = parser.getAllFloorsMergedSemantics();
		assertEquals(4, all.getAreas().size());
		// the two "hall" areas form one room
		assertEquals(3, all.getRooms().size());
		assertEquals(Arrays.asList(0.0, 3.0), new ArrayList<Double>(parser.getLevelToVirtualFloorIdMap().keySet()));
		assertEquals(1, all.getTransitions().size());
		XmlTransition door = all.getTransitions().firstEntry().getValue();
		assertEquals("door", 0, door.getType());
		assertEquals(1, door.getArea1OID());
		assertEquals(2, door.getArea2OID());
	}
}
