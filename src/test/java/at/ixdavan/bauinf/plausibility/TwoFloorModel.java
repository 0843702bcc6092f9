package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a building model of a hall (-2..8 x -2..8, height 0) and a gallery above it
 * (0..4 x 5..9, height 3), globalized by a standard mapping. Its geometry is the library's own,
 * as the backend registers it at start.
 */
public class TwoFloorModel {

	public static Region create() {
		PolygonFactory.setPrototype(new PolygonGPL());
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		Region region = new Region(0);
		Building building = new Building(0);
		Floor ground = new Floor(0), upper = new Floor(1);
		ground.addChild(area(0, -2, -2, 10, 0));
		upper.addChild(area(1, 0, 5, 4, 3));
		building.addChild(ground);
		building.addChild(upper);
		region.addChild(building);
		region.setCoordMapping(LocalToWorldMapping.createStandardMapping(new Coordinate(533000.0, 5212000.0, "T", 33, 350.0)));
		return region;
	}

	static Area area(int id, double x, double y, double size, double height) {
		double[][] c = { { x, y }, { x + size, y }, { x + size, y + size }, { x, y + size } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 4; i++) {
			Line l = new Line(i);
			l.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
			lines.add(l);
		}
		Area a = new Area(id);
		a.setBorder(lines);
		a.setHeight(height);
		return a;
	}
}
