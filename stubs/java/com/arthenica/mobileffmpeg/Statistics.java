// Stand-in for the mobile-ffmpeg SDK, written for this project. Only the members the app uses.
package com.arthenica.mobileffmpeg;

public class Statistics {

    private final long executionId;
    private final int time;

    public Statistics(long executionId, int time) {
        this.executionId = executionId;
        this.time = time;
    }

    public long getExecutionId() {
        return executionId;
    }

    // Position reached in the output, in milliseconds.
    public int getTime() {
        return time;
    }
}
