/*
 * Looks up a string resource by its name and returns null instead of throwing when Contexts
 * reports id 0; the first overload also fills in format values.
 */
package com.obtazo.nemo.util;

import android.content.Context;

public class Resources {
    public static String getString(Context context, String i18nKey, Object[] i18nValues) {
        int resId = Contexts.getStringResourceId(context, i18nKey);
        return resId == 0 ? null : context.getString(resId, i18nValues);
    }

    public static String getString(Context context, String i18nKey) {
        int resId = Contexts.getStringResourceId(context, i18nKey);
        return resId == 0 ? null : context.getString(resId);
    }
}
