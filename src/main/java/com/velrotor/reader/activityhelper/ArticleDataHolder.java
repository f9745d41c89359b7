package com.velrotor.reader.activityhelper;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps what the article screens of one issue need, loaded ahead: the catalog, its articles and
 * the template manifest of its customer and folder.
 */
public class ArticleDataHolder {

    private static final String TAG = ArticleDataHolder.class.getSimpleName();
    private static ArticleDataHolder instance;

    private TemplateManifest templateManifest;
    private Catalog catalog;
    private ArrayList<Article> articles;
    private String customer;
    private int catalogId;
    private int type;

    public static synchronized ArticleDataHolder getInstance() {
        if (instance == null) {
            instance = new ArticleDataHolder();
        }
        return instance;
    }

    /**
     * Loads an issue's data. While the same issue is held for the same type nothing is read
     * again, unless reload is set.
     *
     * @param type                 the article screen's type (its extra_type)
     * @param withCatalog          keep the catalog
     * @param withArticles         keep the articles
     * @param withTemplateManifest load the template manifest unless the held one is for this
     *                             customer and folder
     * @param articles             the articles to keep instead of the stored ones, or null
     */
    public synchronized void load(String customer, String folder, int catalogId, boolean reload, int type,
                                  boolean withCatalog, boolean withArticles, boolean withTemplateManifest,
                                  ArrayList<Article> articles) {
        if (!reload && customer.equals(this.customer) && catalogId == this.catalogId && type == this.type) {
            return;
        }
        this.customer = customer;
        this.catalogId = catalogId;
        this.type = type;
        Catalog catalog = DatabaseHelper.getInstance().getCatalog(customer, catalogId);
        this.catalog = withCatalog ? catalog : null;
        this.articles = !withArticles ? null
                : articles != null ? articles : DatabaseHelper.getInstance().getArticles(catalog, null, null);
        if (withTemplateManifest && (templateManifest == null || !customer.equals(templateManifest.getCustomer())
                || !folder.equals(templateManifest.getFolder()))) {
            try {
                templateManifest = TemplateManifest.load(customer, folder);
            } catch (IOException e) {
                L.error(TAG, e.getMessage(), e);
            }
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public TemplateManifest getTemplateManifest() {
        return templateManifest;
    }

    public void setTemplateManifest(TemplateManifest templateManifest) {
        this.templateManifest = templateManifest;
    }

    /**
     * Drops everything held.
     */
    public synchronized void clear() {
        templateManifest = null;
        catalog = null;
        articles = null;
        customer = null;
    }
}
