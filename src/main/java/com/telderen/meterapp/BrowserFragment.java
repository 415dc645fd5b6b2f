/*
 * Shows the page at MeterConfig.URL_TAHMO in a WebView that is built in code rather than inflated
 * from a layout, and that WebView is the fragment's whole view.
 */
package com.telderen.meterapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Browser tab: shows the partner's web site.
 */
public class BrowserFragment extends Fragment {

    /**
     * Takes no arguments, so there is no Bundle to set or restore.
     */
    public static BrowserFragment newInstance() {
        return new BrowserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl(MeterConfig.URL_TAHMO);
        return webView;
    }
}
