// Stand-in for the platform's member and token store: the one in-memory list of members and the
// access/refresh tokens issued to them, shared by PlatformServer and ChatServer (one JVM), with the
// platform account of each (sign-in id and password, account type, pictures, push flag, ban).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Members {
    public static final long TOKEN_LIFETIME = 60 * 60 * 1000L;

    public static final class Member {
        public final String memberNo;
        public String nickname, statusMessage, profileImg, accessToken, refreshToken;
        public long accessExpiry; // epoch ms
        public String memberId, password, facebookId, gameAccessToken, pushId;
        public int accountType; // 0 guest, 1 member (id and password), 2 Facebook, 9 Google
        public final String[] pictures = new String[3]; // second to fourth; profileImg is the first
        public long joinedAt = System.currentTimeMillis(), nicknameNo;
        public long bannedUntil; // epoch ms; banned for banReason until then
        public String banReason;
        public boolean pushActive = true;

        Member(String memberNo) {
            this.memberNo = memberNo;
        }
    }

    private static final Map<String, Member> members = new LinkedHashMap<>();
    private static long nextNo = 10000001L;

    public static synchronized Member create(String nickname) {
        Member m = new Member(String.valueOf(nextNo++));
        m.nickname = nickname;
        m.refreshToken = UUID.randomUUID().toString();
        issue(m);
        members.put(m.memberNo, m);
        return m;
    }

    public static synchronized Member get(String memberNo) {
        return members.get(memberNo);
    }

    public static synchronized Member find(Predicate<Member> test) {
        for (Member m : members.values()) {
            if (test.test(m)) return m;
        }
        return null;
    }

    public static synchronized void remove(String memberNo) {
        members.remove(memberNo);
    }

    /** Ends the member's session: its access token is dead and its refresh token no longer works. */
    public static synchronized void revoke(Member m) {
        m.refreshToken = UUID.randomUUID().toString();
        issue(m);
        m.accessExpiry = 0;
    }

    public static synchronized Member byAccessToken(String token) {
        for (Member m : members.values()) {
            if (m.accessToken.equals(token)) return m;
        }
        return null;
    }

    public static synchronized boolean isValid(String memberNo, String accessToken) {
        Member m = members.get(memberNo);
        return m != null && m.accessToken.equals(accessToken) && m.accessExpiry > System.currentTimeMillis();
    }

    public static synchronized Member refresh(String refreshToken) {
        for (Member m : members.values()) {
            if (m.refreshToken.equals(refreshToken)) {
                issue(m);
                return m;
            }
        }
        return null;
    }

    private static void issue(Member m) {
        m.accessToken = UUID.randomUUID().toString();
        m.accessExpiry = System.currentTimeMillis() + TOKEN_LIFETIME;
    }
}
