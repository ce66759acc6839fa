package com.garlalia.openhouse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens HouseActivity for a tapped cell, passing the property's database id under "id", the key
 * HouseActivity loads from. The position indexes the adapter's properties list, so that list must
 * match what the grid shows.
 */
class HousesGridClickListener implements AdapterView.OnItemClickListener {
    private final Activity mActivity;
    private final HouseAdapter mHouseAdapter;

    public HousesGridClickListener(Activity activity,
                                   HouseAdapter houseAdapter) {
        mActivity = activity;
        mHouseAdapter = houseAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        Intent intent = new Intent(mActivity, HouseActivity.class);
        intent.putExtra("id", mHouseAdapter.properties.get(position).getId());
        mActivity.startActivity(intent);
    }
}
