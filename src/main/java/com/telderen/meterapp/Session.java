/*
 * Realm record of one tracking session: its start, end and upload times, the activity type, and
 * the ordered list of fixes. Distance and donation are derived from the fixes on each call rather
 * than stored.
 */
package com.telderen.meterapp;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class Session extends RealmObject {
    private Date startDate;
    private Date endDate;
    private Date postDate;
    private boolean cycling;
    private RealmList<SensorData> data;

    /**
     * Milliseconds from the start to now, not to endDate, so the value keeps growing after the
     * session ends; it throws if startDate is null.
     */
    public long getElapsedTime() {
        return new Date().getTime() - getStartDate().getTime();
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getPostDate() {
        return postDate;
    }

    public void setPostDate(Date postDate) {
        this.postDate = postDate;
    }

    public RealmList<SensorData> getData() {
        return data;
    }

    public void setData(RealmList<SensorData> data) {
        this.data = data;
    }

    public float getDistance() {
        // Sums the per-fix metres and converts them; for example, 2500 m gives 2.5.
        Number n = getData().sum("distance");
        return (float)(n.doubleValue() / 1000.0); // distance is in meters but we want km
    }

    public float getDonation() {
        if (isCycling()) {
            // Cycling earns 5 per 30 km and running 3 per 5 km; for example, 15 km cycling gives
            // 2.5 and 10 km running gives 6.0.
            return getDistance() / 30.0f * 5.0f;
        }
        else {
            return getDistance() / 5.0f * 3.0f;
        }
    }

    public boolean isCycling() {
        return cycling;
    }

    public void setCycling(boolean cycling) {
        this.cycling = cycling;
    }
}
