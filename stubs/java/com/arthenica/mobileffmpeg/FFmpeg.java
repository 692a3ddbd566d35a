// Stand-in for the mobile-ffmpeg SDK, written for this project. Only the members the app uses.
// It runs the system's ffmpeg binary (found as "ffmpeg" on PATH) instead of a bundled library.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    private static final AtomicLong nextExecutionId = new AtomicLong(3000);
    private static final Pattern TIME = Pattern.compile("time=(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    // Runs ffmpeg on a background thread. Progress goes to the Config statistics callback and the
    // exit code to the given callback, both posted to the main thread.
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        final long executionId = nextExecutionId.incrementAndGet();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            int returnCode = run(arguments, time -> mainHandler.post(() -> {
                StatisticsCallback statisticsCallback = Config.getStatisticsCallback();
                if (statisticsCallback != null) {
                    statisticsCallback.apply(new Statistics(time));
                }
            }));
            mainHandler.post(() -> callback.apply(executionId, returnCode));
        }, "ffmpeg-" + executionId);
        thread.setDaemon(true);
        thread.start();
        return executionId;
    }

    // Runs ffmpeg and waits for it. Each progress time found on stderr goes to onTime in
    // milliseconds. Returns ffmpeg's exit code, 1 if it could not start, 255 if interrupted.
    static int run(String[] arguments, IntConsumer onTime) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            return 1;
        }
        // Progress lines end with '\r' and log lines with '\n', so either one ends a line.
        try (Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = err.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    int time = parseTime(line);
                    if (time >= 0) {
                        onTime.accept(time);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            int time = parseTime(line);
            if (time >= 0) {
                onTime.accept(time);
            }
        } catch (IOException ignored) {
            // The stream closes when ffmpeg exits; the exit code below still tells the outcome.
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return 255;
        }
    }

    // Reads "time=HH:MM:SS.xx" from a progress line. Returns the time in milliseconds, or -1 when
    // the line has no time (or "time=N/A"). A negative time, seen at the very start, counts as 0.
    static int parseTime(CharSequence line) {
        Matcher m = TIME.matcher(line);
        if (!m.find()) {
            return -1;
        }
        if (!m.group(1).isEmpty()) {
            return 0;
        }
        double seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Double.parseDouble(m.group(4));
        return (int) Math.round(seconds * 1000);
    }
}
