package app.widget.bridge;

import android.util.Log;

/** Camera log lines, handed on to android.util.Log. */
public final class CameraLogger {
    private CameraLogger() {
    }

    public static void log(String tag, String msg) {
        Log.w(tag, msg);
    }
}
