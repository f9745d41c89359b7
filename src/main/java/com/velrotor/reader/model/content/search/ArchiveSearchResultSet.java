package com.velrotor.reader.model.content.search;

/**
 * A page of the online archive's hits; the total tells how many the whole search found.
 */
public class ArchiveSearchResultSet extends SearchResultSet {
    private final int totalCount;

    public ArchiveSearchResultSet(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
