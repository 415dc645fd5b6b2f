/*
 * Shows the current MeterAPI user's full name, and signs out from the same screen by replacing the
 * whole host activity with the sign-in screen.
 */
package com.telderen.meterapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Profile tab: the user's name and a Log out button.
 */
public class ProfileFragment extends Fragment {

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        User user = MeterAPI.getInstance(getActivity()).getUser();
        // With no user the name view keeps the text from its layout.
        if (user != null) {
            ((TextView) view.findViewById(R.id.fullNameView)).setText(user.getFullName());
        }
        view.findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SignInTest expects logout to clear the stored token, turn the intro back on and
                // drop the user before the intro starts.
                MeterAPI.getInstance(getActivity()).logout();
                startActivity(new Intent(getActivity(), IntroActivity.class));
                // Finishing the host activity keeps a signed-out main screen out of the back
                // stack.
                getActivity().finish();
            }
        });
        return view;
    }
}
