/*
 * An immutable holder of five tag strings read from a file; each may be null when the file lacks
 * that tag.
 */
package com.draderen.momolandofflinealbums;

/**
 * The tags read from a track's file.
 */
final class ExpandResult {
    final String title, artist, album, genre, year;

    ExpandResult(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
