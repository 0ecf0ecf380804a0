// Stand-in for the network configuration manager's (NCM, a sibling product) single sign-on ticket service: one
// ticket per web session, kept while the server runs, that the NCM plugin accepts for that session.
package com.adventnet.ncm;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

public class NCMAuthUtil {
    private static final NCMAuthUtil INSTANCE = new NCMAuthUtil();
    private final ConcurrentHashMap<String, String> tickets = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public static NCMAuthUtil getInstance() {
        return INSTANCE;
    }

    public String getTicket(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return tickets.computeIfAbsent(sessionId, s -> {
            byte[] b = new byte[24];
            random.nextBytes(b);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        });
    }
}
