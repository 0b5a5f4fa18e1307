/*
 * A one-way flag: once set, it stays set, and volatile makes it visible across threads.
 */
package com.draderen.momolandofflinealbums;

public class CancellationFlag implements Cancellation {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
