/*
 * Declares a class whose only method is private and empty.
 */
package com.belretro.tikitlite.videoService;

public class Demo {

    private void set() {
    }
}
