package com.belretro.tikitlite.indian.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a video uploads, and announces its start and end with the "uploadVideo" broadcast.
 * The upload itself is not part of this source set.
 */
public class Upload_Service extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcast(new Intent("uploadVideo"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent("uploadVideo"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
