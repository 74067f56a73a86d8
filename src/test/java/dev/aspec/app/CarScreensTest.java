/*
 * Exercises the session that AutoCarAppService creates, against a TestCarContext. startSession
 * creates the service, moves a session to CREATED and returns the top screen; shown reads that
 * screen's ListTemplate and click triggers its rows. Screens load playlists from PlaylistsStub
 * asynchronously, so shown polls until the list no longer reports Loading.... A
 * MediaPlaybackManager override records each session token registered with the car host, and
 * carHost clears the static token in SessionTokenHolder so every test starts with none held.
 */
package dev.aspec.app;

import static dev.aspec.app.PlaylistsStub.await;
import static dev.aspec.app.PlaylistsStub.playlist;
import static dev.aspec.app.PlaylistsStub.playlists;
import static dev.aspec.app.PlaylistsStub.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.car.app.HostDispatcher;
import androidx.car.app.HostInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.media.MediaPlaybackManager;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestCarContext car = TestCarContext.createCarContext(app);
    /**
     * Holds the tokens passed to registerMediaPlaybackToken, in order; the last test reads it to
     * see when registration happens.
     */
    private final List<MediaSessionCompat.Token> registered = new ArrayList<>();

    @Before
    public void carHost() {
        // Replacing the car service lets the test capture registrations instead of handing them to
        // a host.
        car.overrideCarService(MediaPlaybackManager.class,
                new MediaPlaybackManager(car, new HostDispatcher(), car.getLifecycleOwner().getLifecycle()) {
                    @Override
                    public void registerMediaPlaybackToken(MediaSessionCompat.Token token) {
                        registered.add(token);
                    }
                });
        // SessionTokenHolder.token is static and outlives a test, so it is reset here; otherwise a
        // token from an earlier test's service would be registered when the session starts.
        ReflectionHelpers.setStaticField(SessionTokenHolder.class, "token", null);
    }

    /** Starts the session that AutoCarAppService creates, as the car host does; returns its first screen. */
    private Screen startSession() {
        AutoCarAppService service = Robolectric.buildService(AutoCarAppService.class).create().get();
        // Moving to CREATED is enough for the session to push its first screen onto the
        // TestScreenManager that getTop reads.
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.CREATED);
        return car.getCarService(TestScreenManager.class).getTop();
    }

    /** The screen's list once loaded: its message, or a "title / text" line a row. */
    private static List<String> shown(Screen screen) throws Exception {
        ItemList[] list = {null};
        // The template is fetched again on every poll because the screen rebuilds it once
        // playlists arrive; a null no-items message means the list holds items.
        await(() -> {
            list[0] = ((ListTemplate) screen.onGetTemplate()).getSingleList();
            return list[0].getNoItemsMessage() == null || !"Loading...".equals(list[0].getNoItemsMessage().toString());
        });
        List<String> lines = new ArrayList<>();
        // A message other than the loading one, such as No playlists found, becomes the only line
        // when the list is empty.
        if (list[0].getNoItemsMessage() != null) lines.add(list[0].getNoItemsMessage().toString());
        for (Item item : list[0].getItems()) {
            Row row = (Row) item;
            // Only the first text line of each row is used: the song count for a playlist, the
            // artist for a song.
            lines.add(row.getTitle() + " / " + row.getTexts().get(0));
        }
        return lines;
    }

    private static void click(Screen screen, int index) throws Exception {
        Row row = (Row) ((ListTemplate) screen.onGetTemplate()).getSingleList().getItems().get(index);
        // sendClick delivers the click as the host would, and the empty OnDoneCallback ignores the
        // outcome; await then idles the looper so the pushed screen or started activity exists
        // before the caller looks.
        row.getOnClickDelegate().sendClick(new OnDoneCallback() {});
        await(() -> true);
    }

    @Test
    public void listsPlaylistsAndSongsAndPlaysThePickedSong() throws Exception {
        // The second song is raw JSON with only videoId and title, to check how a missing artist
        // and thumbnail are shown and passed on.
        PlaylistsStub.serve(playlists(
                playlist("p1", "Road Trip", song("v1", "It's", "Ann"),
                        "{\"videoId\":\"v2\",\"title\":\"Untitled\"}"),
                playlist("p2", "Quiet")));
        Screen main = startSession();
        // Each playlist row shows its song count: 2 for Road Trip, 0 for Quiet.
        assertEquals(List.of("Road Trip / 2 songs", "Quiet / 0 songs"), shown(main));

        TestScreenManager screens = car.getCarService(TestScreenManager.class);
        click(main, 1);
        // Opening an empty playlist pushes a screen whose list holds only its message.
        assertEquals(List.of("No songs in this playlist"), shown(screens.getTop()));
        // The test clicks main directly after the push, so rows on a screen that is no longer on
        // top still respond.
        click(main, 0);
        Screen playlist = screens.getTop();
        // The song without an artist shows an empty text after the slash.
        assertEquals(List.of("It's / Ann", "Untitled / "), shown(playlist));

        click(playlist, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("PLAY_VIDEO", intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Missing fields reach the intent as empty strings rather than null, which matters because
        // MainActivity's jsEscape calls replace on each extra.
        assertEquals("", intent.getStringExtra("artist"));
        assertEquals("", intent.getStringExtra("thumbnail"));
        click(playlist, 0);
        intent = shadowOf(app).getNextStartedActivity();
        // Launching MainActivity with the row's intent checks the whole path from car row to web
        // call, including the thumbnail URL that song built.
        MainActivity activity = MainActivityTest.launch(intent).get();
        assertEquals("playSong('v1','It\\'s','https://images.invalid/v1.png','Ann')", MainActivityTest.lastJs(activity));
    }

    @Test
    public void refusesAnUnknownCarHost() {
        AutoCarAppService service = Robolectric.buildService(AutoCarAppService.class).create().get();
        // The service's host validator rejects an arbitrary package name and uid.
        assertFalse(service.createHostValidator().isValidHost(new HostInfo("com.example.host", 10123)));
    }

    @Test
    public void saysWhenThereAreNoPlaylists() throws Exception {
        // With an empty playlist array, the main screen shows only its no-playlists message.
        PlaylistsStub.serve(playlists());
        assertEquals(List.of("No playlists found"), shown(startSession()));
    }

    @Test
    public void registersTheSessionTokenWhetherTheServiceStartsBeforeOrAfter() throws Exception {
        PlaylistsStub.serve(playlists());
        // First order: the media service exists before the car session starts, so the session
        // registers the token that is already held.
        ServiceController<AutoMediaBrowserService> before = Robolectric.buildService(AutoMediaBrowserService.class).create();
        startSession();
        assertTrue(registered.contains(before.get().getSessionToken()));
        before.destroy();

        registered.clear();
        ReflectionHelpers.setStaticField(SessionTokenHolder.class, "token", null);
        // Second order: the session starts with no token and registers nothing; creating the
        // service afterwards registers that service's token exactly once.
        startSession();
        assertEquals(List.of(), registered);
        ServiceController<AutoMediaBrowserService> after = Robolectric.buildService(AutoMediaBrowserService.class).create();
        assertEquals(List.of(after.get().getSessionToken()), registered);
        after.destroy();
    }
}
