package com.draderen.momolandofflinealbums;

/**
 * One entry of an AudioCacheMap: where a downloaded uri is kept and how far its download got.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public String filePath = "";
    public boolean downloaded;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
