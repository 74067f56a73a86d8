package dev.aspec.app;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Holds a reference to the MediaSession token, taken from the running
 * AutoMediaBrowserService or set explicitly.
 */
public class SessionTokenHolder {

    private static MediaSessionCompat.Token token;
    /**
     * Holds only one pending callback, so a second onReady() before set() replaces the first.
     */
    private static Runnable onReadyCallback;

    /**
     * Auto-connect to the AutoMediaBrowserService instance if it's already running.
     */
    public static void init() {
        AutoMediaBrowserService service = AutoMediaBrowserService.getInstance();
        if (service != null) {
            MediaSessionCompat.Token t = service.getSessionToken();
            if (t != null) {
                set(t);
            }
        }
    }

    public static void set(MediaSessionCompat.Token t) {
        token = t;
        if (onReadyCallback != null) {
            onReadyCallback.run();
            // Cleared after running so it fires at most once.
            onReadyCallback = null;
        }
    }

    public static MediaSessionCompat.Token get() {
        if (token == null) {
            AutoMediaBrowserService service = AutoMediaBrowserService.getInstance();
            if (service != null) {
                // Pulled lazily from the running service when not yet set; may still return null.
                token = service.getSessionToken();
            }
        }
        return token;
    }

    /**
     * Runs the callback now if a token is present, otherwise on the next set().
     */
    public static void onReady(Runnable callback) {
        if (token != null) {
            callback.run();
        } else {
            onReadyCallback = callback;
        }
    }
}
