/*
 * Single shared tracker that records GPS fixes into Realm sessions and uploads finished ones.
 * startTracking, pauseTracking and stopTracking register or remove this object as the GPS listener
 * and open or close a Session. onLocationChanged appends a SensorData to the current session only
 * while one is open and not paused. restoreLastSession reopens an unfinished session in the paused
 * state. postSessions sends every ended, unposted session as a signed, gzipped JSON POST through
 * Volley and marks it posted on success. All Realm writes go through the one static Realm opened
 * in the constructor.
 */
package com.telderen.meterapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorManager implements LocationListener {
    private Context mContext;
    private LocationManager mLocationManager;
    /**
     * Created by the first getInstance call; the Context passed then is the one kept for all later
     * calls.
     */
    private static SensorManager sInstance = null;
    private Session currentSession = null;
    private Session lastSession = null;
    /**
     * True while a session stays open with GPS updates removed; the next startTracking then
     * resumes that session instead of creating a new one.
     */
    private boolean paused = false;

    private static Realm sRealm = null;

    /**
     * Previous stored fix of the current session, used to measure each new fix's distance.
     * stopTracking clears it, but pauseTracking does not, so the first fix after resuming measures
     * from the last fix before the pause.
     */
    private SensorData mLastLocation;

    /**
     * Number of upload requests queued and not yet answered; postSessions starts a new round only
     * when this is zero or below.
     */
    private int syncInProgress = 0;

    private RequestQueue mQueue;

    private SensorManager(Context c) {
        mContext = c;
        mLocationManager = (LocationManager)
                c.getSystemService(Context.LOCATION_SERVICE);

        // Realm must be initialised with a Context before getDefaultInstance can open the default
        // database.
        Realm.init(c);
        sRealm = Realm.getDefaultInstance();
        mQueue = Volley.newRequestQueue(c);
        Log.d("METER", "realm path: " + sRealm.getPath());
    }

    /**
     * The instance is created lazily and returned to every later caller, whatever Context they
     * pass.
     */
    public static SensorManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new SensorManager(c);
        }
        return sInstance;
    }

    public void startTracking(boolean cycling) {
        // Asks for fixes at most every 1 ms and 1 m of movement; the platform throws
        // SecurityException if fine location permission is missing.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);

        // On resume the existing session is kept, and the cycling argument is ignored.
        if (paused) {
            paused = false;
        }
        else {
            // start a new session
            sRealm.beginTransaction();
            // Realm allows object creation only inside a write transaction, hence the begin and
            // commit around it.
            currentSession = sRealm.createObject(Session.class);
            currentSession.setCycling(cycling);
            currentSession.setStartDate(new Date());
            sRealm.commitTransaction();
        }
    }

    public void stopTracking() {
        // With no open session, only the listener is removed and the state reset.
        if(currentSession != null) {
            sRealm.beginTransaction();
            currentSession.setEndDate(new Date());
            sRealm.commitTransaction();

            // Kept so getLastSession can still return the ended session after currentSession is
            // cleared.
            lastSession = currentSession;
        }
        mLocationManager.removeUpdates(this);
        currentSession = null;
        mLastLocation = null;
        paused = false;
    }

    public void pauseTracking() {
        mLocationManager.removeUpdates(this);
        paused = true;
    }

    /**
     * Returns the uppercase hex of the SHA-1 digest of the string's UTF-8 bytes, 40 characters for
     * the 20 digest bytes, or null if the algorithm or encoding is unavailable.
     */
    String sha1Hash( String toHash )
    {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex( bytes );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        catch( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        return hash;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two characters, high nibble first. Masking with 0xFF turns the signed byte
     * into 0 to 255, so the shift yields 0 to 15; for example byte -1 gives v 255 and "FF", and
     * byte 10 gives "0A".
     */
    public static String bytesToHex( byte[] bytes )
    {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ )
        {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String( hexChars );
    }

    public void postSessions() {
        synchronized (this) {
            // If any request from an earlier call is still outstanding, the whole call does
            // nothing.
            if (syncInProgress <= 0) {
                Log.i("METER", "Posting sessions");

                // With no user, nothing is posted.
                User u = MeterAPI.getInstance(mContext).getUser();
                if (u != null) {
                    RealmResults<Session> result = sRealm.where(Session.class)
                            .isNull("postDate")
                            .findAll();

                    // Post every finished session that has not been posted yet
                    for (final Session session : result) {
                        // Skips the session being recorded (compared by reference) and any without
                        // an end date; an ended one is posted on every call until its postDate is
                        // set.
                        if (currentSession != session && session.getEndDate() != null) {
                            String url = MeterConfig.URL_API + "/users/track";

                            JSONObject params = new JSONObject();
                            try {
                                // create a list of measurements array
                                JSONArray jsonMeasurements = new JSONArray();
                                for (SensorData s : session.getData()) {
                                    JSONObject jsonMeasurement = s.toJSON();

                                    jsonMeasurements.put(jsonMeasurement);
                                }

                                // The signature is the lowercase SHA-1 hex of "MeterApp:" followed
                                // by the measurements JSON. That same JSON text, without the
                                // prefix, is sent as measurements, so the signature covers exactly
                                // the posted text.
                                String data = jsonMeasurements.toString();
                                data = "MeterApp:" + data;

                                String hash = sha1Hash(data);

                                // make lowercase
                                hash = hash.toLowerCase();

                                // create the track object to post
                                JSONObject track = new JSONObject();
                                // Total distance in kilometres, as summed by Session.getDistance.
                                track.put("distance", session.getDistance());
                                track.put("measurements", jsonMeasurements.toString());
                                track.put("signature", hash);

                                // params
                                params.put("native_capture_date", new Date().getTime());
                                params.put("token", MeterAPI.getInstance(mContext).getUser().getToken());
                                params.put("cycling", session.isCycling());
                                // capture_date is the session's end time in epoch milliseconds;
                                // native_capture_date above is the time of this upload.
                                params.put("capture_date", session.getEndDate().getTime());
                                params.put("track", track);

                            } catch (JSONException e) {

                            }

                            JsonObjectRequest r = new JsonObjectRequest(Request.Method.POST, url, params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Update postDate property
                                        sRealm.beginTransaction();
                                        // postDate is set only on success; failed sessions still
                                        // match the isNull("postDate") query and are sent again on
                                        // the next call.
                                        session.setPostDate(new Date());
                                        sRealm.commitTransaction();

                                        try {
                                            // The user object from the response replaces the
                                            // stored user.
                                            JSONObject u = response.getJSONObject("user");
                                            if (u != null) {
                                                User u2 = new User(u);
                                                MeterAPI.getInstance(mContext).setUser(u2);
                                            }
                                        }
                                        catch (JSONException e) {
                                            // failed to read response
                                        }

                                        // Both the success and the error callback decrement the
                                        // counter, so it returns to zero once every request of the
                                        // round has been answered.
                                        syncInProgress -= 1;
                                    }
                                }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Post failed
                                    Log.e("METER", "Error " + error);
                                    syncInProgress -= 1;
                                }
                            }) {
                                @Override
                                public Map<String,String> getHeaders() throws AuthFailureError {
                                    HashMap<String,String> headers = new HashMap<String,String>();
                                    // Tells the server the body is gzip-compressed, matching what
                                    // getBody sends.
                                    headers.put("Content-Encoding", "gzip");
                                    return headers;
                                }

                                @Override
                                public byte[] getBody() {
                                    byte[] compressed;
                                    try {
                                        // Compresses the JSON body that JsonObjectRequest would
                                        // send; if compression fails, the uncompressed body is
                                        // sent instead.
                                        compressed = gzip(super.getBody());
                                    } catch (IOException e) {
                                        Log.d("METER", e.getMessage());
                                        compressed = super.getBody();
                                    }
                                    return compressed;
                                }
                            };

                            mQueue.add(r);
                            // Counted per queued request; for example, three eligible sessions
                            // raise the counter to 3, which blocks further rounds until all three
                            // answer.
                            syncInProgress += 1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are dropped when no session is open or tracking is paused.
        if (currentSession != null && location != null && paused == false) {
            // store location data
            sRealm.beginTransaction();
            SensorData sensorData = sRealm.createObject(SensorData.class);
            sensorData.setTimestamp(new Date());
            sensorData.setLatitude(location.getLatitude());
            sensorData.setLongitude(location.getLongitude());
            sensorData.setAltitude(location.getAltitude());
            sensorData.setSpeed(location.getSpeed());

            if (mLastLocation != null) {
                // Location.distanceTo gives metres from the previous stored fix. For example,
                // three fixes 10 m apart store 0, 10 and 10, so the session sums to 20 m, or 0.02
                // km.
                float distance = mLastLocation.getLocation().distanceTo(location);
                sensorData.setDistance((double)distance);
            }
            else {
                sensorData.setDistance(0.0);
            }
            // Creating the fix and linking it to the session in one transaction commits both
            // together.
            currentSession.getData().add(sensorData);
            sRealm.commitTransaction();

            // Keeps the managed Realm record, not the platform Location, as the base for the next
            // distance.
            mLastLocation = sensorData;
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public Session getLastSession() {
        return lastSession;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns true when an open session exists. It becomes currentSession in the paused state,
     * with no GPS listener registered, so the next startTracking resumes it instead of creating a
     * new one.
     */
    public boolean restoreLastSession() {
        boolean restored = false;

        // check if there is still an open session
        RealmResults<Session> result = sRealm.where(Session.class)
                .isNull("endDate")
                .findAll();

        // Sessions with no endDate are ones that were never stopped.
        if (result.size() > 0) {
            // stop any sessions that didn't get properly closed; backwards, as a closed session
            // drops out of the live results
            for (int i = result.size() - 2; i >= 0; i--) {
                Session s = result.get(i);
                sRealm.beginTransaction();
                s.setEndDate(new Date());
                sRealm.commitTransaction();
            }

            paused = true;
            // With three open sessions, indices 1 and 0 are ended in the loop, and the one that
            // stays open is the session restored here.
            currentSession = result.last();
            restored = true;
        }

        return restored;
    }

    /**
     * Compresses data in memory and returns the gzip bytes. Write errors propagate to the caller.
     */
    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        GZIPOutputStream gzipOutputStream = null;
        try {
            // Closing in finally writes the gzip trailer before toByteArray reads the buffer;
            // without close the output would be truncated.
            gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(data);
        } finally {
            if (gzipOutputStream != null) {
                try {
                    // Errors from close are ignored.
                    gzipOutputStream.close();
                }
                catch (IOException e) {

                }
            }
        }

        return byteOutputStream.toByteArray();
    }
}
