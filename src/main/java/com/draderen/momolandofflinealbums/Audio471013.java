/*
 * Ties the album screen to Audio471013_PlaylistManager, whose static methods supply the load
 * intent, action prefix and current playlist. It also ties the screen to four Audio471013 handler
 * classes built around it for track info. The handlers write the dialog fields below and call
 * applyAudioInfo, which joins them into trackInfo for dialog 2.
 */
package com.draderen.momolandofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The screen of album 471013.
 */
public class Audio471013 extends AlbumActivity {
    // Set by the track-info callbacks.
    String trackInfoError;
    /**
     * Joined by applyAudioInfo in this order, one a line; null and empty ones are skipped.
     */
    String dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription;
    boolean showTrackInfo;

    @Override
    Intent loadIntent(String fileName) {
        return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    String extrasPrefix() {
        // A fixed string, while the action prefix comes from the manager.
        return "com.draderen.momolandofflinealbums.PlaylistManager.";
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio471013_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioLookup.ItemCallback itemCallback(AudioItem item) {
        return new Audio471013ItemCallback(this, item);
    }

    @Override
    ExpandListener expandListener(AudioItem item) {
        return new Audio471013ExpandListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio471013RefreshRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio471013ToastRunnable(this);
    }

    @Override
    void applyAudioInfo() {
        // Example: title Intro, description Live and the rest empty give "Intro\nLive".
        trackInfo = lines(dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription);
    }
}
