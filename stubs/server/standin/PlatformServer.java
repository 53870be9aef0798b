// Stand-in for the game platform's HTTP API (member detail, tokens, game list, emoticon packs,
// logging, voice files). HTTP on 127.0.0.1:18080; the paths are those of the clients' URLs; every
// answer is computed from the request and the in-memory state (members from Members).
// Add an endpoint with one line in the static block: routes.put(pathPrefix, handler).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PlatformServer {
    public static final int PORT = 18080;

    /** Answers a request: a JsonObject (sent as JSON), a byte[] (sent as is) or null (404). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    public static final class Request {
        public final String method, path;
        public final String[] tail; // path segments after the route prefix
        public final byte[] body;
        private final HttpExchange exchange;

        Request(HttpExchange ex, String prefix) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            tail = path.substring(prefix.length()).split("/");
            body = ex.getRequestBody().readAllBytes();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
            }
            return null;
        }

        public JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        /** "http://host:port" as the client addressed this server. */
        public String base() {
            return "http://" + header("Host");
        }
    }

    public static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Every log record posted to /logging/sdk/bulk, as JSON with the batch's tran_id added. */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded files by content key. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Game catalogue: {game_id, game_name, market_game_id}, one row per market. */
    public static final List<String[]> games = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new String[]{"GAME001", "Lanmezo", "GAME001_GOOGLE_PLAY"},
            new String[]{"GAME001", "Lanmezo", "GAME001_T_STORE"},
            new String[]{"GAME002", "Second Game", "GAME002_GOOGLE_PLAY"})));
    /** Emoticon packs: {category_uid, category_name, auto_download_yn, live_yn, free_yn, item files <uid>.png|gif (comma list)}. */
    public static final List<String[]> emoticonPacks = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new String[]{"ep1", "Basic", "Y", "Y", "Y", "1.png,2.png,3.png,4.png"},
            new String[]{"ep2", "Party", "Y", "Y", "N", "1.gif,2.gif,3.gif"})));
    /** Packs given to a member (member no -> category uids), besides the free ones. */
    public static final Map<String, Set<String>> givenPacks = new ConcurrentHashMap<>();

    private static HttpServer server;

    static {
        routes.put("/member/v2/user_detail/member_no/", PlatformServer::userDetail);
        routes.put("/auth/v2/refresh_accesstoken", PlatformServer::refreshAccessToken);
        routes.put("/api/game/list/all_game_list", PlatformServer::gameList);
        routes.put("/messenger/v2/emoticonPackList/", PlatformServer::emoticonPackList);
        routes.put("/messenger/v2/emoticonPack/", PlatformServer::emoticonPack);
        routes.put("/messenger/v2/msgGiveEmoticonPack/", PlatformServer::giveEmoticonPack);
        routes.put("/messenger/v2/emoticonPackZip/", PlatformServer::emoticonPackZip);
        routes.put("/logging/sdk/bulk", PlatformServer::loggingBulk);
        routes.put("/file/messaging/upload/audio", PlatformServer::uploadVoice);
        routes.put("/file/messaging/download/", r -> files.get(r.tail[0]));
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", PlatformServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PlatformServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = null;
        for (String p : routes.keySet()) {
            if (path.startsWith(p) && (prefix == null || p.length() > prefix.length())) prefix = p;
        }
        Object answer = null;
        int status = 200;
        try {
            if (prefix != null) answer = routes.get(prefix).handle(new Request(ex, prefix));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        if (answer == null && status == 200) status = 404;
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, answer == null ? -1 : out.length);
        if (answer != null) ex.getResponseBody().write(out);
        ex.close();
    }

    public static JsonObject answer(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("return_code", code);
        o.addProperty("return_message", message);
        return o;
    }

    public static JsonObject ok() {
        return answer(0, "Success");
    }

    /** Null when the Authorization header holds a live access token, else the error answer. */
    public static JsonObject tokenError(Request r) {
        Members.Member m = Members.byAccessToken(r.header("Authorization"));
        if (m == null) return answer(11236, "Invalid access token");
        if (m.accessExpiry <= System.currentTimeMillis()) return answer(90001, "Access token expired");
        return null;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // GET .../user_detail/member_no/{memberNo}?market_game_id=..  (Authorization: access token)
    static Object userDetail(Request r) {
        JsonObject error = tokenError(r);
        if (error != null) return error;
        Members.Member m = Members.get(r.tail[0]);
        if (m == null) return answer(10100, "Member not found");
        JsonObject detail = new JsonObject();
        detail.addProperty("member_no", m.memberNo);
        detail.addProperty("nickname", m.nickname);
        detail.addProperty("status_message", m.statusMessage);
        detail.addProperty("profile_img_url_first_s", m.profileImg == null ? "" : r.base() + "/profile/" + m.profileImg);
        JsonObject o = ok();
        o.add("user_detail", detail);
        return o;
    }

    // POST {refresh_token} or {client_id, client_secret, member_no, access_token (may be expired)}
    static Object refreshAccessToken(Request r) {
        JsonObject body = r.json();
        Members.Member m;
        if (body.has("refresh_token")) {
            m = Members.refresh(str(body, "refresh_token"));
        } else {
            m = Members.byAccessToken(str(body, "access_token"));
            m = m != null && m.memberNo.equals(str(body, "member_no")) ? Members.refresh(m.refreshToken) : null;
        }
        if (m == null) return answer(11235, "Invalid refresh token");
        JsonObject o = ok();
        o.addProperty("access_token", m.accessToken);
        o.addProperty("expires_in", String.valueOf(m.accessExpiry - System.currentTimeMillis()));
        return o;
    }

    static Object gameList(Request r) {
        JsonArray list = new JsonArray();
        synchronized (games) {
            for (String[] g : games) {
                JsonObject game = new JsonObject();
                game.addProperty("game_id", g[0]);
                game.addProperty("game_name", g[1]);
                game.addProperty("market_game_id", g[2]);
                list.add(game);
            }
        }
        JsonObject o = ok();
        o.add("game_list", list);
        return o;
    }

    static boolean owns(String memberNo, String[] pack) {
        return "Y".equals(pack[4]) || givenPacks.getOrDefault(memberNo, Collections.emptySet()).contains(pack[0]);
    }

    static String[] pack(String categoryUid) {
        synchronized (emoticonPacks) {
            for (String[] p : emoticonPacks) if (p[0].equals(categoryUid)) return p;
        }
        return null;
    }

    static JsonObject packJson(Request r, String memberNo, String[] p) {
        JsonObject pack = new JsonObject();
        pack.addProperty("category_uid", p[0]);
        pack.addProperty("category_name", p[1]);
        pack.addProperty("zip_url", r.base() + "/messenger/v2/emoticonPackZip/" + p[0]);
        pack.addProperty("auto_download_yn", p[2]);
        pack.addProperty("live_yn", p[3]);
        pack.addProperty("use_yn", owns(memberNo, p) ? "Y" : "N");
        return pack;
    }

    // GET .../emoticonPackList/{memberNo}: the packs the member may use.
    static Object emoticonPackList(Request r) {
        JsonObject error = tokenError(r);
        if (error != null) return error;
        JsonArray list = new JsonArray();
        synchronized (emoticonPacks) {
            for (String[] p : emoticonPacks) if (owns(r.tail[0], p)) list.add(packJson(r, r.tail[0], p));
        }
        JsonObject o = ok();
        o.add("emoticon_pack_list", list);
        return o;
    }

    // GET .../emoticonPack/{memberNo}/{categoryUid}
    static Object emoticonPack(Request r) {
        JsonObject error = tokenError(r);
        if (error != null) return error;
        String[] p = pack(r.tail[1]);
        if (p == null) return answer(10200, "Emoticon pack not found");
        JsonObject o = ok();
        o.add("emoticon_pack", packJson(r, r.tail[0], p));
        return o;
    }

    // POST .../msgGiveEmoticonPack/{fromMemberNo}/{toMemberNo}/{categoryUid}: the receiver may use
    // the pack from now on, and the chat server tells it so if it is online.
    static Object giveEmoticonPack(Request r) {
        JsonObject error = tokenError(r);
        if (error != null) return error;
        if (Members.get(r.tail[1]) == null) return answer(10100, "Member not found");
        if (pack(r.tail[2]) == null) return answer(10200, "Emoticon pack not found");
        givenPacks.computeIfAbsent(r.tail[1], k -> ConcurrentHashMap.newKeySet()).add(r.tail[2]);
        ChatServer.sendEmoticonPack(r.tail[1], "get", r.tail[2]);
        return ok();
    }

    // GET .../emoticonPackZip/{categoryUid}: a zip of one small image per item.
    static Object emoticonPackZip(Request r) throws IOException {
        String[] p = pack(r.tail[0]);
        if (p == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String item : p[5].split(",")) {
            zip.putNextEntry(new ZipEntry(item));
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), item.substring(item.indexOf('.') + 1), zip);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    // POST {tran_id, ..., logs: [record, ...]}
    static Object loggingBulk(Request r) {
        JsonObject body = r.json();
        JsonArray records = body.getAsJsonArray("logs");
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject();
            record.addProperty("tran_id", str(body, "tran_id"));
            logs.add(record.toString());
        }
        JsonObject o = ok();
        o.addProperty("count", records.size());
        return o;
    }

    // POST multipart/form-data with a part "file" (Authorization: access token) -> content_key
    static Object uploadVoice(Request r) {
        JsonObject error = tokenError(r);
        if (error != null) return error;
        String contentType = r.header("Content-Type");
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(r.body, StandardCharsets.ISO_8859_1); // one char per byte
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        String key = "voice_" + UUID.randomUUID().toString().replace("-", "");
        files.put(key, Arrays.copyOfRange(r.body, start, text.indexOf(boundary, start)));
        JsonObject o = ok();
        o.addProperty("content_key", key);
        return o;
    }
}
