package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * What an issue is, both as listed by the server (Provisional) and as kept on the device
 * (Catalog). Subclasses fill the fields.
 */
public abstract class AbstractCatalogData implements Serializable {

    /**
     * How much of an issue is kept. Stored by name in the catalogs' partialcontent column; the
     * library lists only Full issues.
     */
    public enum PartialContent {
        Full,
        Partial
    }

    protected String customer;
    protected int catalogId;
    protected int version;
    protected String title;
    /**
     * Publication date as the server writes it; stored in the published column.
     */
    protected String date;
    protected PartialContent partialContent = PartialContent.Full;

    public String getCustomer() {
        return customer;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public PartialContent getPartialContent() {
        return partialContent;
    }
}
