package dev.aspec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String lastJs(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void launchRegistersPluginsAndRunsJavaScript() {
        MainActivity activity = launch().get();
        assertSame(activity, MainActivity.getInstance());
        assertNotNull(activity.getBridge().getPlugin("PlaybackStatus"));
        assertNotNull(activity.getBridge().getPlugin("Downloader"));

        activity.executeJavaScript("playMusic()");
        assertEquals("playMusic()", lastJs(activity));

        assertEquals("'it\\'s a \\\\ b\\nc'", "'" + activity.jsEscape("it's a \\ b\nc") + "'");
    }
}
