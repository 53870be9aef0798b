// Stand-in for the game platform's HTTP API (online setting, game initialize, sign-in and tokens,
// members, characters, push flags, billing orders, popup notices, terms pages, member detail, game
// list, emoticon packs, logging, voice files). HTTP on 127.0.0.1:18080; the paths are those of the clients' URLs; every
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PlatformServer {
    public static final int PORT = 18080;

    /** Answers a request: a JsonElement (sent as JSON), a String (an HTML page), a byte[] (sent as is) or null (404). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** Answers a request made with a live access token, for the member it was issued to. */
    public interface MemberHandler {
        Object handle(Request r, Members.Member m) throws Exception;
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
    /** The online setting file sdkconfig.json by "package/version", as the CDN keeps them. */
    public static final Map<String, String> sdkConfigs = new ConcurrentHashMap<>(Map.of("com.lanmezo/0.0.0",
            "{\"GAME_INFO\":{\"STOVE_GAME_ID\":\"GAME001\",\"STOVE_MARKET_GAME_ID\":\"GAME001_GOOGLE_PLAY\",\"STOVE_LAUNCHING_ZONE\":\"live\","
            + "\"STOVE_SCREEN_ORIENTATION\":2},\"STOVE_INFO\":{\"STOVE_IS_LOGGING\":false},\"CONFIG_INFO\":{\"max_stage\":\"120\",\"event_yn\":\"N\"}}"));
    /** The games' items in the stores: {item_id, market_item_id, price}. */
    public static final List<String[]> items = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new String[]{"item001", "lanmezo_gem_100", "1.99"},
            new String[]{"item002", "lanmezo_gem_550", "8.99"})));
    /** Popup notices: {notice_seq, notice_ord, title}. */
    public static final List<String[]> notices = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new String[]{"101", "2", "Weekend event"},
            new String[]{"102", "1", "Server maintenance"})));
    /** Orders by order id: the order request with member_no, order_id and state (ordered, confirmed). */
    public static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** Characters by number -> the member no that owns it. */
    public static final Map<Long, String> characters = new ConcurrentHashMap<>();
    /** The key pair the stores sign purchases with; its public half is the in-app billing key. */
    public static final KeyPair billingKeys = rsaKeys();
    /** Server data of the sign-in gate: a notice shown before play (null: none) and the latest game version. */
    public static String loginNotice, latestVersion = "1.0", marketUrl = "market://details?id=com.lanmezo";
    public static boolean forceUpdate;
    public static String smsAdPolicyYn = "N";
    /** Codes texted to phones (phone number -> the last code sent) and certified phones (member no -> number). */
    public static final Map<String, String> texts = new ConcurrentHashMap<>(), phones = new ConcurrentHashMap<>();
    private static final AtomicLong orderSeq = new AtomicLong(1000);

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
        routes.put("/sdkconfig/", r -> sdkConfigs.containsKey(r.tail[0] + "/" + r.tail[1]) ? JsonParser.parseString(sdkConfigs.get(r.tail[0] + "/" + r.tail[1])) : null);
        routes.put("/game/v2/initialize", PlatformServer::initialize);
        routes.put("/auth/v2/auto_login", PlatformServer::autoLogin);
        routes.put("/auth/v2/login", PlatformServer::login);
        routes.put("/auth/v2/join", PlatformServer::join);
        routes.put("/auth/v2/register", authed(PlatformServer::register));
        routes.put("/auth/v2/logout", authed((r, m) -> { Members.revoke(m); m.pushId = null; return ok(); }));
        routes.put("/auth/v2/unregister", authed((r, m) -> { Members.remove(m.memberNo); characters.values().removeIf(m.memberNo::equals); return ok(); }));
        routes.put("/auth/v2/game_accesstoken", authed(PlatformServer::gameAccessToken));
        routes.put("/game/v2/valid_character", authed(PlatformServer::validCharacter));
        routes.put("/game/v2/market_game_list", authed(PlatformServer::marketGameList));
        routes.put("/push/v2/get", authed((r, m) -> { JsonObject o = ok(); o.addProperty("is_active", m.pushActive); return o; }));
        routes.put("/push/v2/set", authed((r, m) -> { m.pushActive = r.json().get("is_active").getAsBoolean(); return ok(); }));
        routes.put("/member/v2/switch_profile", authed(PlatformServer::switchProfile));
        routes.put("/member/v2/set_facebook_id", authed((r, m) -> { m.facebookId = str(r.json(), "facebook_id"); return ok(); }));
        routes.put("/member/v2/certified_email", authed(PlatformServer::certifiedEmail));
        routes.put("/member/v2/sms_auth", authed(PlatformServer::smsAuth));
        routes.put("/member/v2/contact_friends", authed(PlatformServer::contactFriends));
        routes.put("/member/v2/set_profile", authed(PlatformServer::setProfile));
        routes.put("/billing/v2/item_info", authed(PlatformServer::itemInfo));
        routes.put("/billing/v2/order", authed(PlatformServer::order));
        routes.put("/billing/v2/confirm_order", authed((r, m) -> confirm(m, str(r.json(), "orderID"), str(r.json(), "marketOrderId"))));
        routes.put("/billing/v2/restore_confirm_order", authed((r, m) -> confirm(m, str(r.json(), "order_id"), str(r.json(), "payment_seq"))));
        routes.put("/api/popupnotice/auto", authed(PlatformServer::popupNotices));
        routes.put("/api/popupnotice/manual/", authed(PlatformServer::popupNoticeManual));
        routes.put("/api/popupnotice/page/", PlatformServer::noticePage);
        routes.put("/terms/use/", r -> termsPage(r, "Terms of use"));
        routes.put("/terms/privacy/", r -> termsPage(r, "Privacy policy"));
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
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                : answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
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

    public static Handler authed(MemberHandler h) {
        return r -> {
            JsonObject error = tokenError(r);
            return error != null ? error : h.handle(r, Members.byAccessToken(r.header("Authorization")));
        };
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
        pictures(r, m, detail);
        JsonObject o = ok();
        o.add("user_detail", detail);
        o.addProperty("is_certified_sms", phones.containsKey(m.memberNo));
        o.addProperty("certified_phone_number", phones.get(m.memberNo));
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
        return session(r, m);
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

    static KeyPair rsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String[] game(String marketGameId) {
        synchronized (games) {
            for (String[] g : games) if (g[2].equals(marketGameId)) return g;
        }
        return null;
    }

    static String picture(Request r, String name, String size) {
        return name == null ? "" : r.base() + "/profile/" + size + name;
    }

    /** The member's four pictures, big (_b) and small (_s), added to o. */
    static JsonObject pictures(Request r, Members.Member m, JsonObject o) {
        String[] names = {m.profileImg, m.pictures[0], m.pictures[1], m.pictures[2]};
        String[] order = {"first", "second", "third", "fourth"};
        for (int i = 0; i < 4; i++) {
            o.addProperty("profile_img_url_" + order[i] + "_b", picture(r, names[i], "b/"));
            o.addProperty("profile_img_url_" + order[i] + "_s", picture(r, names[i], ""));
        }
        return o;
    }

    /** The answer of a sign-in: the account and a live access token (expires_in in ms). */
    static JsonObject session(Request r, Members.Member m) {
        JsonObject account = new JsonObject();
        account.addProperty("member_no", Long.parseLong(m.memberNo));
        account.addProperty("member_id", m.memberId);
        account.addProperty("account_type", m.accountType);
        account.addProperty("account_nickname", m.nickname);
        account.addProperty("profile_img_url", picture(r, m.profileImg, ""));
        account.addProperty("refresh_token", m.refreshToken);
        account.addProperty("game_access_token", m.gameAccessToken);
        account.addProperty("nickname_no", m.nicknameNo);
        JsonObject o = ok();
        o.add("account_info", account);
        o.addProperty("access_token", m.accessToken);
        o.addProperty("expires_in", String.valueOf(m.accessExpiry - System.currentTimeMillis()));
        return o;
    }

    static boolean older(String version, String latest) {
        String[] a = String.valueOf(version).split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].replaceAll("\\D", "") : "", y = i < b.length ? b[i].replaceAll("\\D", "") : "";
            int d = Integer.compare(x.isEmpty() ? 0 : Integer.parseInt(x), y.isEmpty() ? 0 : Integer.parseInt(y));
            if (d != 0) return d < 0;
        }
        return false;
    }

    /** Adds what the game shows before play: the login notice, and an update when game_version is older than the latest. */
    static JsonObject gate(JsonObject o, JsonObject body) {
        if (loginNotice != null) {
            JsonObject notice = new JsonObject();
            notice.addProperty("notice_code", 1);
            notice.addProperty("title", "Notice");
            notice.addProperty("content", loginNotice);
            o.add("notice_info", notice);
        }
        if (older(str(body, "game_version"), latestVersion)) {
            JsonObject update = new JsonObject();
            update.addProperty("update_code", forceUpdate ? 2 : 1);
            update.addProperty("title", "Update");
            update.addProperty("content", "Version " + latestVersion + " is out.");
            update.addProperty("version", latestVersion);
            update.addProperty("market_url", marketUrl);
            o.add("update_info", update);
        }
        return o;
    }

    /** A new access token for the member, or 10122 with the ban's notice_info. */
    static JsonObject signIn(Request r, Members.Member m, JsonObject body) {
        if (m.bannedUntil > System.currentTimeMillis()) {
            JsonObject notice = new JsonObject();
            notice.addProperty("notice_code", 2);
            notice.addProperty("title", "Ban");
            notice.addProperty("content", "This account is banned.");
            notice.addProperty("reason", m.banReason);
            notice.addProperty("period", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(m.bannedUntil)));
            JsonObject o = answer(10122, "Banned member");
            o.add("notice_info", notice);
            return o;
        }
        Members.refresh(m.refreshToken);
        m.pushId = str(body, "push_id");
        return gate(session(r, m), body);
    }

    /** A member of the account type; an id-and-password or social id signs in with member_id. */
    static Members.Member newMember(int accountType, String memberId, String password) {
        Members.Member m = Members.create(accountType == 0 ? "Guest" : memberId.split("@")[0]);
        if (accountType == 0) m.nickname = "Guest" + m.memberNo;
        m.accountType = accountType;
        m.memberId = memberId;
        m.password = password;
        m.profileImg = m.memberNo + "_1.png";
        for (int i = 0; i < 3; i++) m.pictures[i] = m.memberNo + "_" + (i + 2) + ".png";
        return m;
    }

    // POST {market_game_id, game_id, game_version, device_info, push_id}: the game's market and billing key
    static Object initialize(Request r) {
        JsonObject body = r.json();
        String market = String.valueOf(str(body, "market_game_id"));
        String[] game = game(market);
        if (game == null || !game[0].equals(str(body, "game_id"))) return answer(10001, "Unknown game");
        JsonObject o = ok();
        o.addProperty("market_type", market.endsWith("_T_STORE") ? "SKT_T_STORE" : market.endsWith("_N_STORE") ? "NHN_N_STORE" : "GOOGLE_PLAY");
        o.addProperty("in_app_billing_key", Base64.getEncoder().encodeToString(billingKeys.getPublic().getEncoded()));
        o.addProperty("company_id", "C001");
        o.addProperty("company_name", "Fenvozo");
        o.addProperty("company_image", r.base() + "/company/C001.png");
        o.addProperty("sms_ad_policy_yn", smsAdPolicyYn);
        return o;
    }

    // POST {refresh_token, game_version, market_game_id, device_info, sms_yn, push_id}; no refresh
    // token: no account yet (the game shows its terms)
    static Object autoLogin(Request r) {
        JsonObject body = r.json();
        String token = str(body, "refresh_token");
        if (token == null || token.isEmpty()) return gate(ok(), body);
        Members.Member m = Members.find(x -> token.equals(x.refreshToken));
        return m == null ? answer(11235, "Invalid refresh token") : signIn(r, m, body);
    }

    // POST {member_id, password, login_type (1 id and password, 2 Facebook, 9 Google), ...}: a social
    // id signs up on its first sign-in
    static Object login(Request r) {
        JsonObject body = r.json();
        int type = body.get("login_type").getAsInt();
        String id = str(body, "member_id");
        Members.Member m = Members.find(x -> x.accountType == type && x.memberId != null && x.memberId.equals(id));
        if (type == 1 && (m == null || !m.password.equals(str(body, "password")))) return answer(10121, "Invalid member id or password");
        return signIn(r, m != null ? m : newMember(type, id, null), body);
    }

    // POST {join_type (0 guest, 1 id and password), member_id, password, ...}
    static Object join(Request r) {
        JsonObject body = r.json();
        String id = str(body, "member_id");
        if (id != null && Members.find(x -> id.equals(x.memberId)) != null) return answer(10124, "Member id already exists");
        return signIn(r, newMember(body.get("join_type").getAsInt(), id, str(body, "password")), body);
    }

    // POST {member_id, password, account_type (the account's type so far), join_type}: the account
    // becomes an account of the join type (1: id and password)
    static Object register(Request r, Members.Member m) {
        JsonObject body = r.json();
        String id = str(body, "member_id");
        if (id == null || Members.find(x -> x != m && id.equals(x.memberId)) != null) return answer(10124, "Member id already exists");
        m.memberId = id;
        m.password = str(body, "password");
        m.accountType = body.get("join_type").getAsInt();
        m.nickname = id.split("@")[0];
        return session(r, m);
    }

    static Object gameAccessToken(Request r, Members.Member m) {
        m.gameAccessToken = UUID.randomUUID().toString();
        JsonObject o = ok();
        o.addProperty("game_access_token", m.gameAccessToken);
        return o;
    }

    // POST {character_no}: the first member to name a character owns it; it becomes the current one
    static Object validCharacter(Request r, Members.Member m) {
        long no = r.json().get("character_no").getAsLong();
        String owner = characters.putIfAbsent(no, m.memberNo);
        if (no < 0 || owner != null && !owner.equals(m.memberNo)) return answer(10131, "Not a character of the member");
        m.nicknameNo = no;
        JsonObject o = ok();
        o.addProperty("character_no", no);
        o.addProperty("character_name", m.nickname + "#" + no);
        return o;
    }

    // POST {market_game_id}: the games of the same market
    static Object marketGameList(Request r, Members.Member m) {
        String market = String.valueOf(str(r.json(), "market_game_id"));
        String suffix = market.substring(market.indexOf('_') + 1);
        JsonArray list = new JsonArray();
        synchronized (games) {
            for (String[] g : games) {
                if (!g[2].endsWith("_" + suffix)) continue;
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

    // POST {profile_no 2..4}: that picture and the first change places
    static Object switchProfile(Request r, Members.Member m) {
        int no = r.json().get("profile_no").getAsInt();
        if (no < 2 || no > 4) return answer(10140, "Invalid profile number");
        String first = m.profileImg;
        m.profileImg = m.pictures[no - 2];
        m.pictures[no - 2] = first;
        return pictures(r, m, ok());
    }

    // POST: id-and-password accounts sign up with a certified email; the certification mail sent at
    // sign-up stays valid for a day (expires_in: ms left)
    static Object certifiedEmail(Request r, Members.Member m) {
        long left = Math.max(0, m.joinedAt + 24 * 60 * 60 * 1000L - System.currentTimeMillis());
        JsonObject o = ok();
        o.addProperty("certified_email", m.accountType == 1);
        o.addProperty("expires_in", String.valueOf(left));
        o.addProperty("valid_date", left > 0);
        return o;
    }

    // POST {phone_number}: texts a new 6-digit code to the phone; {phone_number, auth_code}: the
    // member's certified phone becomes that number when the code is the one last texted to it
    static Object smsAuth(Request r, Members.Member m) {
        String phone = str(r.json(), "phone_number"), code = str(r.json(), "auth_code");
        if (code == null) {
            texts.put(phone, String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
            return ok();
        }
        if (!code.equals(texts.get(phone))) return answer(10150, "Wrong auth code");
        texts.remove(phone);
        phones.put(m.memberNo, phone);
        return ok();
    }

    // POST {phone_numbers: [...]}: the other members whose certified phone is in the list
    static Object contactFriends(Request r, Members.Member m) {
        Set<String> numbers = new HashSet<>();
        for (JsonElement e : r.json().getAsJsonArray("phone_numbers")) numbers.add(e.getAsString());
        JsonArray list = new JsonArray();
        phones.forEach((memberNo, phone) -> {
            if (!memberNo.equals(m.memberNo) && numbers.contains(phone)) list.add(memberNo);
        });
        JsonObject o = ok();
        o.add("member_no_list", list);
        return o;
    }

    // POST {nickname, status_message} and/or {profile_img: base64 image}: a new picture becomes the first
    static Object setProfile(Request r, Members.Member m) {
        JsonObject body = r.json();
        if (body.has("nickname")) m.nickname = str(body, "nickname");
        if (body.has("status_message")) m.statusMessage = str(body, "status_message");
        if (body.has("profile_img")) {
            m.profileImg = m.memberNo + "_" + UUID.randomUUID() + ".jpg";
            files.put(m.profileImg, Base64.getDecoder().decode(str(body, "profile_img")));
        }
        return pictures(r, m, ok());
    }

    static String[] item(int column, String value) {
        synchronized (items) {
            for (String[] i : items) if (i[column].equals(value)) return i;
        }
        return null;
    }

    // POST {item_id}: the store's item id and price of the game's item
    static Object itemInfo(Request r, Members.Member m) {
        String[] item = item(0, str(r.json(), "item_id"));
        if (item == null) return answer(20001, "Item not found");
        JsonObject context = new JsonObject();
        context.addProperty("marketItemID", item[1]);
        context.addProperty("price", item[2]);
        JsonObject o = ok();
        o.add("context", context);
        return o;
    }

    // POST {market_item_id, price[, nickname_no]}: opens an order for the member
    static Object order(Request r, Members.Member m) {
        JsonObject order = r.json();
        String[] item = item(1, str(order, "market_item_id"));
        if (item == null || !item[2].equals(str(order, "price"))) return answer(20002, "Invalid item or price");
        String id = "ORD" + orderSeq.incrementAndGet();
        order.addProperty("order_id", id);
        order.addProperty("member_no", m.memberNo);
        order.addProperty("state", "ordered");
        orders.put(id, order);
        JsonObject context = new JsonObject();
        context.addProperty("orderID", id);
        JsonObject o = ok();
        o.add("context", context);
        return o;
    }

    // Confirm {orderID, marketOrderId, marketTokenId, purchaseForm, rNo} or restore confirm {order_id,
    // payment_seq, ...}: the store's payment id closes the member's open order
    static Object confirm(Members.Member m, String orderId, String paymentId) {
        JsonObject order = orderId == null ? null : orders.get(orderId);
        if (order == null || !m.memberNo.equals(str(order, "member_no"))) return answer(20003, "Order not found");
        if (paymentId == null || paymentId.isEmpty()) return answer(20004, "No store payment");
        if (!"ordered".equals(str(order, "state"))) return answer(20005, "Order already confirmed");
        order.addProperty("state", "confirmed");
        order.addProperty("market_order_id", paymentId);
        return ok();
    }

    static String noticeUrl(Request r, String[] notice) {
        return r.base() + "/api/popupnotice/page/" + notice[0] + "?lang=" + r.header("Accept-Language");
    }

    // GET (Accept-Language): the notices to pop up, or -1 when there are none
    static Object popupNotices(Request r, Members.Member m) {
        JsonArray list = new JsonArray();
        synchronized (notices) {
            for (String[] n : notices) {
                JsonObject notice = new JsonObject();
                notice.addProperty("notice_seq", Long.parseLong(n[0]));
                notice.addProperty("notice_ord", Integer.parseInt(n[1]));
                notice.addProperty("title", n[2]);
                notice.addProperty("notice_url", noticeUrl(r, n));
                list.add(notice);
            }
        }
        if (list.size() == 0) return answer(-1, "No notice");
        JsonObject o = ok();
        o.add("notice_list", list);
        return o;
    }

    // GET .../manual/{notice_seq}: the page of that notice, or -1
    static Object popupNoticeManual(Request r, Members.Member m) {
        String[] notice = notice(r.tail[0]);
        if (notice == null) return answer(-1, "No notice");
        JsonObject o = ok();
        o.addProperty("return_url", noticeUrl(r, notice));
        return o;
    }

    static String[] notice(String seq) {
        synchronized (notices) {
            for (String[] n : notices) if (n[0].equals(seq)) return n;
        }
        return null;
    }

    // GET .../page/{notice_seq}?lang=
    static Object noticePage(Request r) {
        String[] notice = notice(r.tail[0]);
        return notice == null ? null : "<html lang=\"" + r.param("lang") + "\"><body><h1>" + notice[2] + "</h1></body></html>";
    }

    // GET /terms/{use|privacy}/{game_id}
    static Object termsPage(Request r, String title) {
        String name = null;
        synchronized (games) {
            for (String[] g : games) if (g[0].equals(r.tail[0])) name = g[1];
        }
        return name == null ? null : "<html><body><h1>" + name + " - " + title + "</h1></body></html>";
    }
}
