// Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy): keeps the user values it is given and records
// each tracked event and purchase instead of sending them to Tapjoy's servers.
package com.tapjoy;

import java.util.ArrayList;
import java.util.List;

public class Tapjoy {
    public static String userId;
    public static int userLevel;
    public static int userFriendCount;
    /** Tracked events and purchases, one line each, fields joined by '|'. */
    public static final List<String> tracked = new ArrayList<String>();

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setUserLevel(int level) {
        userLevel = level;
    }

    public static void setUserFriendCount(int count) {
        userFriendCount = count;
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2,
                                  String valueName, long value) {
        tracked.add("event|" + category + "|" + name + "|" + parameter1 + "|" + parameter2 + "|" + valueName + "|" + value);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        tracked.add("purchase|" + productId + "|" + currencyCode + "|" + price + "|" + campaignId);
    }
}
