/*
 * Exposes, through a shared instance, a string method implemented in native-lib.
 */
package com.belretro.tikitlite.indian.utils;

public final class Keys {

    static {
        System.loadLibrary("native-lib");
    }

    public static final Keys INSTANCE = new Keys();

    public final native String apiKey();
}
