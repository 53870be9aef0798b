package com.fenvozo.messenger.xmpp.iq;

import android.content.Context;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

// Parses only; the manager that sent the request stores what it needs.
public class MegaGroupProvider implements IQProvider {
    public MegaGroupProvider(Context context) {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        return MegaQueryPacket.parse(parser, new MegaGroupPacket());
    }
}
