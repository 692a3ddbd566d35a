// Stand-in for the mobile-ffmpeg SDK, written for this project. Only the members the app uses.
package com.arthenica.mobileffmpeg;

public class Config {

    private static volatile StatisticsCallback statisticsCallback;

    // A single callback is held, so each call replaces the one set before.
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    static StatisticsCallback getStatisticsCallback() {
        return statisticsCallback;
    }
}
