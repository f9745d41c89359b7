/*
 * Runs one archive-search request off the main thread. doInBackground fetches the URL given at
 * construction and parses the response stream into an ArchiveSearchResultSet, which AsyncTask then
 * passes to onPostExecute or get().
 */
package com.velrotor.reader.ui.parser;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import okhttp3.Response;

/**
 * Fetches and parses one page of the archive search in the background; the result is null when
 * the server could not be read.
 */
public class ArchiveSearchXMLParser extends AsyncTask<Void, Void, ArchiveSearchResultSet> {
    private static final String TAG = ArchiveSearchXMLParser.class.getSimpleName();
    private final String url;

    public ArchiveSearchXMLParser(String url) throws XmlPullParserException, IOException {
        this.url = url;
    }

    @Override
    protected ArchiveSearchResultSet doInBackground(Void... voids) {
        Response response = null;
        try {
            response = URLHelper.getResponse(url);
            // The parser reads the body stream while the response is still open; the finally block
            // closes the response only after parse has returned.
            return new ArchiveSearchParser(response.body().byteStream(), Application.getAppContext()).parse();
        } catch (IOException e) {
            L.warning(TAG, e.getMessage(), e);
            // An IOException from either the request or the parse is logged and becomes a null
            // result.
            return null;
        } finally {
            Utils.closeQuietly(response);
        }
    }
}
