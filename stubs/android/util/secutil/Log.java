package android.util.secutil;

/**
 * Stand-in for the secure log of Samsung's framework: a log whose messages stay out of user
 * builds. Stock Android has one log, so each message goes on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    /**
     * Sends a debug message; returns the number of bytes written, as android.util.Log does.
     */
    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
