/*
 * Shows a playlist's songs on a car-app list screen, reading them from MediaBrowserHelper's cached
 * playlists. If the playlist is not cached yet, the screen asks MediaBrowserHelper to fetch
 * playlists and redraws once they arrive. Tapping a row sends that song's details to MainActivity
 * as a PLAY_VIDEO intent.
 */
package dev.aspec.app;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import java.util.List;

/**
 * Displays the songs inside a playlist as a scrollable list.
 */
public class PlaylistScreen extends Screen {

    private final String playlistId;
    private final String playlistName;
    /**
     * Stays null until the songs are known, which onGetTemplate shows as loading; volatile so an
     * assignment made in the fetch callback is visible when the template is rebuilt.
     */
    private volatile List<MediaBrowserHelper.SongData> songs;

    public PlaylistScreen(@NonNull CarContext carContext, String playlistId, String playlistName) {
        super(carContext);
        this.playlistId = playlistId;
        this.playlistName = playlistName;

        MediaBrowserHelper.PlaylistData playlist = MediaBrowserHelper.getPlaylist(playlistId);
        if (playlist != null) {
            this.songs = playlist.songs;
        } else {
            MediaBrowserHelper.fetchPlaylists(() -> {
                MediaBrowserHelper.PlaylistData updated = MediaBrowserHelper.getPlaylist(playlistId);
                if (updated != null) {
                    this.songs = updated.songs;
                    // Makes the host call onGetTemplate again so the rows replace the loading
                    // message; if the playlist is still missing, the screen keeps showing
                    // "Loading...".
                    invalidate();
                }
            });
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder listBuilder = new ItemList.Builder();

        // The list has three states: null while fetching, empty when the playlist has no songs,
        // otherwise one row per song.
        if (songs == null) {
            listBuilder.setNoItemsMessage("Loading...");
        } else if (songs.isEmpty()) {
            listBuilder.setNoItemsMessage("No songs in this playlist");
        } else {
            for (MediaBrowserHelper.SongData song : songs) {
                Row.Builder row = new Row.Builder()
                        .setTitle(song.title)
                        .addText(song.artist)
                        .setOnClickListener(() -> {
                            Intent intent = new Intent();
                            intent.setClassName("dev.aspec.app", "dev.aspec.app.MainActivity");
                            intent.setAction("PLAY_VIDEO");
                            // NEW_TASK is required because the start comes from a non-activity
                            // context; SINGLE_TOP reuses a MainActivity already on top instead of
                            // stacking another.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("videoId", song.videoId);
                            // Null text fields become empty strings, while videoId is passed
                            // unchanged.
                            intent.putExtra("title", song.title != null ? song.title : "");
                            intent.putExtra("artist", song.artist != null ? song.artist : "");
                            intent.putExtra("thumbnail", song.thumbnail != null ? song.thumbnail : "");
                            // A failed start is swallowed, so the tap then has no visible effect.
                            try {
                                getCarContext().startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        });
                listBuilder.addItem(row.build());
            }
        }

        return new ListTemplate.Builder()
                .setSingleList(listBuilder.build())
                .setTitle(playlistName)
                .setHeaderAction(Action.BACK)
                .build();
    }
}
