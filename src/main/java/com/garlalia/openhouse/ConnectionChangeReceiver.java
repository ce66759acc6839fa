/*
 * Reacts to connectivity broadcasts for MainActivity, and only while that activity is in the
 * foreground. When a network is connected, it cancels any warning toast and starts WorkerService
 * once per activity. When no network is connected, it replaces any earlier toast with a long
 * warning. mToast holds the last warning so that a later broadcast can cancel it.
 */
package com.garlalia.openhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    public Toast mToast;

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // The context must be the MainActivity that registered this receiver; a broadcast
        // delivered with any other context fails this cast.
        MainActivity mainActivity = (MainActivity) context;
        if (!mainActivity.mIsForeground) return;

        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the check
        // below treats the same as not connected.
        final NetworkInfo ni = connMgr.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            if (mToast != null) mToast.cancel();
            // The service starts once per activity, taking the cache directory path as PARAM_IN.
            if(!mainActivity.mStartedService) {
                String path = mainActivity.getCacheDir().getPath();
                Intent i = new Intent(mainActivity, WorkerService.class);
                i.putExtra(WorkerService.PARAM_IN, path);
                mainActivity.startService(i);
                mainActivity.mStartedService = true;
            }
        }
        else {
            // Cancelling first keeps repeated disconnect broadcasts from stacking up queued
            // toasts.
            if (mToast != null) mToast.cancel();
            mToast = Toast.makeText(context, "No network access. Enable for latest properties and mapping.", Toast.LENGTH_LONG);
            mToast.show();
        }
    }
}
