/*
 * Provides one generic IQ body shared by many query types: a namespace fixed per subclass, an
 * attribute map kept in insertion order, a flat list of member items, and a map from rooms to
 * their item lists. Subclasses only choose the namespace, put request values into the attributes
 * and expose getters. getChildElementXML writes all three collections and the static parse fills
 * them from a reply, so every packet serializes and parses the same way. The packet extensions
 * reuse the attribute writer and skipElement.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The messenger's custom IQs: <query xmlns="NS" name="value"...> holding member <item>s and
// <room roomId="..."> elements of items. Requests put their values in attributes; results answer
// in attributes and items.
public abstract class MegaQueryPacket extends IQ {
    private final String namespace;
    /**
     * LinkedHashMap keeps the order of the puts, and that is the order in which attributes appear
     * in the output.
     */
    protected final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    protected final ArrayList<RosterModel> rosterModels = new ArrayList<RosterModel>();
    /**
     * Keyed by roomId. A roomId repeated in a reply replaces the earlier list, and a room without
     * a roomId is stored under the null key.
     */
    protected final LinkedHashMap<String, List<RosterModel>> rooms = new LinkedHashMap<String, List<RosterModel>>();

    protected MegaQueryPacket(String namespace) {
        this.namespace = namespace;
    }

    protected int getInt(String name) {
        String value = attributes.get(name);
        // An absent attribute reads as 0, so a real 0 cannot be told apart from a missing value. A
        // non-numeric value throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<query xmlns=\"").append(namespace).append('"');
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            appendAttribute(sb, entry.getKey(), entry.getValue());
        }
        // The query always gets a separate end tag, even with no children. For example, a packet
        // holding only contentKey="K" gives <query xmlns="NS" contentKey="K"></query>.
        sb.append('>');
        appendItems(sb, rosterModels);
        for (Map.Entry<String, List<RosterModel>> room : rooms.entrySet()) {
            // A room stored under the null key loses its attribute here and is written as a bare
            // room tag.
            appendAttribute(sb.append("<room"), "roomId", room.getKey()).append('>');
            appendItems(sb, room.getValue()).append("</room>");
        }
        return sb.append("</query>").toString();
    }

    // Reads the <query> the parser stands on into the packet and leaves the parser on </query>.
    static IQ parse(XmlPullParser parser, MegaQueryPacket packet) throws Exception {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // xmlns is skipped because getChildElementXML writes the namespace itself; copying it
            // would write it twice when the packet is serialized again.
            if (!"xmlns".equals(parser.getAttributeName(i))) {
                packet.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // Start tags other than item and room are not skipped, so an item nested inside an
            // unknown element is still added to the flat list.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if ("item".equals(parser.getName())) {
                packet.rosterModels.add(parseItem(parser));
            } else if ("room".equals(parser.getName())) {
                String roomId = parser.getAttributeValue(null, "roomId");
                // parseItems consumes the whole room element, so items inside a room never reach
                // the flat rosterModels list.
                packet.rooms.put(roomId, parseItems(parser));
            }
        }
        return packet;
    }

    // Reads the <item>s inside the element the parser stands on; leaves the parser on its end tag.
    public static List<RosterModel> parseItems(XmlPullParser parser) throws Exception {
        List<RosterModel> list = new ArrayList<RosterModel>();
        // The loop ends only on an end tag at this depth, which is the element's own end tag;
        // nested end tags have a greater depth.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                list.add(parseItem(parser));
            }
        }
        return list;
    }

    // <item memberNo displayName profileUrl statusMsg subscription><game gameId chrNick chrNo
    // timestamp/>...<relation memberNo resourceId timestamp/>...</item>
    private static RosterModel parseItem(XmlPullParser parser) throws Exception {
        RosterModel model = new RosterModel(parser.getAttributeValue(null, "memberNo"), parser.getAttributeValue(null, "displayName"));
        model.setProfileUrl(parser.getAttributeValue(null, "profileUrl"));
        model.setStatusMsg(parser.getAttributeValue(null, "statusMsg"));
        model.setSubscription(parser.getAttributeValue(null, "subscription"));
        List<RosterModel.GameInfo> games = new ArrayList<RosterModel.GameInfo>();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            // The timestamp is read on every child start tag, so a non-numeric timestamp throws
            // NumberFormatException even on an unrecognized child. A missing timestamp gives 0.
            String timestamp = parser.getAttributeValue(null, "timestamp");
            long time = timestamp == null ? 0 : Long.parseLong(timestamp);
            if ("game".equals(parser.getName())) {
                games.add(new RosterModel.GameInfo(parser.getAttributeValue(null, "gameId"),
                        parser.getAttributeValue(null, "chrNick"), parser.getAttributeValue(null, "chrNo"), time));
            } else if ("relation".equals(parser.getName())) {
                model.getRelationList().add(new RosterModel.Relation(parser.getAttributeValue(null, "memberNo"),
                        parser.getAttributeValue(null, "resourceId"), time));
            }
        }
        model.setGameInfoList(games);
        return model;
    }

    // Moves the parser from a start tag to its end tag.
    public static void skipElement(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
        }
    }

    /**
     * A null game list writes no game elements, and timestamps are always written, as 0 when
     * unset.
     */
    public static StringBuilder appendItems(StringBuilder sb, List<RosterModel> models) {
        for (RosterModel model : models) {
            sb.append("<item");
            appendAttribute(sb, "memberNo", model.getMemberNo());
            appendAttribute(sb, "displayName", model.getDisplayName());
            appendAttribute(sb, "profileUrl", model.getProfileUrlKey());
            appendAttribute(sb, "statusMsg", model.getStatusMsg());
            appendAttribute(sb, "subscription", model.getSubscription()).append('>');
            if (model.getGameInfoList() != null) {
                for (RosterModel.GameInfo game : model.getGameInfoList()) {
                    appendAttribute(sb.append("<game"), "gameId", game.getGameId());
                    appendAttribute(sb, "chrNick", game.getChrNick());
                    appendAttribute(sb, "chrNo", game.getChrNo());
                    appendAttribute(sb, "timestamp", String.valueOf(game.getTimestamp())).append("/>");
                }
            }
            for (RosterModel.Relation relation : model.getRelationList()) {
                appendAttribute(sb.append("<relation"), "memberNo", relation.getMemberNo());
                appendAttribute(sb, "resourceId", relation.getResourceId());
                appendAttribute(sb, "timestamp", String.valueOf(relation.getTimestamp())).append("/>");
            }
            sb.append("</item>");
        }
        return sb;
    }

    public static StringBuilder appendAttribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            // A null value drops the whole attribute instead of writing an empty string. The value
            // is XML-escaped, but the name is written as given.
            sb.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
        return sb;
    }
}
