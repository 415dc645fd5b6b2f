/*
 * Shows a JSON array of user objects from a search as rows with a name, a picture and a follow
 * toggle. The followed-user ID set in shared preferences decides the toggle icon. A tap flips that
 * user's ID in the stored set, saves it, asks MeterAPI to send the whole set to the server and
 * rebinds all rows so the icons reflect the change. Pictures load through MeterAPI's shared image
 * loader and cache.
 */
package com.telderen.meterapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for user entity in the Search view
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextField;
        private final NetworkImageView mImageView;
        private final ImageButton mFollowButton;

        public ViewHolder(View view) {
            super(view);
            mTextField = (TextView) view.findViewById(R.id.nameView);
            mImageView = (NetworkImageView) view.findViewById(R.id.imageView);
            mFollowButton = (ImageButton) view.findViewById(R.id.followButton);
        }
    }

    private final Context context;
    /**
     * The array is held by reference, and getItemCount reads its current length.
     */
    private final JSONArray users;

    public SearchAdapter(Context context, JSONArray users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            // Fields are read in turn, so an object lacking "full_name", "url" or "id" stops
            // binding at that key and leaves the remaining views as the recycled holder last had
            // them.
            final JSONObject item = this.users.getJSONObject(position);

            holder.mTextField.setText(item.getString("full_name"));
            holder.mImageView.setImageUrl(item.getString("url"), MeterAPI.getInstance(this.context).getImageLoader());

            SharedPreferences sharedPref = this.context.getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE);
            // Preferences are read on every bind so the icon matches the latest saved set: minus
            // for followed, plus for not followed.
            Set<String> followedUsers = sharedPref.getStringSet(MeterConfig.PREF_FOLLOWED_USERS, new HashSet<String>());
            if (followedUsers.contains(item.getString("id"))) {
                holder.mFollowButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.inverseminus));
            } else {
                holder.mFollowButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.inverseplus));
            }

            holder.mFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followUnfollowUser(item);
                }
            });
        } catch (JSONException e) {
        }
    }

    private void followUnfollowUser(JSONObject item) {
        SharedPreferences sharedPref = this.context.getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE);
        Set<String> followedUsers = new HashSet<>();
        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        followedUsers = new HashSet<>(sharedPref.getStringSet(MeterConfig.PREF_FOLLOWED_USERS, followedUsers));
        try {
            // For example, with stored {"7","9"}, id "7" gives {"9"} and an "Unfollowed" toast,
            // while id "3" gives {"7","9","3"}. If "id" is missing, the set stays unchanged but is
            // still saved and sent below.
            String id = item.getString("id");
            if (followedUsers.contains(id)) {
                followedUsers.remove(id);
                Toast.makeText(this.context, "Unfollowed " + item.getString("full_name"), Toast.LENGTH_SHORT).show();
            } else {
                followedUsers.add(id);
                Toast.makeText(this.context, "Followed " + item.getString("full_name"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(MeterConfig.PREF_FOLLOWED_USERS, followedUsers);
        editor.commit();
        MeterAPI.getInstance(this.context).updateFollowedUsers();
        // Every row is rebound because the tapped item's position is not known here; this flips
        // the tapped row's icon from the newly saved set.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.users.length();
    }

}
