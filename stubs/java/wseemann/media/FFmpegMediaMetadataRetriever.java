// Stand-in for FFmpegMediaMetadataRetriever, written for this project. Only the members the app
// uses. It asks the system's ffprobe binary (found as "ffprobe" on PATH) for the metadata.
package wseemann.media;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

public class FFmpegMediaMetadataRetriever {

    private String path;

    // path is a file path or an http URL.
    public void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }
        this.path = path;
    }

    // Only the path is held here, so releasing forgets it.
    public void release() {
        path = null;
    }

    // Only "duration" is known: the length in whole milliseconds. Any other key, a missing data
    // source, or an ffprobe failure gives null.
    public String extractMetadata(String key) {
        if (!"duration".equals(key) || path == null) {
            return null;
        }
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            String out;
            try (InputStream in = process.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (process.waitFor() != 0 || out.isEmpty()) {
                return null;
            }
            // ffprobe gives seconds with decimals, for example 2.000000 becomes 2000.
            return new BigDecimal(out).movePointRight(3).setScale(0, RoundingMode.DOWN).toPlainString();
        } catch (IOException | NumberFormatException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
