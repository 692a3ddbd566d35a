// Stand-in for the mobile-ffmpeg SDK, written for this project. Only the members the app uses.
package com.arthenica.mobileffmpeg;

@FunctionalInterface
public interface ExecuteCallback {

    void apply(long executionId, int returnCode);
}
