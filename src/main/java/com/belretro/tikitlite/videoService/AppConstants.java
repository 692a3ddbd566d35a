/*
 * Holds two string keys, VIDEO_LIST and VIDEO_URL, in a class with a private constructor.
 */
package com.belretro.tikitlite.videoService;

public final class AppConstants {
    public static final AppConstants INSTANCE = new AppConstants();
    public static final String VIDEO_LIST = "VIDEO_LIST";
    public static final String VIDEO_URL = "VIDEO_URL";

    private AppConstants() {
    }
}
