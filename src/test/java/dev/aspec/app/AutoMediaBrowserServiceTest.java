/*
 * Drives AutoMediaBrowserService under Robolectric as a car head unit would. Each test first
 * serves two playlists through PlaylistsStub and creates the service. It then either binds a
 * MediaBrowserCompat to the service and reads the browse tree level by level, or pushes transport
 * commands into the service's session and watches the JavaScript that MainActivity evaluates.
 * Browsing and playback both finish on the main looper, so every check goes through
 * PlaylistsStub.await, which idles that looper until the condition holds.
 */
package dev.aspec.app;

import static dev.aspec.app.PlaylistsStub.await;
import static dev.aspec.app.PlaylistsStub.playlist;
import static dev.aspec.app.PlaylistsStub.playlists;
import static dev.aspec.app.PlaylistsStub.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AutoMediaBrowserServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AutoMediaBrowserService> service;

    @Before
    public void startService() throws Exception {
        // Serving also clears MediaBrowserHelper's cache, so every test here sees these playlists
        // (p1 holding v1 and v2, p2 holding v3), whatever an earlier test class served.
        PlaylistsStub.serve(playlists(
                playlist("p1", "Road Trip", song("v1", "One", "Ann"), song("v2", "Two", "Bo")),
                playlist("p2", "Quiet", song("v3", "Three", "Cy"))));
        // create() runs only onCreate; nothing binds the service until browsesPlaylistsAndSongs
        // wires its onBind result in by hand.
        service = Robolectric.buildService(AutoMediaBrowserService.class).create();
    }

    @After
    public void stopService() {
        // Pairs with startService, so each test has exactly one created service and tears it down
        // here.
        service.destroy();
    }

    @Test
    public void browsesPlaylistsAndSongs() throws Exception {
        ComponentName name = new ComponentName(app, AutoMediaBrowserService.class);
        // Robolectric does not resolve bindService to a real service, so the binder that the
        // service returns for the browser interface is registered under its component name, and
        // connect() then reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // A one-element array lets the anonymous callback set a flag that this method can still
        // read, since a captured local must be effectively final.
        boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name,
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        browser.connect();
        // connect() is asynchronous: onConnected arrives through the main looper, which await
        // idles until the flag is set.
        await(() -> connected[0]);

        // The root lists an all_songs node first, then one playlist_<id> node for each served
        // playlist, in the order served.
        assertEquals(List.of("all_songs:All Songs", "playlist_p1:Road Trip", "playlist_p2:Quiet"),
                children(browser, browser.getRoot()));
        assertEquals(List.of("v1:One", "v2:Two"), children(browser, "playlist_p1"));
        // all_songs joins every playlist's songs in playlist order: v1 and v2 from p1, then v3
        // from p2.
        assertEquals(List.of("v1:One", "v2:Two", "v3:Three"), children(browser, "all_songs"));
        // An unknown parent id still delivers an empty loaded list; with no callback at all,
        // children would time out in await.
        assertEquals(List.of(), children(browser, "unknown"));
    }

    /**
     * Subscribes to parentId, waits for the first onChildrenLoaded and turns each item into
     * mediaId:title, e.g. v1:One; unsubscribing removes this callback before the next call
     * subscribes again.
     */
    private static List<String> children(MediaBrowserCompat browser, String parentId) throws Exception {
        List<String> items = new ArrayList<>();
        boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) {
                    items.add(item.getMediaId() + ":" + item.getDescription().getTitle());
                }
                loaded[0] = true;
            }
        });
        await(() -> loaded[0]);
        browser.unsubscribe(parentId);
        return items;
    }

    /**
     * Sends a controller's command to the service's session as the system delivers it from Android
     * Auto's MediaController (Robolectric's session manager drops the controller's binder calls).
     */
    private void send(String command, ClassParameter<?>... args) {
        // mediaSession is read by reflection because the test has no other handle on the service's
        // session; mCbStub is the framework session's callback object, which receives controller
        // commands.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mediaSession");
        Object systemCallback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // The command's own arguments follow a caller package name and two ints, matching the
        // parameter list of the reflected callback methods; if the lists differ,
        // callInstanceMethod cannot find the method.
        List<ClassParameter<?>> params = new ArrayList<>(List.of(ClassParameter.from(String.class,
                "com.google.android.projection.gearhead"), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1)));
        params.addAll(List.of(args));
        ReflectionHelpers.callInstanceMethod(systemCallback, command, params.toArray(new ClassParameter<?>[0]));
    }

    @Test
    public void transportControlsCallTheWebLayer() throws Exception {
        // The activity must be running, because commands reach the web layer only as JavaScript
        // that its web view evaluates.
        ActivityController<MainActivity> activity = MainActivityTest.launch(null);
        Bundle extras = new Bundle();
        extras.putString("title", "It's");
        extras.putString("artist", "Ann");
        extras.putString("thumbnail", "https://images.invalid/v1.png");

        send("onPlayFromMediaId", ClassParameter.from(String.class, "v1"), ClassParameter.from(Bundle.class, extras));
        // The apostrophe in the title comes back as It\'s, so the extras are escaped for a
        // single-quoted JavaScript literal before playSong is built.
        awaitJs(activity.get(), "playSong('v1','It\\'s','https://images.invalid/v1.png','Ann')");
        send("onPlay");
        awaitJs(activity.get(), "playMusic()");
        send("onPause");
        awaitJs(activity.get(), "pauseMusic()");
        send("onNext");
        awaitJs(activity.get(), "changeTrack(1)");
        send("onPrevious");
        awaitJs(activity.get(), "changeTrack(-1)");
        // onStop maps to the same pauseMusic() call as onPause.
        send("onStop");
        awaitJs(activity.get(), "pauseMusic()");

        // After destroy, getInstance() returns null, so a later command has no activity to reach.
        activity.destroy();
        assertNull(MainActivity.getInstance());
        send("onPlay");
        // await(() -> true) idles the main looper once, so anything the command posted has run
        // before the check.
        await(() -> true);
        // The last evaluated script is still the pauseMusic() sent for onStop: onPlay evaluates
        // nothing once the activity is gone.
        assertEquals("pauseMusic()", MainActivityTest.lastJs(activity.get()));
    }

    private static void awaitJs(MainActivity activity, String js) throws Exception {
        // Polls until the activity's last evaluated script equals js exactly; only the most recent
        // script is visible, so each command is checked before the next one is sent.
        await(() -> js.equals(MainActivityTest.lastJs(activity)));
    }
}
