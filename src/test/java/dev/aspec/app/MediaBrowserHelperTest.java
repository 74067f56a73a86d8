/*
 * Tests MediaBrowserHelper.fetchPlaylists against the PlaylistsStub server. fetch waits up to 15
 * seconds on a latch that the callback counts down, so a callback that never runs fails the test.
 */
package dev.aspec.app;

import static dev.aspec.app.PlaylistsStub.playlist;
import static dev.aspec.app.PlaylistsStub.playlists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlaylistsServer;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserHelperTest {

    private static void fetch() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        MediaBrowserHelper.fetchPlaylists(done::countDown);
        assertTrue("callback ran", done.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void secondFetchWithin30sComesFromTheCache() throws Exception {
        PlaylistsStub.serve(playlists(playlist("p1", "First")));
        fetch();
        // The file is rewritten without serve, so the cache is not cleared; the second fetch still
        // reporting First shows that its result came from the cache.
        Files.writeString(PlaylistsStub.FILE, playlists(playlist("p2", "Second")));
        fetch();
        assertEquals("First", MediaBrowserHelper.getPlaylists().get(0).name);
    }

    @Test
    public void callsBackWhenTheServerIsDown() throws Exception {
        PlaylistsStub.serve(playlists());
        int port = PlaylistsStub.server.getAddress().getPort();
        // Stopping the server makes the request fail, yet fetch still requires the callback to
        // run; the same port is reused afterwards because the helper's base URL was fixed when
        // PlaylistsStub loaded.
        PlaylistsStub.server.stop(0);
        try {
            fetch();
        } finally {
            PlaylistsStub.server = PlaylistsServer.start(PlaylistsStub.FILE, port);
        }
    }
}
