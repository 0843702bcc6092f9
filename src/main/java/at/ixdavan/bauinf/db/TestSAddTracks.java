/*
 * Writes one test track of ten positions to the database, committing after each. The track is
 * created and enabled for the database on the first iteration only, and trackTime keeps the first
 * date, so every position shares it while carrying its own current date. main opens the database
 * in the current directory under the local identifier and closes the connection afterwards.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.Coordinate;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class TestSAddTracks {
	private CadmsDB db = null;
	private Date trackTime = null;

	public TestSAddTracks(CadmsDB db) throws SQLException, ClassNotFoundException, IOException {
		LocalIdentifier localIdentifer = new LocalIdentifier(".");
		this.db = db;
		Track tracknew = null;
		Position p = null;

		for (int i = 0; i < 10; i++) {
			System.out.println("Create new Track");
			if (tracknew == null) {
				tracknew = new Track(db,null,null);
				tracknew.enableDb();
			}

			 Date date1 = new Date();

			 if (trackTime == null) {
				 trackTime = date1;
			 }

			// Both coordinates grow by i, so consecutive positions lie one unit apart on each
			// axis.
			Coordinate lambert = new Coordinate(123456.90d + i,1234567.90d + i,"T",33);
			p = new Position(date1,trackTime,localIdentifer.getIdentifier(),lambert.getLongitude(),lambert.getLatitude(),0.0d);
			tracknew.setPosition(p);
			db.commit();
		}

	}

	public static void main(String[] args) {
		LocalIdentifier localIdentifer = new LocalIdentifier(".");
		try {
			CadmsDB db = CadmsDB.init(".",localIdentifer.getIdentifier());
			new TestSAddTracks(db);
			db.closeConnection();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
