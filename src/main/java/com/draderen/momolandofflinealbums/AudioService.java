package com.draderen.momolandofflinealbums;

/**
 * The player's side of the playlists: it keeps the playlist that a playlist manager hands it.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
