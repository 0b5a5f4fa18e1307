/*
 * Ties the album screen to Audio472452_PlaylistManager, whose buildLoadIntent, getPrefix and
 * current playlist it forwards. It also ties the screen to four Audio472452 handler classes built
 * around it for track info. The handlers write the dialog fields below and call applyAudioInfo,
 * which joins them into trackInfo for dialog 2.
 */
package com.draderen.momolandofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The screen of album 472452.
 */
public class Audio472452 extends AlbumActivity {
    // Set by the track-info callbacks.
    String trackInfoError;
    /**
     * Joined by applyAudioInfo in this order, one a line; null and empty ones are skipped.
     */
    String dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription;
    boolean showTrackInfo;

    @Override
    Intent loadIntent(String fileName) {
        return Audio472452_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getPrefix();
    }

    @Override
    String extrasPrefix() {
        // A fixed string, while the action prefix comes from the manager.
        return "com.appauthor.momolandofflinealbums.PlaylistManager.";
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio472452_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioLookup.ItemCallback itemCallback(AudioItem item) {
        return new Audio472452ItemCallback(this, item);
    }

    @Override
    ExpandListener expandListener(AudioItem item) {
        return new Audio472452ExpandListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472452RefreshRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio472452ToastRunnable(this);
    }

    @Override
    void applyAudioInfo() {
        // Example: title Intro, artist Band and description Live give three lines: Intro, Band,
        // Live.
        trackInfo = lines(dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription);
    }
}
