/*
 * Parses an RSS feed string once, during construction, into FullRSS items in document order, each
 * built from a map of names to texts. getItems returns that list and getXml the input as given.
 */
package com.velrotor.reader.model.content.parsers;

import android.util.Xml;

import com.velrotor.reader.model.content.FullRSS;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an RSS 2.0 feed into FullRSS items, in the feed's order. Each item gets its child element
 * texts by name and the attributes of its media:content.
 */
public class FullRSSParser {
    private final String xml;
    private final List<FullRSS> items = new ArrayList<>();

    public FullRSSParser(String xml) throws IOException {
        this.xml = xml;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Without namespace processing the name keeps its prefix, so the literal
            // "media:content" matches.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // Null outside an item, so channel-level elements such as the feed's own title are
            // skipped.
            Map<String, String> values = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    values = new HashMap<>();
                } else if (event == XmlPullParser.START_TAG && values != null && "media:content".equals(name)) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // The media element's attributes go into the same map, so one that shares
                        // a name with a child element replaces it or is replaced by it, whichever
                        // comes later.
                        values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (event == XmlPullParser.START_TAG && values != null) {
                    // nextText leaves the parser on the child's END_TAG for next() to pass. A
                    // child with nested elements makes it throw, which reaches the caller as
                    // IOException.
                    values.put(name, parser.nextText());
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    items.add(new FullRSS(values));
                    values = null;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * The feed as it was read.
     */
    public String getXml() {
        return xml;
    }

    public List<FullRSS> getItems() {
        return items;
    }
}
