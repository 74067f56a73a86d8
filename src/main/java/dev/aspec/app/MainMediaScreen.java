/*
 * Car screen listing the cached playlists, with each row opening a PlaylistScreen for that
 * playlist. If the cache is empty when the screen is built, it starts a fetch, and once the fetch
 * callback stores the result it redraws via invalidate.
 */
package dev.aspec.app;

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
 * Root car screen showing the list of playlists.
 */
public class MainMediaScreen extends Screen {

    /**
     * Volatile because the fetch callback writes these fields from the helper's worker thread
     * while the template is built on another thread.
     */
    private volatile List<MediaBrowserHelper.PlaylistData> playlists = MediaBrowserHelper.getPlaylists();
    /**
     * An empty cache counts as not loaded, so an earlier fetch that returned no playlists still
     * triggers another fetch here.
     */
    private volatile boolean loaded = !playlists.isEmpty();

    public MainMediaScreen(@NonNull CarContext carContext) {
        super(carContext);

        if (!loaded) {
            MediaBrowserHelper.fetchPlaylists(() -> {
                playlists = MediaBrowserHelper.getPlaylists();
                loaded = true;
                invalidate();
            });
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder listBuilder = new ItemList.Builder();

        // Three empty states are shown: still loading, fetch failed, or a successful fetch with no
        // playlists.
        if (!loaded) {
            listBuilder.setNoItemsMessage("Loading...");
        } else if (playlists.isEmpty()) {
            listBuilder.setNoItemsMessage(MediaBrowserHelper.lastFetchFailed()
                    ? "Could not load playlists" : "No playlists found");
        } else {
            for (MediaBrowserHelper.PlaylistData pl : playlists) {
                // The row text is the song count; for example, a playlist with 3 songs shows "3
                // songs".
                Row row = new Row.Builder()
                        .setTitle(pl.name)
                        .addText(pl.songs.size() + " songs")
                        .setOnClickListener(() -> {
                            getScreenManager().push(
                                new PlaylistScreen(getCarContext(), pl.id, pl.name)
                            );
                        })
                        .build();
                listBuilder.addItem(row);
            }
        }

        return new ListTemplate.Builder()
                .setSingleList(listBuilder.build())
                .setTitle("Aspec")
                .setHeaderAction(Action.APP_ICON)
                .build();
    }
}
