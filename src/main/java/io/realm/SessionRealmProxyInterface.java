/*
 * Declares getter and setter pairs for a session: its list of SensorData readings, start, end and
 * post dates, and a cycling flag.
 */
package io.realm;

import com.telderen.meterapp.SensorData;

import java.util.Date;

public interface SessionRealmProxyInterface {
    public RealmList<SensorData> realmGet$data();
    public void realmSet$data(RealmList<SensorData> value);
    public Date realmGet$startDate();
    public void realmSet$startDate(Date value);
    public Date realmGet$endDate();
    public void realmSet$endDate(Date value);
    /**
     * Primitive boolean, so unlike the dates it cannot be null.
     */
    public boolean realmGet$cycling();
    public void realmSet$cycling(boolean value);
    public Date realmGet$postDate();
    public void realmSet$postDate(Date value);
}
