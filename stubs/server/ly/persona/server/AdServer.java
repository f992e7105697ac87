/*
 * Stand-in for the ad server, for tests and the example only. It runs in-process on the JDK's HTTP
 * server, bound to loopback, and answers the SDK's calls in the shapes its parsers read. Answers
 * are built from the request and from data.json beside this folder; every served entry gets its
 * own impression id and hash, and every request is recorded for the caller to read.
 */
package ly.persona.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class AdServer {

    /** The system property that the SDK reads its host from. */
    public static final String HOST_PROPERTY = "persona.host";

    private static AdServer running;

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final String host;
    private final JSONObject data;
    private final List<Request> requests = new ArrayList<>();
    private final byte[] image;

    /**
     * Starts the one server of this JVM on a free loopback port and points the SDK's host setting
     * at it; later calls return the same server.
     */
    public static synchronized AdServer start() throws Exception {
        if (running == null) {
            running = new AdServer();
            System.setProperty(HOST_PROPERTY, running.host);
        }
        return running;
    }

    private AdServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        image = png();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String host() {
        return host;
    }

    /** A copy of the requests seen so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path starts with the prefix. */
    public List<Request> requests(String method, String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.method.equals(method) && request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), path, query, new HashMap<>(exchange.getRequestHeaders()), body);
        synchronized (requests) {
            requests.add(request);
        }
        try {
            answer(exchange, request);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange, Request request) throws Exception {
        String path = request.path;
        String[] parts = path.split("/");
        String last = parts.length == 0 ? "" : parts[parts.length - 1];
        if (path.equals("/init")) {
            json(exchange, 200, init(new JSONObject(request.body)));
        } else if (path.equals("/campaigns")) {
            JSONObject placement = placement(request.query.get("placementId"));
            if (placement == null) {
                json(exchange, 404, new JSONObject().put("status", "error").put("error", "Unknown placement"));
            } else {
                json(exchange, 200, campaigns(placement, count(request, 1)));
            }
        } else if (path.equals("/sdk/native")) {
            json(exchange, 200, natives(count(request, 1), request.query.get("creativeType")));
        } else if (path.startsWith("/impressions/")) {
            json(exchange, 201, new JSONObject().put("status", "ok"));
        } else if (path.equals("/logError")) {
            json(exchange, 200, new JSONObject().put("status", "ok"));
        } else if (path.startsWith("/canView/") || path.startsWith("/canReward/")) {
            JSONObject placement = placement(last);
            boolean allowed = placement != null && placement.optBoolean(parts[1], true);
            send(exchange, 200, "text/plain", String.valueOf(allowed).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/offers/")) {
            JSONObject offer = new JSONObject().put("trackingUrl", host + "/track/" + last)
                    .put("impressionId", UUID.randomUUID().toString()).put("offer", data.getJSONObject("offer"));
            json(exchange, 200, offer);
        } else if (path.equals("/appWall/")) {
            json(exchange, 200, appWall(request.query.get("placementId")));
        } else if (path.equals("/rewardedPopup")) {
            html(exchange, "<div class=\"popup\"><h1>{{title}}</h1><p>{{reward}}</p>"
                    + "<button onclick=\"PersonaSdk.click()\">Get</button><button onclick=\"PersonaSdk.closeAd()\">x</button></div>");
        } else if (path.equals("/androidwidget/")) {
            html(exchange, "<h1>Offers for " + request.query.get("userid") + "</h1><a href=\""
                    + storeUrl() + "\">" + data.getJSONObject("app").getString("appName") + "</a>");
        } else if (path.startsWith("/track/")) {
            exchange.getResponseHeaders().add("Location", storeUrl());
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("/files/")) {
            file(exchange, request);
        } else {
            json(exchange, 404, new JSONObject().put("status", "error").put("error", "Not found"));
        }
    }

    /** The app's placements and a token; an unknown app gets an empty token. */
    private JSONObject init(JSONObject body) throws Exception {
        JSONObject app = data.getJSONObject("apps").optJSONObject(body.optString("appId"));
        JSONObject answer = new JSONObject().put("status", "ok");
        if (app == null) {
            return answer.put("token", "").put("isTest", false).put("placements", new JSONArray());
        }
        JSONArray placements = new JSONArray();
        JSONArray all = app.getJSONArray("placements");
        for (int i = 0; i < all.length(); i++) {
            JSONObject placement = all.getJSONObject(i);
            placements.put(new JSONObject().put("id", placement.getString("id")).put("type", placement.getString("type")));
        }
        return answer.put("token", UUID.randomUUID().toString()).put("isTest", app.getBoolean("isTest")).put("placements", placements);
    }

    private JSONObject campaigns(JSONObject placement, int count) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < count; i++) {
            String hash = UUID.randomUUID().toString().replace("-", "");
            String impressionId = UUID.randomUUID().toString();
            String creative = placement.getString("creative");
            JSONObject entry = new JSONObject()
                    .put("impressionId", impressionId)
                    .put("campaignId", "campaign-" + hash.substring(0, 8))
                    .put("hash", hash)
                    .put("adUnitType", placement.optString("adUnitType", placement.getString("type")))
                    .put("rewardMethod", "client")
                    .put("rewardAmount", placement.optInt("rewardAmount"))
                    .put("orientation", placement.optString("orientation"))
                    .put("androidPackageId", placement.optString("androidPackageId"))
                    .put("trackingUrl", host + "/track/" + impressionId)
                    .put("preparedTrackingUrl", host + "/track/" + impressionId);
            String files = host + "/files/" + hash;
            if (creative.equals("video")) {
                entry.put("type", "rewardedVideo")
                        .put("videoUrl", files + "/video.mp4")
                        .put("customImage", files + "/img/custom.png")
                        .put("endUrl", new JSONArray().put(files + "/endcard.html"))
                        .put("endAssets", new JSONArray().put(new JSONArray().put(files + "/img/background.png")));
            } else {
                entry.put("type", "playable").put("tag", "<script src=\"js/game.js\"></script><div id=\"game\"></div>");
                if (creative.equals("playable-zip")) {
                    entry.put("zippedUrl", files + "/playable.zip");
                } else {
                    entry.put("baseUrl", files).put("playableAssetsUrls",
                            new JSONArray().put(files + "/js/game.js").put(files + "/img/sprite.png"));
                }
            }
            entries.put(entry);
        }
        return new JSONObject().put("status", "ok").put("numOfCampaigns", count).put("data", entries);
    }

    private JSONObject natives(int count, String creativeType) throws Exception {
        JSONObject app = data.getJSONObject("app");
        JSONArray result = new JSONArray();
        for (int i = 0; i < count; i++) {
            String hash = UUID.randomUUID().toString().replace("-", "");
            String impressionId = UUID.randomUUID().toString();
            String files = host + "/files/" + hash;
            JSONArray assets = new JSONArray();
            if (!"video".equals(creativeType)) {
                assets.put(new JSONObject().put("id", "image-" + i).put("type", "image").put("url", files + "/img/cover.png").put("width", 8).put("height", 6));
            }
            if (!"image".equals(creativeType)) {
                assets.put(new JSONObject().put("id", "video-" + i).put("type", "video").put("url", files + "/video.mp4").put("width", 640).put("height", 360));
            }
            JSONObject info = new JSONObject(app.toString()).put("adId", "ad-" + hash.substring(0, 8))
                    .put("appIcon", files + "/img/icon.png").put("landingPage", storeUrl());
            info.remove("cta");
            result.put(new JSONObject().put("impressionId", impressionId).put("trackingUrl", host + "/track/" + impressionId)
                    .put("cta", app.getString("cta")).put("info", info).put("assets", assets)
                    .put("privacyPolicy", new JSONObject().put("url", host + "/privacy").put("image", files + "/img/privacy.png")));
        }
        return new JSONObject().put("status", "ok").put("result", result);
    }

    private JSONObject appWall(String placementId) throws Exception {
        JSONObject tracking = new JSONObject().put("campaignId", "campaign-wall-1").put("trackingUrl", host + "/track/wall-1");
        String tag = "<h1>" + data.getJSONObject("app").getString("appName") + "</h1><p>#1 in puzzles, 100% free</p><button onclick='PersonaSdk.reportClick("
                + JSONObject.quote(tracking.toString()) + ")'>Install</button>";
        return new JSONObject().put("status", "ok").put("htmlTag", tag).put("impressionId", "wall-" + placementId + "-" + UUID.randomUUID());
    }

    /** Files named by the answers above: pages, scripts, images, a video and a playable archive. */
    private void file(HttpExchange exchange, Request request) throws IOException {
        String path = request.path;
        String files = host + path.substring(0, path.indexOf('/', "/files/".length()));
        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", image);
        } else if (path.endsWith(".mp4")) {
            byte[] video = ("video of " + path).getBytes(StandardCharsets.UTF_8);
            String range = request.header("Range");
            if (range == null) {
                send(exchange, 200, "video/mp4", video);
            } else {
                // "bytes=N-": the rest of the file from byte N.
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                send(exchange, 206, "video/mp4", Arrays.copyOfRange(video, from, video.length));
            }
        } else if (path.endsWith("/endcard.html")) {
            html(exchange, "<div style=\"background:url(" + files + "/img/background.png)\"><img src=\"{{customImage}}\">"
                    + "<button onclick=\"PersonaSdk.reportClick()\">Install</button><button onclick=\"PersonaSdk.replay()\">Replay</button>"
                    + "<button onclick=\"PersonaSdk.closeAd()\">Close</button><!-- {{impressionId}} --></div>");
        } else if (path.endsWith(".js")) {
            send(exchange, 200, "application/javascript", game().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("js/game.js"));
                zip.write(game().getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("img/sprite.png"));
                zip.write(image);
            }
            send(exchange, 200, "application/zip", bytes.toByteArray());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String game() {
        return "document.getElementById('game').onclick = function () { PersonaSdk.reportFinished(); };";
    }

    private String storeUrl() throws Exception {
        return "https://play.google.com/store/apps/details?id=" + data.getJSONObject("app").getString("appId");
    }

    private JSONObject placement(String id) throws Exception {
        JSONArray apps = data.getJSONObject("apps").names();
        for (int a = 0; a < apps.length(); a++) {
            JSONArray placements = data.getJSONObject("apps").getJSONObject(apps.getString(a)).getJSONArray("placements");
            for (int i = 0; i < placements.length(); i++) {
                if (placements.getJSONObject(i).getString("id").equals(id)) {
                    return placements.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static int count(Request request, int fallback) {
        String count = request.query.get("numOfCampaigns");
        return count == null ? fallback : Integer.parseInt(count);
    }

    private static byte[] png() throws IOException {
        BufferedImage picture = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(new Color(0x3F51B5));
        graphics.fillRect(0, 0, 8, 6);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
