/*
 * Declares getter and setter pairs for one timed location reading: timestamp, speed, coordinates,
 * accuracy, altitude and distance. Every number uses a boxed type, so each field can hold null.
 */
package io.realm;

import java.util.Date;

public interface SensorDataRealmProxyInterface {
    public Date realmGet$timestamp();
    public void realmSet$timestamp(Date value);
    /**
     * Speed alone is a Float; the other numeric fields are Double.
     */
    public Float realmGet$speed();
    public void realmSet$speed(Float value);
    public Double realmGet$longitude();
    public void realmSet$longitude(Double value);
    public Double realmGet$latitude();
    public void realmSet$latitude(Double value);
    public Double realmGet$accuracy();
    public void realmSet$accuracy(Double value);
    public Double realmGet$altitude();
    public void realmSet$altitude(Double value);
    public Double realmGet$distance();
    public void realmSet$distance(Double value);
}
