/*
 * Binds the screen for album 472461 to its playlist manager. The load intent, the action prefix,
 * the service class and the current-playlist accessors all go through static members of
 * Audio472461_PlaylistManager. The item callback, expand listener, fallback and failure hooks each
 * return a new helper bound to this activity, and to the item where one is given.
 */
package com.draderen.momolandofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The screen of album 472461.
 */
public class Audio472461 extends AlbumActivity {
    // Set by the track-info callbacks.
    String errorMessage;
    /**
     * These are the six values applyAudioInfo reads, in this order.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean infoRequested;

    @Override
    Intent loadIntent(String fileName) {
        return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    String extrasPrefix() {
        return "com.example.momolandofflinealbums.PlaylistManager.";
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio472461_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioLookup.ItemCallback itemCallback(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    ExpandListener expandListener(AudioItem item) {
        return new AudioExpandListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new AudioRefreshRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new AudioToastRunnable(this);
    }

    @Override
    void applyAudioInfo() {
        // Rebuilds trackInfo from the current info fields each time, so a field set after this
        // call shows only after the next call.
        trackInfo = lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
