/*
 * Application that sets up process-wide state before any activity starts: the context holder, the
 * preferences, the ad config, and one ExoPlayer SimpleCache in cacheDir/video_cache that evicts
 * least-recently-used entries once they pass 90 * 1024 * 1024 = 94,371,840 bytes. AdConfig reads
 * the google_ads preference on each call, so a change applies at once.
 */
package com.belretro.tikitlite.indian.simpleClasses;

import android.app.Application;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

import app.home.fragment.AppContextHolder;
import app.home.fragment.AppPrefs;

public class TicTic extends Application {
    /** The video cache every feed page plays through. */
    public static SimpleCache simpleCache;
    public static AdConfig adConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setContext(this);
        AppPrefs.init(this);
        adConfig = new AdConfig();
        // A SimpleCache claims its folder for each instance, so a cache still held in the static
        // field from an earlier onCreate in the same process is released before a new one is built
        // over the same folder.
        if (simpleCache != null) {
            simpleCache.release();
        }
        simpleCache = new SimpleCache(new File(getCacheDir(), "video_cache"), new LeastRecentlyUsedCacheEvictor(90 * 1024 * 1024));
    }

    /** Which ad network the app asks: the "google_ads" setting, Google's by default. */
    public static class AdConfig {
        public boolean usesGoogleAds() {
            return AppPrefs.prefs.getBoolean("google_ads", true);
        }
    }
}
