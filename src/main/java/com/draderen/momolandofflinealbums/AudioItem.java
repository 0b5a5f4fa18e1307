package com.draderen.momolandofflinealbums;

/**
 * One track of the playlist an album screen shows.
 */
final class AudioItem {
    final String title, description, file, type;

    AudioItem(String title, String description, String file, String type) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.type = type;
    }
}
