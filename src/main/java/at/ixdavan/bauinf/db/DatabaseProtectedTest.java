/*
 * A manual test program that opens a database under ./testDB/, stores a picture entry and a map
 * entry without committing, and reads each back to print ids. It commits only if both steps ran
 * without an exception and rolls back otherwise. Start and stop times are printed around the run,
 * and the connection is closed at the end.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.utils.Coordinate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DatabaseProtectedTest
{
	
	
	public static void main(String[] args)
	{
		Date start = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LocalIdentifier localIdentifier = new LocalIdentifier();
		System.out.println("Start test at: "+dateFormat.format(start));
		System.out.println("LocalIdentifier: "+localIdentifier.getIdentifier());

		// Constructed with the command-line arguments before the database is opened.
		new InitManager(args);
		CadmsDB db = null;
		try
		{
			db = CadmsDB.init("./testDB/", UUID.randomUUID());
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		
		PictureFile pictureFile = new PictureFile("Test von max in pic1".getBytes());
        // The constructor values are fixed test data. Both GeoInformation objects are attached
        // before storing, so the count printed after the read-back reflects them.
        Picture picture1 = new Picture(pictureFile, "label1", "description1", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
        
        GeoInformation geoInfo1 = new GeoInformation();
        GeoInformation geoInfo2 = new GeoInformation();
        picture1.addGeoInformation(geoInfo1);
        picture1.addGeoInformation(geoInfo2);
		
		PictureInfo pictureInfo = new PictureInfo("label1", "description1");
        pictureInfo.addPictureVersion(picture1);
 
        // pictureOK is set only after the picture has been stored and read back. everythingOK is
        // set only after the map block also completes, and it alone decides between commit and
        // rollback.
        boolean pictureOK = false;
        boolean everythingOK = false;
        try
        {
        	//First picture is set but still not commit.
        	Integer picId1 = db.setNewPicture(pictureInfo);
         System.out.println("newPicId1: "+picId1);
         PictureInfo pictureInfo2 = db.getPictureInfo(picId1);
         System.out.println("getPictureVersionCurrent.id: "+pictureInfo2.getPictureVersionCurrent().getGeoInformationAll().size());
         pictureOK = true;
        }
        catch(Exception e)
        {
         e.printStackTrace();
        }

        MapFile mapFile = new MapFile("Test von max in mapfile1".getBytes());
        DbMap map1 = new DbMap(mapFile, "testlabel", "testdescr");
        MapInfo mapInfo = new MapInfo("label1", "description1");
        mapInfo.addMapVersion(map1);
        
        try
        {
         System.out.println("MapId: "+mapInfo.getId());
         //Second database entry is set but still not commit.
         Integer mapId2 = db.setNewMap(mapInfo);
         MapInfo mapInfo2 = db.getMapInfo(mapId2);
         System.out.println("MapId_: "+mapInfo2.getId());
         System.out.println("FileId: "+mapInfo2.getMapVersionCurrent().getFileId());

         // With an id above 1, the entry just before the new map is fetched by id as well.
         if(mapInfo2.getId()> 1)
         {
             MapInfo mapInfo1 = db.getMapInfo(mapInfo2.getId()-1);
             System.out.println("map2Id: "+mapInfo1.getId());
         }
         everythingOK = pictureOK;
        }
        catch(Exception e)
        {
         e.printStackTrace();
        }
        
		// Both new entries were written without a commit, so this single decision stores or
		// discards them together.
		if(everythingOK)
		{
			/*
			 * Now all of the added datasets to the database should
			 * be permanently stored in the database.
			 */
			db.commit();
		}
		else
		{
			// Rollback
			db.rollback();
		}
		
		// Closed only after commit or rollback has been issued.
		db.closeConnection();
		Date stop = new Date();
		System.out.println("Stop test at: "+dateFormat.format(stop));
	}

}
