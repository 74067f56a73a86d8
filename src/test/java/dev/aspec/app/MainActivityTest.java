/*
 * Tests MainActivity under Robolectric: launch builds the activity through setup(), and lastJs
 * reads the script its web view evaluated last. The tests cover instance tracking, plugin
 * registration, jsEscape and the PLAY_VIDEO path. The other test classes reuse launch and lastJs.
 */
package dev.aspec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the launcher does, given intent, or its own when null. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // A WebView package is registered with Robolectric before the activity is built, so one is
        // present when setup() creates the bridge's web view.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String lastJs(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void launchRegistersPluginsAndRunsJavaScript() {
        MainActivity activity = launch(null).get();
        assertSame(activity, MainActivity.getInstance());
        assertNotNull(activity.getBridge().getPlugin("PlaybackStatus"));
        assertNotNull(activity.getBridge().getPlugin("Downloader"));

        activity.executeJavaScript("playMusic()");
        assertEquals("playMusic()", lastJs(activity));

        // Backslashes are doubled and the quote and newline escaped, so the input it's a \ b
        // followed by a newline and c comes out as it\'s a \\ b\nc.
        assertEquals("'it\\'s a \\\\ b\\nc'", "'" + activity.jsEscape("it's a \\ b\nc") + "'");
    }

    @Test
    public void playVideoIntentToTheRunningActivityCallsPlaySong() {
        ActivityController<MainActivity> activity = launch(null);
        activity.newIntent(new Intent("PLAY_VIDEO").putExtra("videoId", "v9").putExtra("title", "a\\b")
                .putExtra("artist", "").putExtra("thumbnail", "t"));
        // a\b comes out as a\\b, and the empty artist stays an empty quoted argument.
        assertEquals("playSong('v9','a\\\\b','t','')", lastJs(activity.get()));
    }
}
