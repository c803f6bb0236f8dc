// Stand-in for Google Play Billing: reads billing answer bundles and logs.
package u2;

import android.os.Bundle;
import android.util.Log;

public final class a_2 {
    /** The bundle's RESPONSE_CODE, or 6 (error) when there is none. */
    public static int a(Bundle b, String tag) {
        if (b == null) {
            f(tag, "Null bundle received.");
            return 6;
        }
        return b.getInt("RESPONSE_CODE", 6);
    }

    /** The bundle's DEBUG_MESSAGE, or "". */
    public static String d(Bundle b, String tag) {
        return b == null ? "" : b.getString("DEBUG_MESSAGE", "");
    }

    public static void e(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.w(tag, msg);
    }
}
