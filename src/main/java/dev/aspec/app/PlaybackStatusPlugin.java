/*
 * Capacitor plugin through which the web layer reports playback state to the native media session.
 * The state string is mapped case-insensitively to a PlaybackStateCompat constant, and the update
 * is posted to the UI thread for the running AutoMediaBrowserService instance.
 */
package dev.aspec.app;

import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PlaybackStatus")
public class PlaybackStatusPlugin extends Plugin {

    @PluginMethod
    public void updateStatus(PluginCall call) {
        String stateStr = call.getString("state");
        long position = call.getData().optLong("position", 0L);
        String title = call.getString("title", "");
        String artist = call.getString("artist", "");
        String thumbnail = call.getString("thumbnail", "");

        // Any other value, including a missing state, stays STATE_NONE; for example, "Playing"
        // maps to STATE_PLAYING.
        int nativeState = PlaybackStateCompat.STATE_NONE;
        if ("playing".equalsIgnoreCase(stateStr)) {
            nativeState = PlaybackStateCompat.STATE_PLAYING;
        } else if ("paused".equalsIgnoreCase(stateStr)) {
            nativeState = PlaybackStateCompat.STATE_PAUSED;
        } else if ("stopped".equalsIgnoreCase(stateStr)) {
            nativeState = PlaybackStateCompat.STATE_STOPPED;
        }

        AutoMediaBrowserService service = AutoMediaBrowserService.getInstance();
        if (service != null) {
            int finalState = nativeState;
            AppCompatActivity activity = getActivity();
            activity.runOnUiThread(() -> {
                service.updatePlaybackState(finalState, position, title, artist, thumbnail);
            });
            // The call resolves once the update is posted, before it has been applied.
            call.resolve();
        } else {
            // Rejected when the browser service is not running, since there is no session to
            // update.
            call.reject("Service not active");
        }
    }
}
