/*
 * Adapts two kinds of section entries to one type: an issue, whose data all comes from the wrapped
 * ICatalogItem, and an action item built from an icon, label, action name and argument arrays.
 * Which kind an instance is depends only on whether item is null. Each issue getter tests it and
 * falls back to null, false or 0, while the action getters return the constructor fields as given.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.Date;

/**
 * An entry of a catalog section. Either wraps an issue (isIssue() true; every issue getter hands
 * on to it) or is an action item configured in "catalog.sections" (icon, label, action and its
 * arguments; the issue getters then give null, false or 0).
 */
public class CatalogSectionItem implements ICatalogSectionItem {

    /**
     * Null for action items. The first constructor also leaves it null when handed null, and the
     * entry then behaves as an action item with no label or action.
     */
    private final ICatalogItem item;

    private final int icon;
    private final String label;
    private final String action;
    /**
     * Kept parallel to types, so args[i] is passed as types[i]; both arrays are stored as given,
     * not copied.
     */
    private final Object[] args;
    private final Class<?>[] types;

    public CatalogSectionItem(ICatalogItem item) {
        this.item = item;
        this.icon = 0;
        this.label = null;
        this.action = null;
        this.args = null;
        this.types = null;
    }

    public CatalogSectionItem(int icon, String label, String action, Object[] args, Class<?>[] types) {
        this.item = null;
        this.icon = icon;
        this.label = label;
        this.action = action;
        this.args = args;
        this.types = types;
    }

    @Override
    public boolean isIssue() {
        return item != null;
    }

    /**
     * Issue entries always give 0 here and null from getAction, getArgs and getTypes, since the
     * issue constructor sets no action fields.
     */
    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public String getLabel() {
        // The one getter both kinds share: an issue shows its own label, an action item the
        // configured one.
        return item != null ? item.getLabel() : label;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }

    @Override
    public Class<?>[] getTypes() {
        return types;
    }

    @Override
    public Long getId() {
        return item != null ? item.getId() : null;
    }

    @Override
    public String getSku() {
        return item != null ? item.getSku() : null;
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        return item != null ? item.getPurchasableItemType() : null;
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return item != null ? item.getReceiptType() : null;
    }

    @Override
    public String getIssueCode() {
        return item != null ? item.getIssueCode() : null;
    }

    @Override
    public String getMagazineId() {
        return item != null ? item.getMagazineId() : null;
    }

    @Override
    public String getMagazineName() {
        return item != null ? item.getMagazineName() : null;
    }

    @Override
    public String getPublisherName() {
        return item != null ? item.getPublisherName() : null;
    }

    @Override
    public String getLanguage() {
        return item != null ? item.getLanguage() : null;
    }

    @Override
    public boolean isFree() {
        // The && stops an action item at false before the null item is touched.
        return item != null && item.isFree();
    }

    @Override
    public long getReleaseId() {
        // A primitive return cannot hold null, so action items give 0 for release id and rank.
        return item != null ? item.getReleaseId() : 0;
    }

    @Override
    public int getReleaseRank() {
        return item != null ? item.getReleaseRank() : 0;
    }

    @Override
    public Date getReleaseDate() {
        return item != null ? item.getReleaseDate() : null;
    }

    @Override
    public Date getLatestExport() {
        return item != null ? item.getLatestExport() : null;
    }

    @Override
    public String getCoverUrl() {
        return item != null ? item.getCoverUrl() : null;
    }

    @Override
    public String getCoverSmallUrl() {
        return item != null ? item.getCoverSmallUrl() : null;
    }

    @Override
    public boolean hasPreview() {
        return item != null && item.hasPreview();
    }

    @Override
    public boolean hasSummary() {
        return item != null && item.hasSummary();
    }

    @Override
    public String toString() {
        // Action items have no wrapped item to print, so label "Help" and action "open" give
        // SectionItem(Help,open), and unset parts print as null.
        return item != null ? item.toString() : "SectionItem(" + label + "," + action + ")";
    }
}
