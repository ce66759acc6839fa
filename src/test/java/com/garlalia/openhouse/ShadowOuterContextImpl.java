/*
 * Replaces receiver registration so that each receiver is wrapped in a forwarder that hands it the
 * registering context's outer context in place of the one Robolectric passes. Registration looks
 * up or creates the wrapper, and unregistration looks up that same wrapper, so the pair must go
 * through this class for the receiver to be removed.
 */
package com.garlalia.openhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's part for receivers: a device hands a receiver the context that registered it (the
 * Activity, with robolectric.createActivityContexts), where Robolectric hands it the sender's.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOuterContextImpl extends ShadowContextImpl {
    /**
     * Keeps one forwarder per receiver so that registering twice reuses it and unregisterReceiver
     * can find it; the weak keys let an unreferenced receiver and its forwarder be dropped.
     */
    private static final Map<BroadcastReceiver, BroadcastReceiver> forwarders = new WeakHashMap<>();

    @RealObject
    private Context realContextImpl;

    @Override
    @Implementation
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        // The outer context is read at registration time and captured, so the receiver gets this
        // context no matter which one sends.
        final Context outer = ReflectionHelpers.callInstanceMethod(realContextImpl, "getOuterContext");
        BroadcastReceiver forwarder = forwarders.get(receiver);
        if (forwarder == null) {
            forwarder = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receiver.onReceive(outer, intent);
                }
            };
            forwarders.put(receiver, forwarder);
        }
        return super.registerReceiver(forwarder, filter);
    }

    @Override
    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        // A receiver that was never registered through this class is passed on unwrapped.
        super.unregisterReceiver(forwarders.containsKey(receiver) ? forwarders.get(receiver) : receiver);
    }
}
