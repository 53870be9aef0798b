/*
 * Every getter calls getIdentifier with a resource type and the app's package name, resolving ids
 * at run time by name.
 */
package com.fenvozo.stovesdkcore.utils;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Looks resources up by name in the application package.
 */
public class S {
    /**
     * Returns 0 when no resource of that name and type exists; lookups by name are slower than
     * constant ids.
     */
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getIdsId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static String getString(Context context, String name) {
        // An unknown name yields id 0, and getString then throws Resources.NotFoundException;
        // getColor and getColorStateList below behave the same way.
        return context.getString(getStringId(context, name));
    }

    public static int getColorId(Context context, String name) {
        return getId(context, name, "color");
    }

    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getColorId(context, name));
    }

    public static ColorStateList getColorStateList(Context context, String name) {
        return context.getResources().getColorStateList(getColorId(context, name));
    }
}
