/*
 * A callback that receives a track's tags, which may be null.
 */
package com.draderen.momolandofflinealbums;

interface ExpandListener {
    void onExpandResult(ExpandResult result);
}
