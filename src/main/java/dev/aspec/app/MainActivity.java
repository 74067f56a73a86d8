package dev.aspec.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's single activity: Capacitor's bridge to the web layer, with the app's own plugins.
 */
public class MainActivity extends BridgeActivity {

    private static MainActivity instance;
    public static MainActivity getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PlaybackStatusPlugin.class);
        registerPlugin(DownloadPlugin.class);
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Plays the song that PlaylistScreen sends with PLAY_VIDEO. BridgeActivity also hands the
     * launch intent in here once the bridge is loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("PLAY_VIDEO".equals(intent.getAction())) {
            executeJavaScript("playSong('" + jsEscape(intent.getStringExtra("videoId")) + "','" + jsEscape(intent.getStringExtra("title")) + "','" + jsEscape(intent.getStringExtra("thumbnail")) + "','" + jsEscape(intent.getStringExtra("artist")) + "')");
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Runs JavaScript in the bridge's web view; call it on the UI thread.
     */
    public void executeJavaScript(String js) {
        getBridge().getWebView().evaluateJavascript(js, null);
    }

    /**
     * Makes a value safe inside a single-quoted JavaScript string literal.
     */
    public String jsEscape(String value) {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
