package com.draderen.momolandofflinealbums;

/**
 * Resource arrays that the views read under a name of their own.
 */
final class AppResources {
    static final class ResourceStyleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
