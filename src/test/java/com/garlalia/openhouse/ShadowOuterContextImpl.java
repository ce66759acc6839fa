package com.garlalia.openhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for receivers: a device hands a receiver the context that registered it (the
 * Activity), where Robolectric hands it the ContextImpl.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOuterContextImpl extends ShadowContextImpl {
    @RealObject
    private Context realContextImpl;

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context outer = ReflectionHelpers.callInstanceMethod(realContextImpl, "getOuterContext");
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "registerReceiver",
                ClassParameter.from(BroadcastReceiver.class, receiver),
                ClassParameter.from(IntentFilter.class, filter),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(Context.class, outer));
    }
}
