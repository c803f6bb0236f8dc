// Stand-in for Google Play Billing: reads billing answer bundles and logs.
package com.android.billingclient.util;

import android.os.Bundle;
import android.util.Log;

public final class BillingHelper {
    /** The bundle's RESPONSE_CODE, or 6 (error) when there is none. */
    public static int getResponseCodeFromBundle(Bundle b, String tag) {
        if (b == null) {
            logWarn(tag, "Null bundle received.");
            return 6;
        }
        // A missing RESPONSE_CODE gives 6 here; the library's helper treats it as OK.
        return b.getInt("RESPONSE_CODE", 6);
    }

    /** The bundle's DEBUG_MESSAGE, or "". */
    public static String getDebugMessageFromBundle(Bundle b, String tag) {
        return b == null ? "" : b.getString("DEBUG_MESSAGE", "");
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
