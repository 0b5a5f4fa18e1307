/*
 * Ties the album screen to Audio472457_PlaylistManager, whose loadIntent, getActionPrefix and
 * current playlist it forwards, and to four Audio472457 handler classes for track info. The
 * handlers fill the fields below, set infoDialogPending and call applyAudioInfo before showing
 * dialog 2.
 */
package com.draderen.momolandofflinealbums;

import android.app.Service;
import android.content.Intent;

/**
 * The screen of album 472457.
 */
public class Audio472457 extends AlbumActivity {
    // Set by the track-info callbacks.
    String errorMessage;
    /**
     * Joined in this order; both the expand and refresh handlers set infoExtra to an empty string,
     * so it is skipped.
     */
    String itemTitle, infoArtist, infoAlbum, infoGenre, infoExtra, itemSubtitle;
    boolean infoDialogPending;

    @Override
    Intent loadIntent(String fileName) {
        return Audio472457_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    String extrasPrefix() {
        // A fixed string, while the action prefix comes from the manager.
        return "com.draderen.momolandofflinealbums.PlaylistManager.";
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio472457_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioLookup.ItemCallback itemCallback(AudioItem item) {
        return new Audio472457ItemCallback(this, item);
    }

    @Override
    ExpandListener expandListener(AudioItem item) {
        return new Audio472457ExpandListener(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio472457RefreshRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio472457ToastRunnable(this);
    }

    @Override
    void applyAudioInfo() {
        // Example: title Intro, genre Pop and subtitle Live give "Intro\nPop\nLive".
        trackInfo = lines(itemTitle, infoArtist, infoAlbum, infoGenre, infoExtra, itemSubtitle);
    }
}
