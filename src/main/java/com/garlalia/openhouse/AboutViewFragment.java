/*
 * Shows an about screen. On creation it switches the host activity's action bar to standard
 * navigation, then inflates the about layout and fills four text views, one each for search, near
 * me, by date and saved, with HTML-formatted string resources.
 */
package com.garlalia.openhouse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutViewFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the fragment is hosted by MainActivity; any other host throws
        // ClassCastException here.
        MainActivity mainActivity = (MainActivity) getActivity();
        // Standard mode removes any tab or list navigation a previous screen put on the shared
        // action bar.
        mainActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.about_view_fragment, container, false);
        TextView aboutTextView = (TextView)rootView.findViewById(R.id.aboutSearchTextView);
        // Html.fromHtml turns the markup in the string resource into styled text; passing the raw
        // string would show the tags literally.
        aboutTextView.setText(Html.fromHtml(getString(R.string.about_text_search)));

        aboutTextView = (TextView)rootView.findViewById(R.id.aboutNearMeTextView);
        aboutTextView.setText(Html.fromHtml(getString(R.string.about_text_nearme)));

        aboutTextView = (TextView)rootView.findViewById(R.id.aboutByDateTextView);
        aboutTextView.setText(Html.fromHtml(getString(R.string.about_text_bydate)));

        aboutTextView = (TextView)rootView.findViewById(R.id.aboutSavedTextView);
        aboutTextView.setText(Html.fromHtml(getString(R.string.about_text_saved)));

        return rootView;
    }
}
