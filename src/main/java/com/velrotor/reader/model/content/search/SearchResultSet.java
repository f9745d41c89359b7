package com.velrotor.reader.model.content.search;

import com.velrotor.reader.model.content.Provisional;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of search hits and the query that found them. It is serializable, so it travels in saved
 * state and in the intents that open a hit.
 */
public class SearchResultSet implements Serializable {
    private final ArrayList<Hit> hits = new ArrayList<>();
    private String searchQuery = "";

    /**
     * One article that matched: its issue, reference, page and the text around the match.
     */
    public static class Hit implements Serializable {
        private final Provisional provisional;
        private final String articleRef;
        private final int page;
        private final String section;
        private final String headline;
        private final String snippet;
        private final String date;

        public Hit(Provisional provisional, String articleRef, int page, String section, String headline, String snippet, String date) {
            this.provisional = provisional;
            this.articleRef = articleRef;
            this.page = page;
            this.section = section;
            this.headline = headline;
            this.snippet = snippet;
            this.date = date;
        }

        public Provisional getProvisional() {
            return provisional;
        }

        public String getArticleRef() {
            return articleRef;
        }

        public int getPage() {
            return page;
        }

        public String getSection() {
            return section;
        }

        public String getHeadline() {
            return headline;
        }

        public String getSnippet() {
            return snippet;
        }

        /** The date in the display pattern. */
        public String getDate() {
            return date;
        }
    }

    public ArrayList<Hit> getHits() {
        return hits;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }
}
