/*
 * Calls the PlaybackStatus and Downloader plugins on a launched MainActivity and checks their
 * effect on the media session, the DownloadManager and the package installer. call posts a message
 * to Capacitor's androidBridge interface, then polls the web view's last evaluated script until it
 * carries the same callbackId. It parses the JSON between that script's first '(' and last ')'.
 * Each test gets a fresh activity from MainActivityTest.launch and destroys it afterwards.
 */
package dev.aspec.app;

import static dev.aspec.app.PlaylistsStub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each plugin call is posted through Capacitor's JS bridge, as the web layer makes it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    /**
     * This counter gives each call a distinct callbackId (cb1, cb2 and so on), so a reply is
     * matched to its own call rather than to an earlier reply still visible in the web view.
     */
    private int calls;

    @Before
    public void launch() {
        activity = MainActivityTest.launch(null);
    }

    @After
    public void destroy() {
        activity.destroy();
    }

    /** Posts the call to the bridge and returns the result that Capacitor sends back to the web view. */
    private JSONObject call(String plugin, String method, String options) throws Exception {
        String callbackId = "cb" + ++calls;
        // androidBridge is the JavaScript interface that the web layer posts through; reading it
        // from the shadow web view lets the test post exactly as the web layer would.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        String[] js = {null};
        // The assignment inside the condition keeps the last script for parsing, and the
        // callbackId check skips any reply to a previous call.
        await(() -> (js[0] = MainActivityTest.lastJs(activity.get())) != null
                && js[0].contains("\"callbackId\":\"" + callbackId + "\""));
        // The reply wraps one JSON object in a call, so the text between the first '(' and the
        // last ')' is that object, with the success and error fields that error reads.
        return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
    }

    private static String error(JSONObject result) throws Exception {
        // Asserts that the call failed and returns its error message.
        assertFalse(result.getBoolean("success"));
        return result.getJSONObject("error").getString("message");
    }

    @Test
    public void updateStatusSetsTheMediaSessionThatAndroidAutoShows() throws Exception {
        // With no AutoMediaBrowserService created yet, updateStatus is rejected.
        assertEquals("Service not active", error(call("PlaybackStatus", "updateStatus", "{\"state\":\"playing\"}")));

        ServiceController<AutoMediaBrowserService> service = Robolectric.buildService(AutoMediaBrowserService.class).create();
        // A controller on the service's token sees the playback state that updateStatus sets.
        MediaControllerCompat controller = new MediaControllerCompat(app, service.get().getSessionToken());
        assertTrue(call("PlaybackStatus", "updateStatus", "{\"state\":\"playing\",\"position\":42000,"
                + "\"title\":\"One\",\"artist\":\"Ann\",\"thumbnail\":\"https://images.invalid/v1.png\"}")
                .getBoolean("success"));
        await(() -> controller.getPlaybackState() != null);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        // The position is passed through unchanged: 42000 in, 42000 out.
        assertEquals(42000, controller.getPlaybackState().getPosition());
        // Robolectric's session manager drops what the framework session hands the system: read
        // the metadata that the compat session holds and hands it.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service.get(), "mediaSession"), "mImpl"), "mMetadata");
        assertEquals("One", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Ann", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("https://images.invalid/v1.png", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        // buffering maps to STATE_NONE, not to a buffering state; each state is awaited before the
        // next call because the controller receives updates through the looper.
        String[] states = {"paused", "stopped", "buffering"};
        int[] expected = {PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_NONE};
        for (int i = 0; i < states.length; i++) {
            call("PlaybackStatus", "updateStatus", "{\"state\":\"" + states[i] + "\"}");
            int state = expected[i];
            await(() -> controller.getPlaybackState().getState() == state);
        }
        service.destroy();
    }

    @Test
    public void downloadFileQueuesADownloadIntoDownloads() throws Exception {
        // Without url the call fails before anything is queued, so the two later requests are at
        // indices 0 and 1.
        assertEquals("URL is required", error(call("Downloader", "downloadFile", "{}")));
        assertTrue(call("Downloader", "downloadFile",
                "{\"url\":\"https://files.invalid/a.mp3\",\"fileName\":\"song.mp3\"}").getBoolean("success"));
        assertTrue(call("Downloader", "downloadFile", "{\"url\":\"https://files.invalid/b.mp3\"}").getBoolean("success"));

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadManager.Request named = shadowOf(downloads).getRequest(0);
        assertEquals("https://files.invalid/a.mp3", shadowOf(named).getUri().toString());
        assertEquals(new File(folder, "song.mp3").getPath(), shadowOf(named).getDestination().getPath());
        DownloadManager.Request unnamed = shadowOf(downloads).getRequest(1);
        // Without fileName the file is saved as audio.mp3 in the public Downloads folder.
        assertEquals(new File(folder, "audio.mp3").getPath(), shadowOf(unnamed).getDestination().getPath());
    }

    @Test
    public void downloadAndInstallOpensTheInstallerOnlyForThisAppsSignature() throws Exception {
        assertEquals("URL is required", error(call("Downloader", "downloadAndInstall", "{}")));
        // A local server answers /update.apk with a three-byte body, enough to write the cache
        // file whose signature the test then fakes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        String options = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk\"}";
        File apk = new File(app.getCacheDir(), "update.apk");
        Signature ours = new Signature("0102");
        // The installed app is given one fixed signature, so an archive's signer can be compared
        // with it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {ours};
        try {
            // Archive info registered for the cache file's path reports a different signer, so the
            // download is refused and the file deleted, as the next assertion checks.
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedBy(new Signature("0304")));
            assertEquals("Download failed: package signature does not match this app",
                    error(call("Downloader", "downloadAndInstall", options)));
            assertFalse(apk.exists());

            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedBy(ours));
            // With the same signer the call succeeds, and the installer is opened once the looper
            // runs.
            assertTrue(call("Downloader", "downloadAndInstall", options).getBoolean("success"));
            await(() -> true);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is handed over as a content URI under the app's fileprovider authority, not
            // as a file path.
            assertTrue(install.getData().toString().startsWith("content://dev.aspec.app.fileprovider/"));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the download fails and the message keeps the Download
        // failed: prefix.
        assertTrue(error(call("Downloader", "downloadAndInstall", options)).startsWith("Download failed: "));
    }

    /**
     * Builds a PackageInfo holding only the given signature, for the package manager to report as
     * the downloaded archive's info.
     */
    private static PackageInfo signedBy(Signature signature) {
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {signature};
        return archive;
    }
}
