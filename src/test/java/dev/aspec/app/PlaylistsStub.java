package dev.aspec.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import stubs.PlaylistsServer;

/**
 * The playlists stand-in serving a test's own file on a free port, with MediaBrowserHelper's
 * setting pointed at it before the helper is first used.
 */
final class PlaylistsStub {

    static final Path FILE;
    static HttpServer server;

    static {
        try {
            FILE = Files.createTempFile("playlists", ".json");
            server = PlaylistsServer.start(FILE, 0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("aspec.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves json from now on, and empties MediaBrowserHelper's cache so that it fetches again. */
    static void serve(String json) throws Exception {
        Files.writeString(FILE, json);
        ReflectionHelpers.setStaticField(MediaBrowserHelper.class, "cachedPlaylists", null);
    }

    static String playlist(String id, String name, String... songs) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"image\":\"\",\"songs\":["
                + String.join(",", songs) + "]}";
    }

    static String song(String videoId, String title, String artist) {
        return "{\"videoId\":\"" + videoId + "\",\"title\":\"" + title + "\",\"artist\":\"" + artist
                + "\",\"thumbnail\":\"https://images.invalid/" + videoId + ".png\",\"duration\":\"3:00\"}";
    }

    static String playlists(String... playlists) {
        return "{\"playlists\":[" + String.join(",", playlists) + "]}";
    }

    /** Runs the main looper until done holds, as the app's threads post to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
