/*
 * Parses each person-search reply into a fresh MegaPersonSearchPacket. MegaQueryPacket.parse fills
 * its item list, which getRosterModels then returns.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaPersonSearchProvider implements IQProvider {
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        return MegaQueryPacket.parse(parser, new MegaPersonSearchPacket());
    }
}
