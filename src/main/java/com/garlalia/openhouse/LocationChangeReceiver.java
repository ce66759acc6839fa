package com.garlalia.openhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

/**
 * Warns with a toast when the GPS provider is off while MainActivity is in the foreground, and
 * dismisses the warning once GPS is on. The context is cast to MainActivity, so the receiver must
 * be registered from that activity.
 */
public class LocationChangeReceiver extends BroadcastReceiver
{
    public Toast mToast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainActivity mainActivity = (MainActivity)context;

        if(mainActivity.mIsForeground) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The last toast is kept so that a repeated broadcast replaces it instead of
                // queuing another.
                if(mToast != null) {
                    mToast.cancel();
                }

                mToast = Toast.makeText(context, "No GPS. Enable for most accurate location.", Toast.LENGTH_LONG);
                mToast.show();
            }
            else if(mToast != null) {
                mToast.cancel();
            }
        }
    }
}
