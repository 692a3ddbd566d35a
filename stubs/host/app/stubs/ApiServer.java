// Stand-in of the app's API server for runs and tests: serves the app's POST endpoints from an
// in-memory state loaded from data.json, and the sample media (mp4 videos, png profile pictures).
package app.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    static final String FEED = "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6ErdeTH8f2N64hythIOE0Lp5Wns+sMRK3rYiQsc8NB1Aw==";
    static final String REPORT = "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6ENFKmVMlR3Z4aqRHfkIU6A8ymHDzwJsw4iDeNkDd/tALIApWtW0Kl6kuPz6k5fcP0=";
    static final String BLOCK = "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6EwHtclDqf8KmKWZH8Q2+GMUGBUvO96n22dfGW6lO846jFy5icoFme5Rav+obx1yu8=";
    static final String BLOCK_LIST = "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6EwHtclDqf8KmKWZH8Q2+GMO5LyArqTmJPmmhWuTDYDZg==";
    static final String DOWNLOAD_URL = "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6Go/C4sLtvN2joCnVBvOZi9Ml9Iyga5pd0a7RnBGoZs6A==";

    static final Path DATA = Path.of("stubs/host/app/stubs/data.json");
    static final Path MEDIA = Path.of("target/stub-media");
    static final String[] VIDEO_SOURCES = {"testsrc=", "testsrc2=", "color=c=purple:", "smptebars=", "rgbtestsrc="};

    static class User { String fbId, username, firstName, lastName, bio, verified, colour; }
    static class Sound { String id, soundName, mp3, acc; }
    static class Video { String id, fbId, description, created; Sound sound; }
    static class Comment { String id, fbId, comment, created; }
    static class Data {
        List<User> users = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        Map<String, List<String>> likes = new HashMap<>(), follows = new HashMap<>(), blocks = new HashMap<>();
        Map<String, List<Comment>> comments = new HashMap<>();
        List<Map<String, String>> reports = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>(), follows = new HashMap<>(), blocks = new HashMap<>();
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private final Map<String, Set<String>> served = new HashMap<>(); // device_id + "|" + type -> served video ids
    private int nextCommentId = 1;
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private ApiServer(Data d) throws IOException {
        d.users.forEach(u -> users.put(u.fbId, u));
        d.videos.forEach(v -> videos.put(v.id, v));
        d.likes.forEach((k, v) -> likes.put(k, new LinkedHashSet<>(v)));
        d.follows.forEach((k, v) -> follows.put(k, new LinkedHashSet<>(v)));
        d.blocks.forEach((k, v) -> blocks.put(k, new LinkedHashSet<>(v)));
        d.comments.forEach((k, list) -> {
            for (Comment c : list) c.id = String.valueOf(nextCommentId++);
            comments.put(k, new ArrayList<>(list));
        });
        reports.addAll(d.reports);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static ApiServer start() throws IOException {
        Gson reader = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Data d = reader.fromJson(Files.readString(DATA), Data.class);
        Files.createDirectories(MEDIA);
        for (int i = 0; i < d.videos.size(); i++) {
            Path f = MEDIA.resolve(d.videos.get(i).id + ".mp4");
            String src = VIDEO_SOURCES[i % VIDEO_SOURCES.length];
            if (!Files.exists(f)) ffmpeg(f, "-f", "lavfi", "-i", src + "duration=2:size=180x320:rate=15",
                    "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        }
        for (User u : d.users) {
            Path f = MEDIA.resolve(u.fbId + ".png");
            String colour = u.colour == null ? "gray" : u.colour;
            if (!Files.exists(f)) ffmpeg(f, "-f", "lavfi", "-i", "color=c=" + colour + ":s=64x64", "-frames:v", "1");
        }
        ApiServer s = new ApiServer(d);
        s.server.start();
        return s;
    }

    /** Writes to a temporary file first so an interrupted run leaves no half-made media behind. */
    private static void ffmpeg(Path out, String... args) throws IOException {
        String name = out.getFileName().toString();
        Path tmp = out.resolveSibling("tmp-" + name);
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(List.of(args));
        cmd.add(tmp.toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            if (p.waitFor() != 0) throw new IOException("ffmpeg failed (exit " + p.exitValue() + ") for " + out);
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making " + out, e);
        }
        Files.move(tmp, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- accessors for tests ----
    public synchronized boolean isBlocked(String fbId, String otherFbId) { return set(blocks, fbId).contains(otherFbId); }
    public synchronized boolean liked(String fbId, String videoId) { return set(likes, videoId).contains(fbId); }
    public synchronized int likeCount(String videoId) { return set(likes, videoId).size(); }
    public synchronized boolean hasVideo(String videoId) { return videos.containsKey(videoId); }
    public synchronized List<String> comments(String videoId) {
        List<String> out = new ArrayList<>();
        for (Comment c : comments.getOrDefault(videoId, List.of())) out.add(c.comment);
        return out;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/media/")) {
                serveMedia(ex, path.substring("/media/".length()));
                return;
            }
            String route = URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            JsonObject p = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            Object answer;
            synchronized (this) { answer = route(route, p); }
            byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        Path f = MEDIA.resolve(name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !Files.isRegularFile(f)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : "image/png");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            ex.sendResponseHeaders(206, data.length - from);
        } else {
            ex.sendResponseHeaders(200, data.length);
        }
        try (OutputStream os = ex.getResponseBody()) { os.write(data, from, data.length - from); }
    }

    private Object route(String route, JsonObject p) {
        switch (route) {
            case FEED: return feed(s(p, "fb_id"), s(p, "type"), s(p, "device_id"));
            case REPORT: return report(s(p, "fb_id"), s(p, "video_id"), s(p, "reason"));
            case BLOCK: return block(s(p, "fb_id"), s(p, "block_user_fb_id"), s(p, "status"));
            case BLOCK_LIST: return blockList(s(p, "fb_id"));
            case DOWNLOAD_URL:
                return videos.containsKey(s(p, "video_id"))
                        ? ok(List.of(obj("download_url", videoUrl(s(p, "video_id"))))) : fail("Video not found");
            case "likeDislikeVideo": return like(s(p, "fb_id"), s(p, "video_id"), s(p, "action"));
            case "deleteVideo": return delete(s(p, "fb_id"), s(p, "video_id"));
            case "showVideoComments":
                return videos.containsKey(s(p, "video_id")) ? ok(commentList(s(p, "video_id"))) : fail("Video not found");
            case "postComment": return postComment(s(p, "fb_id"), s(p, "video_id"), s(p, "comment"));
            default: return obj("code", "404", "msg", "unknown endpoint");
        }
    }

    private Object feed(String fbId, String type, String deviceId) {
        if (!type.equals("related") && !type.equals("following")) return obj("code", "201", "msg", "Unknown feed type");
        Set<String> done = served.computeIfAbsent(deviceId + "|" + type, k -> new HashSet<>());
        for (Video v : videos.values()) {
            if (done.contains(v.id) || (type.equals("following") && !set(follows, fbId).contains(v.fbId))) continue;
            done.add(v.id);
            return ok(List.of(videoJson(v, fbId)));
        }
        return ok(List.of());
    }

    private Map<String, Object> videoJson(Video v, String caller) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", v.id);
        m.put("fb_id", v.fbId);
        Map<String, Object> info = userInfo(v.fbId);
        User u = users.get(v.fbId);
        info.put("verified", u == null ? "0" : u.verified);
        info.put("bio", u == null ? "" : u.bio);
        m.put("user_info", info);
        if (v.sound != null) {
            m.put("sound", obj("id", v.sound.id, "sound_name", v.sound.soundName, "thum", "",
                    "audio_path", obj("mp3", v.sound.mp3, "acc", v.sound.acc)));
        }
        m.put("count", obj("like_count", String.valueOf(set(likes, v.id).size()),
                "video_comment_count", String.valueOf(comments.getOrDefault(v.id, List.of()).size())));
        m.put("liked", set(likes, v.id).contains(caller) ? "1" : "0");
        m.put("video", videoUrl(v.id));
        m.put("description", v.description);
        m.put("thum", "");
        m.put("created", v.created);
        m.put("is_block", set(blocks, caller).contains(v.fbId) ? "1" : "0");
        return m;
    }

    private Object report(String fbId, String videoId, String reason) {
        if (!videos.containsKey(videoId)) return fail("Video not found");
        reports.add(Map.of("fb_id", fbId, "video_id", videoId, "reason", reason));
        return respond("Report submitted");
    }

    private Object block(String fbId, String other, String status) {
        if (!users.containsKey(other)) return fail("User not found");
        if (status.equals("block")) {
            blocks.computeIfAbsent(fbId, k -> new LinkedHashSet<>()).add(other);
            return respond("User blocked");
        }
        if (status.equals("unblock")) {
            set(blocks, fbId).remove(other);
            return respond("User unblocked");
        }
        return fail("Unknown status");
    }

    private Object blockList(String fbId) {
        List<Object> out = new ArrayList<>();
        for (String other : set(blocks, fbId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fb_id", other);
            m.putAll(userInfo(other));
            out.add(m);
        }
        return ok(out);
    }

    private Object like(String fbId, String videoId, String action) {
        if (!videos.containsKey(videoId)) return fail("Video not found");
        Set<String> s = likes.computeIfAbsent(videoId, k -> new LinkedHashSet<>());
        if (action.equals("1")) s.add(fbId);
        else if (action.equals("0")) s.remove(fbId);
        else return fail("Unknown action");
        return ok(List.of(obj("response", action.equals("1") ? "Video liked" : "Video unliked",
                "like_count", String.valueOf(s.size()))));
    }

    private Object delete(String fbId, String videoId) {
        Video v = videos.get(videoId);
        if (v == null) return fail("Video not found");
        if (!v.fbId.equals(fbId)) return fail("Only the uploader can delete this video");
        videos.remove(videoId);
        likes.remove(videoId);
        comments.remove(videoId);
        return respond("Video deleted");
    }

    private Object postComment(String fbId, String videoId, String text) {
        if (!videos.containsKey(videoId)) return fail("Video not found");
        if (text.isBlank()) return fail("Comment is empty");
        Comment c = new Comment();
        c.id = String.valueOf(nextCommentId++);
        c.fbId = fbId;
        c.comment = text;
        c.created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        comments.computeIfAbsent(videoId, k -> new ArrayList<>()).add(c);
        return ok(commentList(videoId));
    }

    private List<Object> commentList(String videoId) {
        List<Object> out = new ArrayList<>();
        for (Comment c : comments.getOrDefault(videoId, List.of())) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id);
            m.put("fb_id", c.fbId);
            m.put("comments", c.comment);
            m.put("created", c.created);
            m.put("user_info", userInfo(c.fbId));
            out.add(m);
        }
        return out;
    }

    // ---- helpers ----
    private Map<String, Object> userInfo(String fbId) {
        User u = users.get(fbId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("username", u == null ? "" : u.username);
        m.put("first_name", u == null ? "" : u.firstName);
        m.put("last_name", u == null ? "" : u.lastName);
        m.put("profile_pic", baseUrl() + "media/" + fbId + ".png");
        return m;
    }

    private String videoUrl(String id) { return baseUrl() + "media/" + id + ".mp4"; }

    private static Set<String> set(Map<String, Set<String>> m, String key) { return m.getOrDefault(key, Set.of()); }

    private static String s(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** An ordered JSON object from key, value pairs, so answers list their fields in a readable order. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object msg) { return obj("code", "200", "msg", msg); }
    private static Map<String, Object> fail(String why) { return obj("code", "201", "msg", List.of(obj("response", why))); }
    private static Map<String, Object> respond(String what) { return ok(List.of(obj("response", what))); }
}
