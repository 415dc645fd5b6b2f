/*
 * Holds one GPS fix as a Realm record: its coordinates, altitude, accuracy, speed, capture time
 * and the metres covered since the previous fix of the same session. getLocation rebuilds an
 * Android Location with only latitude and longitude, so the distance to the next fix can be
 * measured. toJSON turns the fix into an object for upload.
 */
package com.telderen.meterapp;

import android.location.Location;

import io.realm.RealmObject;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorData extends RealmObject {
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Double accuracy;
    private Date timestamp;
    private Float speed;
    /**
     * Metres from the previous stored fix in the same session; SensorManager sets 0.0 for a
     * session's first fix and after a stop.
     */
    private Double distance;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Location getLocation() {
        // getLatitude and getLongitude return boxed Doubles, so a record with either left null
        // throws NullPointerException when unboxed here.
        Location l = new Location("");
        l.setLatitude(getLatitude());
        l.setLongitude(getLongitude());

        return l;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        // distance is not included; the session's total is sent separately as the track's
        // distance.
        o.put("latitude", this.latitude);
        o.put("longitude", this.longitude);
        o.put("altitude", this.altitude);
        o.put("speed", this.speed);
        o.put("timestamp", this.timestamp);
        o.put("accuracy", this.accuracy);

        return o;
    }
}
