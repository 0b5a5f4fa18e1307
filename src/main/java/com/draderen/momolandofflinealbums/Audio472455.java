/*
 * Ties the album screen to Audio472455_PlaylistManager for loading, prefixes and the current
 * playlist, and to four Audio472455 handler classes for track info. Its handlers put the track's
 * file and type into the fields below in place of its title and description, so dialog 2 lists
 * those.
 */
package com.draderen.momolandofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The screen of album 472455.
 */
public class Audio472455 extends AlbumActivity {
    // Set by the track-info callbacks.
    String errorMessage;
    /**
     * The expand and refresh handlers set description to an empty string, which lines leaves out.
     */
    String relativeAddress, trackArtist, trackAlbum, trackGenre, description, trackType;
    boolean showTrackInfo;

    @Override
    Intent loadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    String extrasPrefix() {
        // A fixed string, while the action prefix comes from the manager.
        return "com.example.momolandofflinealbums.PlaylistManager.";
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio472455_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioLookup.ItemCallback itemCallback(AudioItem item) {
        return new Audio472455ItemCallback(this, item);
    }

    @Override
    ExpandListener expandListener(AudioItem item) {
        return new Audio472455ExpandListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472455RefreshRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio472455ToastRunnable(this);
    }

    @Override
    void applyAudioInfo() {
        // Example: file a.mp3, artist X and type mp3 give three lines: a.mp3, X, mp3.
        trackInfo = lines(relativeAddress, trackArtist, trackAlbum, trackGenre, description, trackType);
    }
}
