/*
 * Turns NMEA commands into positions. Only GGA fixes with enough satellites become RawPosition
 * entries, and each is converted to local coordinates through the mapping held by CompCtrl. When
 * no mapping exists yet, the first such fix creates one from its own coordinate.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class NMEADataTransform extends AbstractDataTransformation
{
    /**
     * Read once when the class loads, from the "General" preferences, with a default of 4.
     */
    public static final int NEEDED_SATELLITES = 
        PrefsRepository.getPrefs("General").getInt("number_of_needed_satellites", 4);

    public NMEADataTransform(SensorDataProvider dataProvider)
    {
        super(dataProvider);
    }
    
    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] commands)
    {
        List<RawPosition> tPositions = new ArrayList<RawPosition>();
        
        for (Command tCmd : commands)
        {
        	// Every command in the array must be an NMEACommand, or the cast throws
        	// ClassCastException.
        	NMEACommand tNMEA = (NMEACommand)tCmd;
        	NMEAElement tElem = tNMEA.getDataElement();
        	if (tElem instanceof GGAElement)
         	{
        		GGAElement tGGA = (GGAElement)tElem;
                // A NaN satellite count fails this comparison, so such fixes are dropped.
                if (tGGA.SATELLITES_USED >= NEEDED_SATELLITES)
                {
                    tPositions.add(createPosition(tGGA, tNMEA.getTime()));
                }
        	}
        }
        return tPositions;
    }
    
    private static RawPosition createPosition(GGAElement gga, double pTime)
    {
        double tLat = gga.LATITUDE;
        double tLng = gga.LONGITUDE;
        double tAlt = gga.MSL_ALTITUDE;
        
        Coordinate tCoord = new Coordinate(tLat, tLng, tAlt);
        Vector3D tLocal = getOrCreateMapping(tCoord).toLocal(tCoord);
        RawPosition tPos = new RawPosition(pTime, tLocal.x, tLocal.y, tLocal.z);
        // The position keeps both the local vector and the original latitude, longitude and
        // altitude.
        tPos.setGlobal(tLat, tLng, tAlt);
        return tPos;
    }
    
    private static LocalToWorldMapping getOrCreateMapping(Coordinate pCoord)
    {
        LocalToWorldMapping tMapping = CompCtrl.getMapping();
        if (tMapping == null)
        {
            tMapping = LocalToWorldMapping.createStandardMapping(pCoord);
            try
            {
                CompCtrl.setMapping(tMapping);
            }
            catch (IllegalStateException e)
            {
                // If setting fails with IllegalStateException, the mapping that CompCtrl now
                // returns is used instead of the one just created.
                tMapping = CompCtrl.getMapping();
            }
        }
        return tMapping;
    }
    
    public static String commandToFileFormat(NMEACommand pCmd)
    {
        String tRet = pCmd.getDataElement().toOriginalString();
    	return tRet;
    }
    @Override
    public String getDescription()
    {
    	// Description and name are the same text.
    	return getName();
    }

	@Override
	public String getName() {
		return "NMEA data";
	}
}
