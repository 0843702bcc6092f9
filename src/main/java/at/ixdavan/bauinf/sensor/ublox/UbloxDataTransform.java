/*
 * Turns uBlox samples into positions in a local frame. Each NavPosLLHCmd becomes a world
 * coordinate with its height set to 0. That coordinate is mapped to local x, y and z through a
 * shared mapping, which is built on first use from the first coordinate. Other command types are
 * logged and skipped.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UbloxDataTransform extends AbstractDataTransformation {
  private static final Logger log = Logger.getLogger(UbloxDataTransform.class);

  public UbloxDataTransform(SensorDataProvider sensorDataProvider) {
    super(sensorDataProvider);
  }

  @Override
  protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
    List<RawPosition> list = new ArrayList<RawPosition>();
    for (Command cmd : data) {
      if (cmd instanceof NavPosLLHCmd) {
        NavPosLLHCmd c = (NavPosLLHCmd) cmd;
        list.add(createPosition(new Coordinate(c.getLatitude(), c.getLongitude(), 0), cmd.getTime()));
      } else {
        log.warn("unknown data of type " + cmd.getClass().getName());
      }
    }

    return list;
  }

  private static RawPosition createPosition(Coordinate coordinate, double time) {
    LocalToWorldMapping m = getOrCreateMapping(coordinate);
    Vector3D v = m.toLocal(coordinate);
    RawPosition rawPosition = new RawPosition(time, v.x, v.y, v.z);
    rawPosition.setGlobal(coordinate);
    return rawPosition;
  }

  /**
   * Returns the mapping CompCtrl holds, or installs a standard one built from coord. If setMapping
   * throws IllegalStateException, the mapping CompCtrl holds at that point is used instead.
   */
  private static LocalToWorldMapping getOrCreateMapping(Coordinate coord) {
    LocalToWorldMapping m = CompCtrl.getMapping();
    if (m == null) {
      m = LocalToWorldMapping.createStandardMapping(coord);
      try {
        CompCtrl.setMapping(m);
      } catch (IllegalStateException e) {
        m = CompCtrl.getMapping();
      }
    }

    return m;
  }

  public String getDescription() {
    return this.getName();
  }

  public String getName() {
    return "uBlox data";
  }
}
