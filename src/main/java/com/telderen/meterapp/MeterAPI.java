/*
 * Process-wide client for the Meter server: it holds one Volley request queue, the logged-in User
 * and a lazily built image loader. Each network call queues an asynchronous request and reports
 * back through a MeterAPIListener or not at all. The email, token and registration calls all post
 * to /users/authorize with different credential fields, adding the Firebase push token when one
 * exists, and on success replace the in-memory user from the response's "user" object.
 * updateFollowedUsers and updatePushToken read that user's token, so they send nothing until a
 * login has succeeded.
 */
package com.telderen.meterapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MeterAPI is a singleton class to keep in memory all the API definitions of the Meter Server.
 */
public class MeterAPI {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static MeterAPI sInstance;
    /**
     * The context from that first call is used for preferences and toasts on behalf of every later
     * caller, and it is held as long as the singleton.
     */
    private Context context;
    private RequestQueue queue;
    private ImageLoader imageLoader;
    /**
     * This is null until a login or registration response carries a "user" object, and logout sets
     * it back to null.
     */
    private User user;

    /**
     * Search results arrive through onResponse and login outcomes through onLogin, so implementers
     * must supply both even when a call uses only one.
     */
    public interface MeterAPIListener {
        void onResponse(JSONArray users);
        void onLogin(boolean success);
    }

