/*
 * Turns one page of archive search XML into an ArchiveSearchResultSet whose hits carry the issue's
 * provisional data and a display date. The constructor keeps the stream and reads the display date
 * pattern from resources. parse then walks the document once with a pull parser: the root's total,
 * then each hit's attributes and children. XML and JSON failures come back as IOException.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Xml;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a page of the archive search's XML:
 * {@code <search total><hit article_ref page section headline><snippet/><provisional>JSON</provisional></hit></search>}.
 */
public class ArchiveSearchParser {
    private final InputStream stream;
    private final String datePattern;

    public ArchiveSearchParser(InputStream stream, Context context) {
        this.stream = stream;
        datePattern = context.getString(R.string.archive_datepicker_date_format);
    }

    public ArchiveSearchResultSet parse() throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(stream, null);
            parser.nextTag();
            ArchiveSearchResultSet resultSet = new ArchiveSearchResultSet(Integer.parseInt(parser.getAttributeValue(null, "total")));
            // At the root's closing tag nextTag returns END_TAG, which ends the hit loop; each
            // pass leaves the parser on its hit's own END_TAG.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String articleRef = parser.getAttributeValue(null, "article_ref");
                int page = Integer.parseInt(parser.getAttributeValue(null, "page"));
                String section = parser.getAttributeValue(null, "section");
                String headline = parser.getAttributeValue(null, "headline");
                String snippet = "";
                Provisional provisional = null;
                // Any child other than snippet is read as the provisional JSON; nextText leaves
                // the parser on that child's END_TAG, so the next nextTag moves on.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("snippet")) {
                        snippet = parser.nextText();
                    } else {
                        provisional = new Provisional(new JSONObject(parser.nextText()));
                    }
                }
                // The provisional's yyyy-MM-dd date is rewritten in the pattern read in the
                // constructor.
                resultSet.getHits().add(new SearchResultSet.Hit(provisional, articleRef, page, section, headline, snippet,
                        DateHelper.reformat(provisional.getDate(), "yyyy-MM-dd", datePattern)));
            }
            return resultSet;
        } catch (XmlPullParserException | JSONException e) {
            throw new IOException(e);
        }
    }
}
