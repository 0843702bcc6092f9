/*
 * Holds one recorded position: longitude, latitude and altitude as nullable Double values, the id
 * it was created from, a timestamp and a track time. Only the track time can change after
 * construction; the constructor sets the others once. It is Serializable with a fixed version id.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.Coordinate;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date timestamp;
    private Date trackTime;
    private UUID created_from;
    private Double longitude;
    private Double latitude;
    private Double altitude;

    public Position(Date timestamp, Date trackTime, UUID created_from, Double longitude, Double latitude, Double altitude) {
        this.timestamp = timestamp;
        this.trackTime = trackTime;
        this.created_from = created_from;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public void setTrackTime(Date trackTime) {
        this.trackTime = trackTime;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public Date getTrackTime() {
        return this.trackTime;
    }

    public UUID getCreatedFrom() {
        return this.created_from;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getAltitude() {
        return this.altitude;
    }

    /**
     * Builds a new Coordinate on every call, passing latitude before longitude, the reverse of the
     * constructor's order.
     */
    public Coordinate getCoordinate(){
        return new Coordinate(this.latitude, this.longitude, this.altitude);
    }
}
