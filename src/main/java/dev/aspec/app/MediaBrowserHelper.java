/*
 * Loads the playlist catalogue from an HTTP JSON endpoint and keeps it in static memory for the
 * media browser service and the car screens. fetchPlaylists either answers from a cache younger
 * than 30 seconds or queues a request on a single background thread, then parses the response and
 * rebuilds the playlist list and id index under the class lock. Readers take copies or single
 * lookups under the same lock, and the conversion methods turn the cached data into browsable or
 * playable MediaItem entries.
 */
package dev.aspec.app;

import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helper that fetches playlist data from the API and caches it
 * for both the native MediaBrowser service (Android Auto) and native car screens.
 */
public class MediaBrowserHelper {

    /**
     * The base URL can be overridden with the aspec.api.base system property; "/playlists" is
     * appended to it.
     */
    private static final String API_BASE = System.getProperty("aspec.api.base", "https://api.sample-host.example");
    private static final long CACHE_TTL_MS = 30_000; // 30 seconds

    /**
     * One worker thread, so fetch requests run one after another in submission order rather than
     * in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until the first successful fetch; cachedPlaylists, playlistCache and lastFetch are
     * guarded by the class lock.
     */
    private static List<PlaylistData> cachedPlaylists;
    private static final Map<String, PlaylistData> playlistCache = new HashMap<>();
    private static long lastFetch = 0;
    /**
     * Volatile because the failure path writes it on the worker thread without the lock while
     * other threads read it.
     */
    private static volatile boolean fetchFailed = false;

    public static class PlaylistData {
        public final String id;
        public final String name;
        public final String image;
        public final List<SongData> songs;

        PlaylistData(String id, String name, String image, List<SongData> songs) {
            this.id = id;
            this.name = name;
            this.image = image;
            this.songs = songs;
        }
    }

    public static class SongData {
        public final String videoId;
        public final String title;
        public final String artist;
        public final String thumbnail;
        public final String duration;

        SongData(String videoId, String title, String artist, String thumbnail, String duration) {
            this.videoId = videoId;
            this.title = title;
            this.artist = artist;
            this.thumbnail = thumbnail;
            this.duration = duration;
        }
    }

    /**
     * Fetches playlists from the API asynchronously and calls the callback when done.
     * Results are cached for CACHE_TTL_MS.
     */
    public static void fetchPlaylists(Runnable callback) {
        synchronized (MediaBrowserHelper.class) {
            // A fresh cache runs the callback synchronously on the calling thread, while a miss
            // runs it later on the worker thread, so callers must handle both. Example: after a
            // fetch at time 0, a call at 29,999 ms is served from the cache and a call at 30,000
            // ms fetches again.
            if (cachedPlaylists != null && System.currentTimeMillis() - lastFetch < CACHE_TTL_MS) {
                if (callback != null) callback.run();
                return;
            }
        }

        // Several misses queued at once each make their own request, because the freshness check
        // happened before queuing.
        executor.execute(() -> {
            try {
                URL url = new URL(API_BASE + "/playlists");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Lines are joined without separators; JSON text parses the same either way.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally {
                    reader.close();
                    conn.disconnect();
                }

                JSONObject response = new JSONObject(sb.toString());
                // A response without a "playlists" array throws and takes the failure path below.
                JSONArray playlistsArr = response.getJSONArray("playlists");

                synchronized (MediaBrowserHelper.class) {
                    cachedPlaylists = new ArrayList<>();
                    // Both caches are rebuilt from scratch; optString turns missing fields into
                    // empty strings.
                    playlistCache.clear();

                    for (int i = 0; i < playlistsArr.length(); i++) {
                        JSONObject pl = playlistsArr.getJSONObject(i);
                        String id = pl.optString("id");
                        String name = pl.optString("name");
                        String image = pl.optString("image");
                        // A playlist without a songs array gets an empty song list instead of
                        // failing.
                        JSONArray songsArr = pl.optJSONArray("songs");
                        List<SongData> songs = new ArrayList<>();
                        if (songsArr != null) {
                            for (int j = 0; j < songsArr.length(); j++) {
                                JSONObject s = songsArr.getJSONObject(j);
                                songs.add(new SongData(
                                    s.optString("videoId"),
                                    s.optString("title"),
                                    s.optString("artist"),
                                    s.optString("thumbnail"),
                                    s.optString("duration")
                                ));
                            }
                        }
                        PlaylistData pd = new PlaylistData(id, name, image, songs);
                        cachedPlaylists.add(pd);
                        // With duplicate ids the list keeps every entry but the index keeps only
                        // the last one.
                        playlistCache.put(id, pd);
                    }
                    // lastFetch only moves on success, so after a failure the next call fetches
                    // again instead of waiting out the TTL.
                    lastFetch = System.currentTimeMillis();
                    fetchFailed = false;
                }
                if (callback != null) callback.run();
            } catch (Exception e) {
                // On error, note it and still run the callback
                fetchFailed = true;
                // The callback runs on failure too, so waiting callers always get an answer and
                // can check lastFetchFailed.
                if (callback != null) callback.run();
            }
        });
    }

    /**
     * Returns cached playlists. May be empty if not yet fetched.
     */
    public static List<PlaylistData> getPlaylists() {
        synchronized (MediaBrowserHelper.class) {
            // Returns a new list each time, so callers may modify it; the PlaylistData objects
            // inside are shared, not copied.
            return cachedPlaylists != null ? new ArrayList<>(cachedPlaylists) : Collections.emptyList();
        }
    }

    /**
     * Returns whether the latest fetch failed.
     */
    public static boolean lastFetchFailed() {
        // Reflects only the most recent completed fetch; a later success resets it to false.
        return fetchFailed;
    }

    /**
     * Returns a specific playlist by ID.
     */
    public static PlaylistData getPlaylist(String id) {
        synchronized (MediaBrowserHelper.class) {
            // Null when the id is unknown or nothing has been fetched yet.
            return playlistCache.get(id);
        }
    }

    /**
     * Converts cached playlists into MediaItems for Android Auto browsable list.
     */
    public static List<MediaBrowserCompat.MediaItem> getPlaylistMediaItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        List<PlaylistData> playlists = getPlaylists();
        for (PlaylistData pl : playlists) {
            // Media ids get the "playlist_" prefix so onLoadChildren can route them; for example,
            // id "42" becomes "playlist_42". The icon is only set when the image URL is non-empty.
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId("playlist_" + pl.id)
                    .setTitle(pl.name)
                    .setSubtitle(pl.songs.size() + " songs")
                    .setIconUri(pl.image != null && !pl.image.isEmpty() ? Uri.parse(pl.image) : null)
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        return items;
    }

    /**
     * Converts songs from a playlist into MediaItems for Android Auto browsable list.
     */
    public static List<MediaBrowserCompat.MediaItem> getSongMediaItems(String playlistId) {
        PlaylistData pl = getPlaylist(playlistId);
        // An unknown id gives an empty immutable list; this method never triggers a fetch.
        if (pl == null) return Collections.emptyList();
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (SongData song : pl.songs) {
            // Songs are playable leaves keyed by videoId, which is the id onPlayFromMediaId later
            // receives; the duration goes into the description field.
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(song.videoId)
                    .setTitle(song.title)
                    .setSubtitle(song.artist)
                    .setDescription(song.duration)
                    .setIconUri(song.thumbnail != null && !song.thumbnail.isEmpty() ? Uri.parse(song.thumbnail) : null)
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }
}
