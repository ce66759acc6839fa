/*
 * Click handler that toggles the saved flag of the property with a given mlsid and stores it, then
 * turns the button to 45 degrees with the "on" background when saved, or back to 0 with the "off"
 * one when not.
 */
package com.garlalia.openhouse;

import android.os.Build;
import android.view.View;

import java.util.List;

/*
 * Toggle the saved state of a property when the save button is clicked. Animate and change the
 * button background for visual feedback.
 */

class SavedToggleListener implements View.OnClickListener {
    private final String mMlsid;

    public SavedToggleListener(String mlsid) {
        mMlsid = mlsid;
    }

    @Override
    public void onClick(View view) {
        // Only the first match is toggled; when nothing matches, the click changes nothing.
        List<Property> search = Property.find(Property.class,
                "mlsid = ?", mMlsid);
        if (search.size() > 0) {
            Property property = search.get(0);
            property.saved = !property.saved;
            property.save();
            if (property.saved) {
                // From SDK 12 the rotation animates over 250 ms; older devices get the end angle
                // at once without animation.
                if (Build.VERSION.SDK_INT >= 12) {
                    view.animate().rotation(45.0f)
                            .setDuration(250L);
                } else {
                    view.setRotation(45.0f);
                }
                view.setBackgroundResource(R.drawable.saved_toggle_on);
            } else {
                if (Build.VERSION.SDK_INT >= 12) {
                    view.animate().rotation(0.0f)
                            .setDuration(250L);
                } else {
                    view.setRotation(0.0f);
                }
                view.setBackgroundResource(R.drawable.saved_toggle_off);
            }
        }
    }

}
