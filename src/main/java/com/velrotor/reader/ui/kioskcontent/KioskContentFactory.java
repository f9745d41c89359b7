/*
 * Groups the card helpers for one issue. The constructor builds front page, sections, article
 * teaser and cover image helpers, all given the same provisional, and the adapter calls the bind
 * methods here to fill holders. Teaser binds look up the teaser by list position and pass null for
 * a position past the end.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;
import com.velrotor.reader.ui.CoverImageCardHelper;

import java.util.List;

public class KioskContentFactory {

    private final ArticleTeaserCardHelper articleTeaserHelper;

    private final CoverImageCardHelper coverImageHelper;

    private final List<Teaser> teasers;
    private FrontPageCardHelper frontPageHelper;
    private SectionsCardHelper sectionsHelper;
    private Provisional provisional;

    public KioskContentFactory(BaseActivity activity, Provisional provisional, List<Teaser> teasers) {
        this.provisional = provisional;
        this.teasers = teasers;
        frontPageHelper = new FrontPageCardHelper(activity, this.provisional);
        sectionsHelper = new SectionsCardHelper(activity, this.provisional);
        articleTeaserHelper = new ArticleTeaserCardHelper(activity, this.provisional);
        coverImageHelper = new CoverImageCardHelper(activity, this.provisional);

    }

    /**
     * Only reapplies read state and is used for payload rebinds; bindTeaserCardWithImage does the
     * full bind.
     */
    public void bindTeaserCard(final int positionInList, final TeaserCardViewHolder holder) {
        Teaser teaser = positionInList < teasers.size() ? teasers.get(positionInList) : null;
        articleTeaserHelper.applyReadState(teaser, holder);
    }

    public void bindCoverImage(Teaser teaser, CoverImageCardViewHolder holder) {
        coverImageHelper.bind(teaser, holder);
    }

    /**
     * The front page helper is told whether any teasers exist; a null or empty list counts as
     * none.
     */
    public void bindFrontPage(FrontPageCardViewHolder holder) {
        frontPageHelper.bind(holder, hasTeasers());
    }

    protected boolean hasTeasers() {
        return teasers != null && teasers.size() > 0;
    }

    public void bindTeaserCardWithImage(final int positionInList, final TeaserCardViewHolder holder) {
        Teaser teaser = positionInList < teasers.size() ? teasers.get(positionInList) : null;
        articleTeaserHelper.bind(teaser, holder);
    }

    /**
     * Used for type 10 cards, called after bindFrontPage on the same holder.
     */
    public void bindSections(FrontPageCardViewHolder holder) {
        sectionsHelper.setUpFrontPage(holder);
    }
}
