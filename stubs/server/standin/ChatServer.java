// Stand-in for the messenger's chat server: XMPP over TLS from the first byte on 127.0.0.1:5223,
// domain "127.0.0.1". It speaks what the messenger sends: non-SASL jabber:iq:auth, in-band
// registration, roster with pushes, presence relay, chat and group routing stamped with the server
// time and the sender, receipts, XEP-0013 offline messages, XEP-0199 ping and the messenger's own
// IQs (their XML is written beside the packets in com.fenvozo.messenger.xmpp.iq). Names, profiles
// and tokens come from Members; accounts, relations, rooms and stored messages are kept here.
package standin;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a single-process XMPP endpoint: start binds a TLS server socket, and a daemon thread hands
 * each accepted connection to a Session running on its own daemon thread. A Session answers the
 * stream opening, reads each following stanza into an El tree and handles it while holding the
 * ChatServer class lock, so handlers change the static maps one at a time. Relations live in picks
 * and blocks, and sub derives every roster subscription and presence decision from them. Outgoing
 * stanzas are El trees written by toString; deliver either writes one to the recipient's live
 * Session or queues it in offline for a registered member.
 */
public class ChatServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 5223;
    /**
     * Prefix handed to clients in the smilegate.manager.info answer, built on the platform
     * server's port.
     */
    static final String PROFILE_HOST = "http://127.0.0.1:" + PlatformServer.PORT + "/profile";
    /**
     * A download URL is this prefix followed by the content key, as answered for
     * smilegate.manager.file.
     */
    static final String FILE_URL = "http://127.0.0.1:" + PlatformServer.PORT + "/file/messaging/download/";
    static final String CLIENT = "jabber:client", AUTH = "jabber:iq:auth", ROSTER = "jabber:iq:roster";
    /**
     * ROOM also prefixes the room system message namespaces, by appending ".create", ".add" or
     * ".del".
     */
    static final String OFFLINE = "http://jabber.org/protocol/offline", ROOM = "smilegate.manager.groupRoom";

    /**
     * Set only after the socket is bound, so a start that threw can be retried; start is
     * synchronized, so two callers cannot both bind.
     */
    private static boolean started;
    // All state below is guarded by ChatServer.class.
    private static final Set<String> accounts = new LinkedHashSet<>();
    /**
     * Member number to its one authenticated session; a later login for the same member replaces
     * the entry.
     */
    private static final Map<String, Session> sessions = new HashMap<>();
    // picker -> picked member -> {resource id, timestamp}; "from"/"both" for the picker.
    private static final Map<String, Map<String, String[]>> picks = new LinkedHashMap<>();
    /**
     * Owner to the members it blocked; a block overrides any pick when sub is computed.
     */
    private static final Map<String, Set<String>> blocks = new HashMap<>();
    // member -> game id -> {chrNick, chrNo, timestamp}, from the presences the member sent.
    private static final Map<String, Map<String, String[]>> games = new HashMap<>();
    /**
     * Member number to stanzas queued in arrival order while it was offline; they stay until the
     * member sends a purge.
     */
    private static final Map<String, List<El>> offline = new HashMap<>();
    /**
     * Room id to its members in join order; a room is removed once its last member leaves.
     */
    private static final Map<String, Set<String>> rooms = new LinkedHashMap<>();
    /**
     * One counter shared by push ids, room ids and room message ids, so these never repeat within
     * a run.
     */
    private static int seq;

    public static synchronized void start() {
        if (started) return;
        try {
            // The key store path is relative to the working directory; a missing or unreadable
            // file ends up as the IllegalStateException below.
            char[] password = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server/chat-server.p12")) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // Listens on the loopback address only, with a backlog of 50 pending connections.
            ServerSocket server = tls.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName(HOST));
            // Daemon threads do not keep the JVM alive, so the server stops with the process.
            daemon(() -> {
                try {
                    while (true) daemon(new Session(server.accept()));
                } catch (IOException e) {
                    // An accept failure ends the loop, after which no new connections are taken.
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    // Pushes an emoticon pack change (action "get" or "delete") to the member if online.
    public static synchronized void sendEmoticonPack(String memberNo, String action, String categoryUid) {
        Session s = sessions.get(memberNo);
        // Unlike deliver, nothing is queued for an offline member, so the change is lost for them.
        if (s != null) s.push(new El("query", "smilegate.manager.emoticonPack").attr("action", action).attr("categoryUid", categoryUid));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ChatServer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Creates an empty entry on first access, so callers never see null; as a side effect, merely
     * reading a member adds a key to the outer map.
     */
    private static <V> Map<String, V> map(Map<String, Map<String, V>> m, String key) {
        return m.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    private static Set<String> blocks(String member) {
        return blocks.computeIfAbsent(member, k -> new LinkedHashSet<>());
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static String node(String jid) {
        int at = jid == null ? -1 : jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    // owner's roster subscription towards x, or null when owner's roster has no item for x.
    static String sub(String owner, String x) {
        // A block wins over any picks. Example: A picked B and B picked nobody, so sub(A, B) is
        // "from" and sub(B, A) is "to"; if B then blocks A, sub(B, A) is "none".
        if (blocks(owner).contains(x)) return "none";
        boolean mine = map(picks, owner).containsKey(x), theirs = map(picks, x).containsKey(owner);
        return mine && theirs ? "both" : mine ? "from" : theirs ? "to" : null;
    }

    // watcher gets the presence of member: it has a roster item for member that is not blocked.
    private static boolean watches(String watcher, String member) {
        // Both null (no relation) and "none" (blocked) mean no presence; a one-sided pick in
        // either direction lets presence flow both ways unless blocked.
        String s = sub(watcher, member);
        return s != null && !s.equals("none");
    }

    private static Set<String> contacts(String owner) {
        // The union of members the owner picked, members it blocked, and members who picked the
        // owner, in insertion order.
        Set<String> set = new LinkedHashSet<>(map(picks, owner).keySet());
        set.addAll(blocks(owner));
        for (Map.Entry<String, Map<String, String[]>> e : picks.entrySet()) {
            if (e.getValue().containsKey(owner)) set.add(e.getKey());
        }
        return set;
    }

    private static void pick(String member, String x, String resourceId) {
        // Unblocking first keeps the new pick from being masked by "none"; picking again
        // overwrites the resource and timestamp.
        blocks(member).remove(x);
        map(picks, member).put(x, new String[]{resourceId, now()});
    }

    // Pushes both roster items of a changed relation and lets a new watcher see the other's presence.
    private static void changed(String a, String b) {
        // Runs once for each direction, so both members see the change on their own rosters.
        for (String[] pair : new String[][]{{a, b}, {b, a}}) {
            Session owner = sessions.get(pair[0]), other = sessions.get(pair[1]);
            // An offline owner gets no push, and nothing is queued for later.
            if (owner == null) continue;
            String s = sub(pair[0], pair[1]);
            // A null subscription means the relation is gone, so the item goes out as "remove" and
            // the client drops it.
            owner.push(new El("query", ROSTER).add(rosterItem(pair[1], s == null ? "remove" : s)));
            // Only an existing available presence is sent; when watching stops, no unavailable
            // presence follows.
            if (other != null && other.presence != null && watches(pair[0], pair[1])) owner.send(other.presence);
        }
    }

    private static El rosterItem(String x, String subscription) {
        Members.Member m = Members.get(x);
        // El.attr skips null, so the name is left out when Members has no record.
        return new El("item", null).attr("jid", x + "@" + HOST).attr("name", m == null ? null : m.nickname).attr("subscription", subscription);
    }

    // <item memberNo displayName profileUrl statusMsg subscription><game/>...<relation/>...</item> as seen by requester.
    private static El memberItem(String requester, String x) {
        Members.Member m = Members.get(x);
        String s = sub(requester, x);
        // "unknown" marks that the requester holds no relation to x in either direction.
        El item = new El("item", null).attr("memberNo", x).attr("subscription", s == null ? "unknown" : s);
        if (m != null) item.attr("displayName", m.nickname).attr("profileUrl", m.profileImg).attr("statusMsg", m.statusMessage);
        for (Map.Entry<String, String[]> g : map(games, x).entrySet()) {
            item.add(new El("game", null).attr("gameId", g.getKey()).attr("chrNick", g.getValue()[0])
                    .attr("chrNo", g.getValue()[1]).attr("timestamp", g.getValue()[2]));
        }
        // Lists one relation for every member who picked x, with the resource it was picked
        // through and when.
        for (Map.Entry<String, Map<String, String[]>> p : picks.entrySet()) {
            String[] relation = p.getValue().get(x);
            if (relation != null) {
                item.add(new El("relation", null).attr("memberNo", p.getKey()).attr("resourceId", relation[0]).attr("timestamp", relation[1]));
            }
        }
        return item;
    }

    /**
     * Returns parent so callers can pass the filled element straight to result.
     */
    private static El members(El parent, String requester, Collection<String> memberNos) {
        for (String x : memberNos) parent.add(memberItem(requester, x));
        return parent;
    }

    // Sends online members at once; keeps the stanza for a registered member who is offline.
    private static void deliver(String memberNo, El stanza) {
        // A member that is neither online nor registered gets nothing; the stanza is dropped
        // without error.
        Session s = sessions.get(memberNo);
        if (s != null) {
            s.send(stanza);
        } else if (accounts.contains(memberNo)) {
            // The queued element itself is stored; fetch later sends copies of it.
            offline.computeIfAbsent(memberNo, k -> new ArrayList<>()).add(stanza);
        }
    }

    // A room system message from ROOMID@host naming the listed members, to each recipient.
    private static void roomMessage(String roomId, String namespace, Collection<String> listed, Collection<String> recipients) {
        // Iterates over a snapshot of the recipients; each recipient gets a fresh id and member
        // items built from its own viewpoint, since memberItem takes y as the requester.
        for (String y : new ArrayList<>(recipients)) {
            El message = new El("message", null).attr("type", "groupchat").attr("id", "room" + ++seq)
                    .attr("from", roomId + "@" + HOST).attr("to", y + "@" + HOST)
                    .add(new El("messageTimestamp", "com.smilegate.sgp.msgTimestamp").text(now()));
            deliver(y, message.add(members(new El("room", namespace), y, listed)));
        }
    }

    /** One client connection; reads stanzas with a pull parser on its own thread. */
    static final class Session implements Runnable {
        private final Socket socket;
        private Writer out;
        /**
         * Both are null until auth succeeds, and handle ignores presence and message stanzas until
         * then.
         */
        String memberNo, resource;
        El presence; // last available presence, null when unavailable

        Session(Socket socket) {
            this.socket = socket;
        }

        String jid() {
            return memberNo + "@" + HOST + "/" + resource;
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XmlPullParser parser = new MXParser();
                // Namespace processing makes getNamespace return URIs, which iq switches on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Because El.read consumes each stanza's own end tag, the only END_TAG reached
                // here is the client's closing stream tag, which ends the session.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) continue; // whitespace keep-alives
                    // Depth 1 is the stream opening; the reply advertises only iq-auth and in-band
                    // registration, as the socket is TLS from the start and no SASL is offered.
                    if (parser.getDepth() == 1) {
                        send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"s"
                                + System.nanoTime() + "\" from=\"" + HOST + "\" version=\"1.0\"><stream:features>"
                                + "<auth xmlns=\"http://jabber.org/features/iq-auth\"/><register xmlns=\"http://jabber.org/features/iq-register\"/></stream:features>");
                    } else {
                        El stanza = El.read(parser);
                        // Holding the class lock serializes all state changes across sessions,
                        // including sends to other sessions made while handling.
                        synchronized (ChatServer.class) {
                            try {
                                handle(stanza);
                            } catch (RuntimeException e) {
                                e.printStackTrace(); // a malformed request; the stream goes on
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            // Reached both on a clean stream end and on a read failure.
            close();
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (ChatServer.class) {
                // An old session closed after its member logged in again must not remove the newer
                // entry or announce the member as gone.
                if (memberNo == null || sessions.get(memberNo) != this) return;
                sessions.remove(memberNo);
                // Only a member that had announced itself available is reported unavailable to its
                // watchers.
                if (presence != null) broadcast(new El("presence", null).attr("type", "unavailable").attr("from", jid()));
            }
        }

        /**
         * Synchronized per session so that whole stanzas written by different threads never
         * interleave; on a write failure the socket is closed, which makes this session's reader
         * fail and run close.
         */
        synchronized void send(Object xml) {
            try {
                out.write(xml.toString());
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void push(El query) {
            // The client's result replies to these pushes are dropped by iq, which only handles
            // get and set.
            send("<iq type=\"set\" id=\"push" + ++seq + "\" to=\"" + jid() + "\">" + query + "</iq>");
        }

        private void result(El iq, El child) {
            // Before auth, memberNo is null and attr skips the to attribute; a null child gives an
            // empty result.
            send(new El("iq", null).attr("type", "result").attr("id", iq.get("id")).attr("to", memberNo == null ? null : jid()).add(child));
        }

        // Error replies carry the request's child, so the messenger's providers still parse them.
        private void error(El iq, El query, int code) {
            // For example, 409 becomes type "cancel" with conflict, while any unlisted code, such
            // as 503, becomes "cancel" with service-unavailable.
            String[] kind = code == 401 ? new String[]{"auth", "not-authorized"} : code == 404 ? new String[]{"cancel", "item-not-found"}
                    : code == 405 ? new String[]{"cancel", "not-allowed"} : code == 406 ? new String[]{"modify", "not-acceptable"}
                    : code == 409 ? new String[]{"cancel", "conflict"} : code == 501 ? new String[]{"cancel", "feature-not-implemented"}
                    : new String[]{"cancel", "service-unavailable"};
            El error = new El("error", null).attr("code", String.valueOf(code)).attr("type", kind[0]).add(new El(kind[1], "urn:ietf:params:xml:ns:xmpp-stanzas"));
            send(new El("iq", null).attr("type", "error").attr("id", iq.get("id")).add(query).add(error));
        }

        private void broadcast(El presenceStanza) {
            for (String x : contacts(memberNo)) {
                Session s = sessions.get(x);
                // Contacts lacking a relation or blocked by the watcher are skipped by watches.
                if (s != null && watches(x, memberNo)) s.send(presenceStanza);
            }
        }

        private void handle(El stanza) {
            // Only IQs pass before auth, so a client can register and log in; iq itself rejects
            // other namespaces until then.
            if (stanza.name.equals("iq")) {
                iq(stanza);
            } else if (memberNo == null) {
                return;
            } else if (stanza.name.equals("presence")) {
                presence(stanza);
            } else if (stanza.name.equals("message")) {
                message(stanza);
            }
        }

        private void presence(El p) {
            String type = p.get("type");
            if (type != null && !type.equals("unavailable")) return; // subscription requests are not used
            // The presence is relayed as coming from this session's full JID, whatever the client
            // put in to or from.
            p.attrs.remove("to");
            p.attr("from", jid());
            // Only the first available presence after connecting, or after going unavailable,
            // pulls in the contacts' current presences.
            boolean first = presence == null && type == null;
            presence = type == null ? p : null;
            El info = p.child("info");
            if (presence != null && info != null) {
                // Game data is keyed by the info's gameId, falling back to the session resource
                // when it is absent.
                String gameId = info.get("gameId") != null ? info.get("gameId") : resource;
                map(games, memberNo).put(gameId, new String[]{info.get("chrNick"), info.get("chrNo"), now()});
            }
            // The sender gets its own presence back before contacts do.
            send(p);
            broadcast(p);
            if (first) {
                for (String x : contacts(memberNo)) {
                    Session s = sessions.get(x);
                    if (s != null && s.presence != null && watches(memberNo, x)) send(s.presence);
                }
            }
        }

        private void message(El m) {
            // A missing type counts as "normal"; error messages are never routed.
            String type = m.get("type") == null ? "normal" : m.get("type");
            if (type.equals("error")) return;
            String to = node(m.get("to"));
            m.attr("from", jid());
            // Any client-supplied timestamp is replaced, so every routed message carries the
            // server's time.
            m.kids.removeIf(k -> k.name.equals("messageTimestamp"));
            m.add(new El("messageTimestamp", "com.smilegate.sgp.msgTimestamp").text(now()));
            if (type.equals("groupchat")) {
                Set<String> room = rooms.get(to);
                // Messages to an unknown room or from a non-member are dropped without an error.
                if (room == null || !room.contains(memberNo)) return;
                boolean receipt = m.child("received") != null;
                for (String y : room) {
                    // Receipts are not echoed to their sender, but ordinary group messages do go
                    // back to the sender too.
                    if (receipt && y.equals(memberNo)) continue;
                    // Each member gets its own copy from the room JID, with a sender element
                    // naming the real member and resource.
                    El copy = m.copy().attr("from", to + "@" + HOST).attr("to", y + "@" + HOST);
                    deliver(y, copy.add(new El("sender", "com.smilegate.sgp.groupMessage").attr("memberNo", memberNo).attr("resource", resource)));
                }
            } else if (!"none".equals(sub(to, memberNo))) {
                // The message is rewritten to the bare recipient JID and delivered as is, without
                // a copy.
                deliver(to, m.attr("to", to + "@" + HOST));
            }
        }

        private void iq(El iq) {
            String type = iq.get("type");
            if (!"get".equals(type) && !"set".equals(type)) return; // answers to our pushes
            // An IQ without a child gets a query with an empty namespace, which ends in 401 before
            // auth or 501 after.
            El q = iq.kids.isEmpty() ? new El("query", "") : iq.kids.get(0);
            // The answer starts as the query's name, namespace and attributes, which many handlers
            // then extend.
            El answer = new El(q.name, q.ns);
            answer.attrs.putAll(q.attrs);
            if (memberNo == null && !q.ns.equals(AUTH) && !q.ns.equals("jabber:iq:register")) {
                error(iq, q, 401);
                return;
            }
            switch (q.ns) {
                case AUTH:
                    if (type.equals("get")) {
                        // Echoes the username and returns empty password and resource fields, the
                        // fields a non-SASL login must then supply.
                        result(iq, answer.add(new El("username", null).text(q.childText("username")))
                                .add(new El("password", null)).add(new El("resource", null)));
                    } else {
                        auth(iq, q);
                    }
                    break;
                case "jabber:iq:register": {
                    String user = q.childText("username");
                    // Registering an existing account gives 409, and a token Members rejects gives
                    // 405.
                    if (accounts.contains(user)) {
                        error(iq, q, 409);
                    } else if (!Members.isValid(user, token(q.childText("password")))) {
                        error(iq, q, 405);
                    } else {
                        // Registration opens no session; the client must still log in through
                        // jabber:iq:auth.
                        accounts.add(user);
                        result(iq, null);
                    }
                    break;
                }
                case ROSTER:
                    roster(iq, q, answer);
                    break;
                case "urn:xmpp:ping":
                    result(iq, null);
                    break;
                case OFFLINE: {
                    List<El> stored = offline.getOrDefault(memberNo, Collections.emptyList());
                    if (q.child("fetch") != null) {
                        // Stored stanzas are sent as copies, each tagged with its index as node,
                        // so two stored give nodes "0" and "1"; they stay stored until a purge.
                        for (int i = 0; i < stored.size(); i++) {
                            send(stored.get(i).copy().add(new El("offline", OFFLINE).add(new El("item", null).attr("node", String.valueOf(i)))));
                        }
                    } else if (q.child("purge") != null) {
                        offline.remove(memberNo);
                    }
                    result(iq, null);
                    break;
                }
                case "smilegate.manager.info":
                    // These are fixed values, apart from serverTime, which is the current server
                    // time.
                    result(iq, answer.attr("prefixProfileHost", PROFILE_HOST).attr("serverTime", now()).attr("roomMax", "31"));
                    break;
                case "com.smilegate.search.singleRoster":
                    // 404 when Members has no record for the asked member; otherwise one item seen
                    // from the requester.
                    if (Members.get(q.get("memberNo")) == null) {
                        error(iq, q, 404);
                    } else {
                        result(iq, answer.add(memberItem(memberNo, q.get("memberNo"))));
                    }
                    break;
                case "com.smilegate.search.roster": {
                    // Lists the members that the queried member picked, with subscriptions as seen
                    // by the requester.
                    List<String> friends = new ArrayList<>(map(picks, q.get("memberNo")).keySet());
                    // Pages start at 1: pageSize 10 and page 2 give the sublist from 10 to 20,
                    // clipped to the list size, so a page past the end is empty; a non-numeric
                    // value throws, and run only logs it, so no reply is sent.
                    int size = Integer.parseInt(q.get("pageSize")), from = (Integer.parseInt(q.get("page")) - 1) * size;
                    result(iq, members(answer, memberNo, friends.subList(Math.min(from, friends.size()), Math.min(from + size, friends.size()))));
                    break;
                }
                case "com.smilegate.search.roster.count":
                    // Counts the members the queried member picked, regardless of who asks.
                    result(iq, answer.attr("count", String.valueOf(map(picks, q.get("memberNo")).size())));
                    break;
                case "smilegate.match.recommend":
                    for (String x : accounts) {
                        // Every registered account except the requester and the ones it already
                        // picked or blocked.
                        if (!x.equals(memberNo) && !map(picks, memberNo).containsKey(x) && !blocks(memberNo).contains(x)) answer.add(memberItem(memberNo, x));
                    }
                    result(iq, answer);
                    break;
                case "smilegate.search.person": {
                    String keyword = q.get("keyword");
                    for (String x : accounts) {
                        Members.Member m = Members.get(x);
                        // Matches the member number exactly or the nickname by case-insensitive
                        // substring.
                        if (x.equals(keyword) || m != null && m.nickname != null && m.nickname.toLowerCase().contains(keyword.toLowerCase())) {
                            answer.add(memberItem(memberNo, x));
                        }
                    }
                    result(iq, answer);
                    break;
                }
                case "smilegate.match.sync":
                    sync(iq, q, answer);
                    break;
                case ROOM:
                    group(iq, q, answer);
                    break;
                case "smilegate.manager.groupRoom.search": {
                    // Any logged-in member may list a room's members, even one it is not in.
                    Set<String> room = rooms.get(q.get("roomId"));
                    if (room == null) {
                        error(iq, q, 404);
                    } else {
                        result(iq, members(answer, memberNo, room));
                    }
                    break;
                }
                case "smilegate.manager.file":
                    // Looks the key up in PlatformServer.files; only a known key gets a URL.
                    if (!PlatformServer.files.containsKey(q.get("contentKey"))) {
                        error(iq, q, 404);
                    } else {
                        result(iq, answer.attr("url", FILE_URL + q.get("contentKey")));
                    }
                    break;
                default:
                    error(iq, q, 501);
            }
        }

        // The password may come as literal "<![CDATA[token]]>" (escaped by the client) or as real CDATA.
        private static String token(String password) {
            // Drops the 9-character prefix and the 3-character suffix, so "<![CDATA[abc]]>" gives
            // "abc"; any other value is used as is.
            return password != null && password.startsWith("<![CDATA[") && password.endsWith("]]>")
                    ? password.substring(9, password.length() - 3) : password;
        }

        // 406 field missing, 503 member unknown to the platform, 405 token not valid or expired,
        // 401 no chat account yet, 409 member online in another game (resource); the same resource
        // again replaces the old session, which gets a conflict stream error.
        private void auth(El iq, El q) {
            String user = q.childText("username"), password = token(q.childText("password")), res = q.childText("resource");
            Session old = user == null ? null : sessions.get(user);
            int code = user == null || user.isEmpty() || password == null || password.isEmpty() || res == null || res.isEmpty() ? 406
                    : Members.get(user) == null ? 503 : !Members.isValid(user, password) ? 405 : !accounts.contains(user) ? 401
                    : old != null && old != this && !old.resource.equals(res) ? 409 : 0;
            if (code != 0) {
                error(iq, q, code);
                return;
            }
            if (old != null && old != this) {
                // The old session's own close runs on its thread only after this handler releases
                // the class lock, by which time sessions points to this session, so it neither
                // removes the entry nor broadcasts.
                old.send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
                try {
                    old.socket.close();
                } catch (IOException ignored) {
                }
            }
            memberNo = user;
            resource = res;
            sessions.put(user, this);
            // No presence is sent at login; watchers only see the member once it sends one.
            result(iq, null);
        }

        // set: no subscription = pick, "none" = block, "remove" = unpick and unblock.
        private void roster(El iq, El q, El answer) {
            if ("get".equals(iq.get("type"))) {
                // Each contact has at least one pick or block in some direction, so sub gives a
                // value here and never null.
                for (String x : contacts(memberNo)) answer.add(rosterItem(x, sub(memberNo, x)));
                result(iq, answer);
                return;
            }
            El item = q.child("item");
            String x = item == null ? null : node(item.get("jid"));
            // Picking or blocking yourself, or a member Members does not know, gives 404.
            if (Members.get(x) == null || x.equals(memberNo)) {
                error(iq, q, 404);
                return;
            }
            String subscription = item.get("subscription");
            if ("none".equals(subscription) || "remove".equals(subscription)) {
                map(picks, memberNo).remove(x);
                if ("none".equals(subscription)) blocks(memberNo).add(x); else blocks(memberNo).remove(x);
            } else {
                // Any other subscription value, or none at all, picks through the "messenger"
                // resource.
                pick(memberNo, x, "messenger");
            }
            result(iq, null);
            // The result goes out before the roster pushes that changed sends.
            changed(memberNo, x);
        }

        // count: picks through socialType; add: pick through socialType; remove: unpick.
        private void sync(El iq, El q, El answer) {
            String action = q.get("action"), x = q.get("memberNo");
            if ("count".equals(action)) {
                int count = 0;
                // Counts the requester's picks whose resource equals socialType; when socialType
                // is missing, the count is 0.
                for (String[] relation : map(picks, memberNo).values()) {
                    if (relation[0].equals(q.get("socialType"))) count++;
                }
                result(iq, answer.attr("count", String.valueOf(count)));
            } else if (Members.get(x) == null || x.equals(memberNo)) {
                error(iq, q, 404);
            } else {
                if ("add".equals(action)) {
                    // When socialType is missing, the pick is made through "messenger".
                    pick(memberNo, x, q.get("socialType") == null ? "messenger" : q.get("socialType"));
                } else {
                    // Any action other than add unpicks, and blocks are left as they are.
                    map(picks, memberNo).remove(x);
                }
                result(iq, answer);
                changed(memberNo, x);
            }
        }

        // list (get); create, invite, exit (set).
        private void group(El iq, El q, El answer) {
            String action = q.get("action"), roomId = q.get("roomId");
            if ("list".equals(action)) {
                for (Map.Entry<String, Set<String>> r : rooms.entrySet()) {
                    // Each room containing the requester is listed with all of its members.
                    if (r.getValue().contains(memberNo)) answer.add(members(new El("room", null).attr("roomId", r.getKey()), memberNo, r.getValue()));
                }
                result(iq, answer);
                return;
            }
            if ("create".equals(action)) {
                // The creator is the only member at first; the code then falls through to add the
                // listed members as an invite would.
                roomId = "room" + ++seq;
                rooms.put(roomId, new LinkedHashSet<>(Collections.singleton(memberNo)));
                answer.attr("roomId", roomId);
            }
            Set<String> room = rooms.get(roomId);
            // Invite and exit require membership; any action other than list, create or exit is
            // handled as an invite.
            if (room == null || !room.contains(memberNo)) {
                error(iq, q, 404);
                return;
            }
            if ("exit".equals(action)) {
                room.remove(memberNo);
                // The room is deleted once it is empty, and roomMessage then has no recipients.
                if (room.isEmpty()) rooms.remove(roomId);
                result(iq, members(answer, memberNo, room));
                roomMessage(roomId, ROOM + ".del", Collections.singleton(memberNo), room);
                return;
            }
            // Members present before the invite, who are told about the newcomers.
            Set<String> before = new LinkedHashSet<>(room);
            Set<String> added = new LinkedHashSet<>();
            for (El item : q.kids) {
                // Only members Members knows and who are not already in the room are added, so
                // duplicates are ignored.
                if (Members.get(item.get("memberNo")) != null && room.add(item.get("memberNo"))) added.add(item.get("memberNo"));
            }
            result(iq, members(answer, memberNo, room));
            // On create, every member, the creator included, gets ".create" listing the whole
            // room; on invite, only the newcomers get it.
            roomMessage(roomId, ROOM + ".create", room, "create".equals(action) ? room : added);
            // Sent even when nobody was added, in which case the existing members get an ".add"
            // with no items.
            if (!"create".equals(action)) roomMessage(roomId, ROOM + ".add", added, before);
        }
    }

    /** A parsed element; ns null means the parent's namespace. */
    static final class El {
        final String name, ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> kids = new ArrayList<>();
        String text = "";

        El(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        static El read(XmlPullParser parser) throws Exception {
            El e = new El(parser.getName(), parser.getNamespace());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                // Prefixed attributes such as xml:lang are dropped.
                if (parser.getAttributePrefix(i) == null) e.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            // Reads up to and including this element's own end tag; text from around the children
            // is joined into one string, so its order among them is lost.
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) e.kids.add(read(parser));
                else if (event == XmlPullParser.TEXT) text.append(parser.getText());
            }
            e.text = text.toString();
            return e;
        }

        El attr(String name, String value) {
            // Skipping null values lets callers chain optional attributes without checks.
            if (value != null) attrs.put(name, value);
            return this;
        }

        El add(El kid) {
            if (kid != null) kids.add(kid);
            return this;
        }

        El text(String text) {
            this.text = text == null ? "" : text;
            return this;
        }

        String get(String name) {
            return attrs.get(name);
        }

        El child(String name) {
            for (El kid : kids) {
                // Matches by name only and returns the first match; namespaces are ignored.
                if (kid.name.equals(name)) return kid;
            }
            return null;
        }

        String childText(String name) {
            El kid = child(name);
            return kid == null ? null : kid.text;
        }

        /**
         * A deep copy, so per-recipient changes leave the queued or shared element untouched.
         */
        El copy() {
            El e = new El(name, ns).text(text);
            e.attrs.putAll(attrs);
            for (El kid : kids) e.kids.add(kid.copy());
            return e;
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        String xml(String parentNs) {
            StringBuilder sb = new StringBuilder("<").append(name);
            String own = ns == null ? parentNs : ns;
            // xmlns is written only where the namespace differs from the parent: a roster query
            // under an iq gets xmlns="jabber:iq:roster", while its items, with null ns, inherit it
            // and get none.
            if (!own.equals(parentNs)) sb.append(" xmlns=\"").append(escape(own)).append('"');
            for (Map.Entry<String, String> a : attrs.entrySet()) sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            if (kids.isEmpty() && text.isEmpty()) return sb.append("/>").toString();
            // Text is written before any children.
            sb.append('>').append(escape(text));
            for (El kid : kids) sb.append(kid.xml(own));
            return sb.append("</").append(name).append('>').toString();
        }

        @Override
        public String toString() {
            // The top level is treated as jabber:client, so iq, message and presence with that
            // namespace or a null one carry no xmlns.
            return xml(CLIENT);
        }
    }
}
