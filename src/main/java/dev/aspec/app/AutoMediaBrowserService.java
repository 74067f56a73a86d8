/*
 * Publishes a media session and a browsable library to media clients such as Android Auto, and
 * relays their transport commands to the app's web page. Commands arriving on the session become
 * JavaScript calls run on MainActivity's UI thread. The web side reports playback back through
 * updatePlaybackState, which it reaches via the static instance that onCreate sets and onDestroy
 * clears. Browsing is served from MediaBrowserHelper's playlist cache: the root lists an All Songs
 * entry followed by the playlists, a playlist lists its songs, and All Songs flattens every
 * playlist.
 */
package dev.aspec.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Media Browser Service for Android Auto.
 * Exposes a browsable media library (playlists → songs) via the MediaBrowserService protocol.
 */
public class AutoMediaBrowserService extends MediaBrowserServiceCompat {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
     * PlaybackStatusPlugin checks for that before forwarding status.
     */
    private static AutoMediaBrowserService instance;
    public static AutoMediaBrowserService getInstance() { return instance; }

    private static final String TAG = "AutoMediaBrowser";
    /**
     * Browse id of the root node; the other ids handled below are "all_songs" and "playlist_"
     * followed by a playlist id.
     */
    private static final String ROOT_ID = "__root__";

    private MediaSessionCompat mediaSession;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Null or empty ids are ignored. Title, artist and thumbnail come from the extras
                // and default to empty strings when the extras or a key are missing; each value
                // passes through jsEscape before being placed inside the single-quoted JavaScript
                // arguments.
                if (mediaId != null && !mediaId.isEmpty()) {
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            String title = extras != null ? extras.getString("title", "") : "";
                            String artist = extras != null ? extras.getString("artist", "") : "";
                            String thumb = extras != null ? extras.getString("thumbnail", "") : "";
                            activity.executeJavaScript("playSong('" + activity.jsEscape(mediaId) + "','" + activity.jsEscape(title) + "','" + activity.jsEscape(thumb) + "','" + activity.jsEscape(artist) + "')");
                        });
                    }
                }
            }

            @Override
            public void onPlay() {
                // Every transport callback does nothing when no MainActivity instance exists, and
                // otherwise posts its script to the UI thread.
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.executeJavaScript("playMusic()"));
                }
            }

            @Override
            public void onPause() {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.executeJavaScript("pauseMusic()"));
                }
            }

            @Override
            public void onSkipToNext() {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.executeJavaScript("changeTrack(1)"));
                }
            }

            @Override
            public void onSkipToPrevious() {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.executeJavaScript("changeTrack(-1)"));
                }
            }

            // Stop is mapped to the same pauseMusic() call as pause.
            @Override
            public void onStop() {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.executeJavaScript("pauseMusic()"));
                }
            }
        });

        // Declares that the session takes media button and transport control events, so they are
        // delivered to the callback above.
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // The token is handed to the browser service so connecting clients can bind to this
        // session's controls.
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());

        // Initialize the shared session token holder
        SessionTokenHolder.init();

        // Pre-fetch playlists
        MediaBrowserHelper.fetchPlaylists(() -> Log.d(TAG, "Playlists loaded"));
    }

    /**
     * Called from PlaybackStatusPlugin on the UI thread; returns without effect if onCreate has
     * not yet created the session. Each call replaces both the playback state and the metadata, so
     * the caller must send title, artist and thumbnail every time, not only when they change.
     */
    public void updatePlaybackState(int state, long position, String title, String artist, String thumbnail) {
        if (mediaSession == null) return;

        // The advertised action set is fixed regardless of state, so play and pause stay available
        // even while already playing or paused.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                );
        // Playback speed is always reported as 1.0; position is passed through unchanged as
        // milliseconds.
        stateBuilder.setState(state, position, 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());

        // Duration is set to -1 instead of a track length.
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        // Album art is only set for a non-empty thumbnail URI; otherwise the key is left out of
        // the metadata.
        if (thumbnail != null && !thumbnail.isEmpty()) {
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbnail);
        }
        mediaSession.setMetadata(metaBuilder.build());
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared before release so no caller picks up a service whose
        // session is being torn down.
        instance = null;
        if (mediaSession != null) {
            mediaSession.release();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                  @Nullable Bundle rootHints) {
        // Every client, whatever its package or uid, receives the same root with no extras.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                                @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Three id families are handled and anything else gets an empty list. Example:
        // "playlist_42" is stripped to "42" and looked up in the cache.
        if (ROOT_ID.equals(parentId)) {
            // Root → list playlists
            result.detach();
            // The result was detached because fetchPlaylists may answer later on its worker
            // thread; when the cache is fresh the callback instead runs at once on this thread.
            MediaBrowserHelper.fetchPlaylists(() -> {
                List<MediaBrowserCompat.MediaItem> items = MediaBrowserHelper.getPlaylistMediaItems();
                // Add a top-level "All Songs" item
                MediaBrowserCompat.MediaItem allSongs = new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                        .setMediaId("all_songs")
                        .setTitle("All Songs")
                        .setSubtitle("All available tracks")
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                );
                // getPlaylistMediaItems returns a new ArrayList, so inserting All Songs at index 0
                // is allowed and puts it ahead of all playlists.
                items.add(0, allSongs);
                result.sendResult(items);
            });
        } else if (parentId.startsWith("playlist_")) {
            // Playlist → list songs
            String playlistId = parentId.substring("playlist_".length());
            // This branch only reads the cache and never fetches; if the cache is empty or the id
            // is unknown, the list is empty.
            List<MediaBrowserCompat.MediaItem> items = MediaBrowserHelper.getSongMediaItems(playlistId);
            result.sendResult(items);
        } else if ("all_songs".equals(parentId)) {
            // All Songs → aggregate all playlist songs
            result.detach();
            MediaBrowserHelper.fetchPlaylists(() -> {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                // Songs are appended in playlist order; a song present in two playlists appears
                // twice, once per playlist.
                for (MediaBrowserHelper.PlaylistData pl : MediaBrowserHelper.getPlaylists()) {
                    for (MediaBrowserHelper.SongData song : pl.songs) {
                        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                                .setMediaId(song.videoId)
                                .setTitle(song.title)
                                .setSubtitle(song.artist)
                                .setDescription(song.duration)
                                .setIconUri(song.thumbnail != null && !song.thumbnail.isEmpty()
                                        ? Uri.parse(song.thumbnail) : null)
                                .build();
                        items.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                    }
                }
                result.sendResult(items);
            });
        } else {
            // Unknown parents get an immediate empty list rather than an error.
            result.sendResult(Collections.emptyList());
        }
    }
}
