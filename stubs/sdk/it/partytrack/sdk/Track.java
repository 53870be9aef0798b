// Stand-in for the PartyTrack tracker (it.partytrack.sdk.Track): records each event and payment
// instead of sending it.
package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.List;

public class Track {
    /** Tracked events and payments, one line each, fields joined by '|'. */
    public static final List<String> tracked = new ArrayList<String>();

    public static void event(int eventId) {
        tracked.add("event|" + eventId);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        tracked.add("payment|" + itemName + "|" + itemPrice + "|" + itemPriceCurrency + "|" + itemNum);
    }
}
