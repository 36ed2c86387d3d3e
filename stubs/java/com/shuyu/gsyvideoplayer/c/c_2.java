/*
 * Stand-in for GSYVideoPlayer's display-ratio setting (the library is not served). Holds the
 * ratio that every player's video view uses when it is next laid out: 0 the video's own ratio,
 * 1 16:9, 2 4:3.
 */
package com.shuyu.gsyvideoplayer.c;

public class c_2 {

    private static int showType = 0;

    public static void a(int type) {
        showType = type;
    }

    public static int getShowType() {
        return showType;
    }
}
