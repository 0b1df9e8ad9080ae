package com.obvalin.teatalk.util;

import android.content.Context;
import android.text.TextUtils;

import com.obvalin.teatalk.application.RCSAppContext;

public class NumberUtils {

    /**
     * Strips spaces and the region prefix (or a leading single "0") from a
     * phone number.
     * 
     * @param phoneNumber
     * @param regionNumberPrefix
     * @return the local part of the number, or null if either argument is empty
     */
    public static String normalizeNumber(String phoneNumber, String regionNumberPrefix) {
        String regionNumberAlt = null;
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(regionNumberPrefix)) return null;
        
        // 自国交换机号码可能是+xxx 或者 00xxx
        if (regionNumberPrefix.startsWith("00")) {
            regionNumberAlt = "+" + regionNumberPrefix.substring(2);
        } else if (regionNumberPrefix.startsWith("+")) {
            regionNumberAlt = "00" + regionNumberPrefix.substring(1);
        }
        
        String result = phoneNumber.replaceAll(" ", "");
        // The full prefix is tried first, then its alternate form, then a single trunk "0". A
        // leading "00" is never treated as a trunk zero. With prefix "+44", "0044 20 7946" and
        // "020 7946" both give "207946".
        if(result.startsWith(regionNumberPrefix))
            result = result.substring(regionNumberPrefix.length());
        else if(regionNumberAlt != null && result.startsWith(regionNumberAlt))
            result = result.substring(regionNumberAlt.length());
        else if(result.startsWith("0") && !result.startsWith("00"))
            result = result.substring("0".length());
        return result;
    }

    private static float ratio = 1.0f;
    private static int[] cache = new int[2];

    /**
     * True if the manager exists and is active.
     */
    public static boolean isRtmActive(Context context) {
        return (RCSAppContext.getInstance().getRtmManagerEUT() != null && RCSAppContext.getInstance().getRtmManagerEUT().isActive());
    }
    
    public static boolean isRtmReady(Context context) {
        return (RCSAppContext.getInstance().getRtmManagerEUT() != null && RCSAppContext.getInstance().getRtmManagerEUT().isRunning());
    }
}
