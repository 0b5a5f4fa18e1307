/*
 * Ties the album screen to Audio472459_PlaylistManager, whose createLoadIntent, getPrefix and
 * current playlist it forwards. It also ties the screen to four Audio472459 handler classes built
 * with this screen for track info. Its extras prefix is a fixed string, not read from the manager.
 */
package com.draderen.momolandofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The screen of album 472459.
 */
public class Audio472459 extends AlbumActivity {
    // Set by the track-info callbacks.
    String errorMessage;
    /**
     * Declared in a different order from the one applyAudioInfo joins them in.
     */
    String infoLocation, infoTitle, infoArtist, infoAlbum, infoComment, infoName;
    boolean infoPending;

    @Override
    Intent loadIntent(String fileName) {
        return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String actionPrefix() {
        return Audio472459_PlaylistManager.getPrefix();
    }

    @Override
    String extrasPrefix() {
        return "com.draderen.momolandofflinealbums.PlaylistManager.";
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio472459_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioLookup.ItemCallback itemCallback(AudioItem item) {
        return new Audio472459ItemCallback(this, item);
    }

    @Override
    ExpandListener expandListener(AudioItem item) {
        return new Audio472459ExpandListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472459RefreshRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio472459ToastRunnable(this);
    }

    @Override
    void applyAudioInfo() {
        // infoName comes first and infoLocation last; e.g. name Song and location dir, the rest
        // empty, give "Song\ndir".
        trackInfo = lines(infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation);
    }
}
