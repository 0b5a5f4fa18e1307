package com.draderen.momolandofflinealbums;

/**
 * Lets one thread ask work running on another to stop.
 */
public interface Cancellation {
    void cancel();

    boolean isCancelled();
}
