package bytes;

import android.util.Log;

/**
 * Debug log of the RM reader library.
 */
public class AppLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
