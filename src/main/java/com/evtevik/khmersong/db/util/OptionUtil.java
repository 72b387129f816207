/*
 * Keeps the singer last-update timestamp as a string in shared preferences. The getter returns
 * DATE_TIME_MIN whenever nothing usable is stored, so callers never receive null or empty text.
 */
package com.evtevik.khmersong.db.util;

import android.content.Context;

import evtevik.tool.SharedPrefUtils;

public class OptionUtil {
    public static final String SINGER_LAST_UPDATE_KEY = "SRLUK";
    public static final String DATE_TIME_MIN = "2000-01-01 10:00:00";
    public static String getSingerLastUpdate(Context context)
    {
        String res = SharedPrefUtils.getString(context, SINGER_LAST_UPDATE_KEY);
        if(res==null || res.length()==0)
            res = DATE_TIME_MIN;
        return res;
    }
    public static void setSingerLastUpdate(Context context, String value)
    {
        SharedPrefUtils.setString(context, SINGER_LAST_UPDATE_KEY, value);
    }
}
