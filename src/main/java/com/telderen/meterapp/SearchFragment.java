/*
 * Sends a user search through MeterAPI only when a query is submitted, and shows the answer in a
 * vertical RecyclerView. Each answer replaces the whole list with a new SearchAdapter built from
 * the returned JSON array, so an empty array shows an empty list. Typing alone sends no request.
 */
package com.telderen.meterapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * Search tab: finds users by name and lists them with a follow button each.
 */
public class SearchFragment extends Fragment {

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Final because the listener below reads it when the answer arrives.
        final RecyclerView resultsView = (RecyclerView) view.findViewById(R.id.resultsView);
        resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MeterAPI.getInstance(getActivity()).searchForUsers(query, new MeterAPI.MeterAPIListener() {
                    @Override
                    public void onResponse(JSONArray users) {
                        resultsView.setAdapter(new SearchAdapter(resultsView.getContext(), users));
                    }

                    @Override
                    public void onLogin(boolean success) {
                    }
                });
                // Returning true tells the SearchView that the submit is handled, so it starts no
                // search of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling, so no
                // request goes out per keystroke.
                return false;
            }
        });
        return view;
    }
}
