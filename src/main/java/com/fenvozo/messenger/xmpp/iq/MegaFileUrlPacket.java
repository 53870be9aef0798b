/*
 * Asks for a content key's URL: the public constructor stores contentKey as an attribute, and
 * getUrl returns the reply's url attribute, or null if it is absent.
 */
package com.fenvozo.messenger.xmpp.iq;

// get: <query xmlns="smilegate.manager.file" contentKey="K"/>
// result: <query ... contentKey="K" url="http://..."/>
public class MegaFileUrlPacket extends MegaQueryPacket {
    MegaFileUrlPacket() {
        super("smilegate.manager.file");
    }

    public MegaFileUrlPacket(String contentKey) {
        this();
        attributes.put("contentKey", contentKey);
    }

    public String getUrl() {
        return attributes.get("url");
    }
}
