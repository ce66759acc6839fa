/*
 * Keeps each Typeface in a static map keyed by the name given, so each font file is read from
 * assets once per name for the whole process. getTypeFace is synchronized, so two threads asking
 * for the same name cannot both load it.
 */
package com.garlalia.openhouse;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the fonts in assets by name ("OpenSans-Bold" reads OpenSans-Bold.ttf), each once.
 */
class TypeFaceProvider {
    private static final HashMap<String, Typeface> sTypeFaces = new HashMap<String, Typeface>();

    public static synchronized Typeface getTypeFace(Context context, String name) {
        Typeface typeface = sTypeFaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), name + ".ttf");
            sTypeFaces.put(name, typeface);
        }
        return typeface;
    }
}
