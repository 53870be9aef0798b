// Stand-in for the platform's member and token store: the one in-memory list of members and the
// access/refresh tokens issued to them, shared by PlatformServer and ChatServer (one JVM).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Members {
    public static final long TOKEN_LIFETIME = 60 * 60 * 1000L;

    public static final class Member {
        public final String memberNo;
        public String nickname, statusMessage, profileImg, accessToken, refreshToken;
        public long accessExpiry; // epoch ms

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