    /**
     * Creation uses no locking. Later calls ignore their context argument and return the existing
     * instance.
     */
    public static MeterAPI getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MeterAPI(context);
        }
        return sInstance;
    }

    private MeterAPI(Context context) {
        this.context = context;
        this.queue = Volley.newRequestQueue(context);
    }

    // API: User name search
    public void searchForUsers(String query, final MeterAPIListener listener) {

        // The query travels in the URL, percent-encoded by Uri.encode (e.g. "ann lee" becomes
        // q=ann%20lee), and the GET request has no body.
        String url = MeterConfig.URL_API + "/users/search?q=" + Uri.encode(query);
        try {
            JSONObject param = new JSONObject();
            param.put("q", query);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The listener hears only of success: a missing "users" array or a network
                        // error both leave it uncalled.
                        listener.onResponse(response.getJSONArray("users"));
                    } catch (JSONException ignored) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            this.queue.add(request);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the LinkedIn token along with mobile=true. A reply without "user" and a network
     * failure both report onLogin(false).
     */
    public void loginWithLinkedInToken(String token, final MeterAPIListener listener) {

        String url = MeterConfig.URL_API + "/users/authorize";
        try {
            JSONObject param = new JSONObject();
            param.put("linkedin_token", token);
            param.put("mobile", true);
            // getToken can return null before Firebase has issued a token; the key is then left
            // out rather than sent as null.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                param.put("push_token", refreshedToken);
            }
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Replaces the in-memory user; PREF_TOKEN is not written here. Without a
                        // "user" object the listener is told of failure.
                        JSONObject user = response.getJSONObject("user");
                        MeterAPI.this.user = new User(user);
                        listener.onLogin(true);
                    } catch (JSONException e) {
                        listener.onLogin(false);
                    }
                    Log.d("METER", "GOT SUCCESS RESPONSE");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("METER", "Error " + error);
                    listener.onLogin(false);
                }
            });
            this.queue.add(req);
        } catch (JSONException ignored) {
        }
    }

    /**
     * This differs from the LinkedIn login only in the credential key facebook_token and the
     * absence of the mobile flag.
     */
    public void loginWithFacebookToken(String token, final MeterAPIListener listener) {

        String url = MeterConfig.URL_API + "/users/authorize";
        try {
            JSONObject param = new JSONObject();
            param.put("facebook_token", token);
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                param.put("push_token", refreshedToken);
            }
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject user = response.getJSONObject("user");
                        MeterAPI.this.user = new User(user);
                        listener.onLogin(true);
                    } catch (JSONException e) {
                        listener.onLogin(false);
                    }
                    Log.d("METER", "GOT SUCCESS RESPONSE");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("METER", "Error " + error);
                    listener.onLogin(false);
                }
            });
            this.queue.add(req);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Same flow, with the credential sent under the key token.
     */
    public void loginWithMeterToken(String token, final MeterAPIListener listener) {

        String url = MeterConfig.URL_API + "/users/authorize";
        try {
            JSONObject param = new JSONObject();
            param.put("token", token);
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                param.put("push_token", refreshedToken);
            }
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject user = response.getJSONObject("user");
                        MeterAPI.this.user = new User(user);
                        listener.onLogin(true);
                    } catch (JSONException e) {
                        listener.onLogin(false);
                    }
                    Log.d("METER", "GOT SUCCESS RESPONSE");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("METER", "Error " + error);
                    listener.onLogin(false);
                }
            });
            this.queue.add(req);
        } catch (JSONException ignored) {
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * logout uses this to clear the user; any caller can also replace it directly.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The user is cleared, PREF_SHOW_INTRO is set to true and PREF_TOKEN is removed. commit writes
     * these synchronously before the Facebook login session is logged out.
     */
    public void logout() {
        setUser(null);
        SharedPreferences sharedPref = context.getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(MeterConfig.PREF_SHOW_INTRO, true);
        editor.remove(MeterConfig.PREF_TOKEN);
        editor.commit();

        LoginManager.getInstance().logOut();
    }

    /**
     * Posts the whole stored set of followed user IDs with the current user's token; an empty set
     * is sent when none are stored. With no user, getUser() is null, the exception is caught and
     * no request is queued. Replies and errors are ignored, so the server copy can lag behind the
     * local set.
     */
    public void updateFollowedUsers() {
        Set<String> followedUsers = new HashSet<>();
        SharedPreferences sharedPref = context.getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE);
        // The default applies only when the key is absent. The returned set is only read here,
        // never modified.
        followedUsers = sharedPref.getStringSet(MeterConfig.PREF_FOLLOWED_USERS, followedUsers);
        try {
            JSONObject param = new JSONObject();
            param.put("users", new JSONArray(followedUsers));
            param.put("token", getUser().getToken());
            String url = MeterConfig.URL_API + "/users/followers";
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            this.queue.add(req);
        } catch (JSONException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Registration shares the /users/authorize endpoint, sending names, email and password. A
     * reply without "user" gives onLogin(false), but a network or HTTP error only shows a toast
     * and never calls the listener.
     */
    public void registerUser(String firstName, String lastName, String email, String password, final MeterAPIListener listener) {

        try {
            JSONObject param = new JSONObject();
            param.put("first_name", firstName);
            param.put("last_name", lastName);
            param.put("email", email);
            param.put("password", password);
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                param.put("push_token", refreshedToken);
            }
            String url = MeterConfig.URL_API + "/users/authorize";
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject user = response.getJSONObject("user");
                        MeterAPI.this.user = new User(user);
                        listener.onLogin(true);
                    } catch (JSONException e) {
                        listener.onLogin(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(MeterAPI.this.context, "Signup failed. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
            this.queue.add(req);
        } catch (JSONException e) {
        }
    }

    /**
     * Handled like registerUser: an error response shows the toast "Login failed" instead of
     * calling onLogin, so callers get no failure callback in that case.
     */
    public void loginWithEmail(String email, String password, final MeterAPIListener listener) {

        try {
            JSONObject param = new JSONObject();
            param.put("email", email);
            param.put("password", password);
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                param.put("push_token", refreshedToken);
            }
            String url = MeterConfig.URL_API + "/users/authorize";
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject user = response.getJSONObject("user");
                        MeterAPI.this.user = new User(user);
                        listener.onLogin(true);
                    } catch (JSONException e) {
                        listener.onLogin(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(MeterAPI.this.context, "Login failed", Toast.LENGTH_SHORT).show();
                }
            });
            this.queue.add(req);
        } catch (JSONException e) {
        }
    }

    /**
     * Does nothing when no user is in memory. The passed token is put first and then replaced by
     * FirebaseInstanceId's current token whenever that is non-null, so the argument is sent only
     * when getToken returns null.
     */
    public void updatePushToken(String refreshedToken) {
        if (this.getUser() != null) {
            try {
                JSONObject param = new JSONObject();
                param.put("push_token", refreshedToken);
                param.put("token", this.getUser().getToken());
                refreshedToken = FirebaseInstanceId.getInstance().getToken();
                if (refreshedToken != null) {
                    param.put("push_token", refreshedToken);
                }
                String url = MeterConfig.URL_API + "/users/push";
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                this.queue.add(req);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Built on first use on the shared queue. LruCache counts entries by default, so the cache
     * holds at most 20 bitmaps keyed by URL and evicts the least recently used one.
     */
    public ImageLoader getImageLoader() {
        if (this.imageLoader == null) {
            this.imageLoader = new ImageLoader(this.queue,
                    new ImageLoader.ImageCache() {
                        private final LruCache<String, Bitmap>
                                cache = new LruCache<>(20);

                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
        return this.imageLoader;
    }

}
