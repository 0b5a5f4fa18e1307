package com.draderen.momolandofflinealbums;

/**
 * What a track lookup found: the track's tags, or null when the track is not downloaded.
 */
final class AudioResult {
    final ExpandResult tags;

    AudioResult(ExpandResult tags) {
        this.tags = tags;
    }
}
