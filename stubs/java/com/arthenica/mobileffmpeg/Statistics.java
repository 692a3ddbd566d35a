// Stand-in for the mobile-ffmpeg SDK, written for this project. Only the members the app uses.
package com.arthenica.mobileffmpeg;

public class Statistics {

    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    // Position reached in the output, in milliseconds.
    public int getTime() {
        return time;
    }
}
