/*
 * Stand-in for GSYVideoPlayer's display-type setting, GSYVideoType (the library is not served).
 * Holds the type that every player's video view uses when it is next laid out: SCREEN_TYPE_DEFAULT
 * the video's own ratio, SCREEN_TYPE_16_9 16:9, SCREEN_TYPE_4_3 4:3.
 */
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_16_9 = 1;
    public static final int SCREEN_TYPE_4_3 = 2;

    private static int showType = SCREEN_TYPE_DEFAULT;

    public static void setShowType(int type) {
        showType = type;
    }

    public static int getShowType() {
        return showType;
    }
}
