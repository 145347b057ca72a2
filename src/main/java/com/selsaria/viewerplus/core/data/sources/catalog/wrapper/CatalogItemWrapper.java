/*
 * Presents one issue row from CatalogDataSource.query through the ICatalogItem getters, reading
 * each column by the TableIssues constants. The row map is held by reference, not copied, and
 * string columns are cast directly. INTEGER columns arrive as Long and go through bool, number and
 * date, so that NULL gets a fixed default.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource.TableIssues;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An issue row of the catalog (see CatalogDataSource), keyed by column name.
 */
public class CatalogItemWrapper implements ICatalogItem {

    private final Map<String, Object> map;

    /**
     * One wrapper per row, in row order.
     */
    public static List<ICatalogItem> wrap(List<Map<String, Object>> rows) {
        List<ICatalogItem> items = new ArrayList<ICatalogItem>();
        for (Map<String, Object> row : rows) {
            items.add(new CatalogItemWrapper(row));
        }
        return items;
    }

    public CatalogItemWrapper(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * NULL is false and any nonzero value true, so a stored 2 counts as true. The value must be a
     * Long, as readRows gives for INTEGER cells.
     */
    static boolean bool(Object value) {
        return value != null && ((Long) value).longValue() != 0;
    }

    /**
     * NULL becomes 0, so a missing release id or rank reads as 0.
     */
    static long number(Object value) {
        return value != null ? ((Long) value).longValue() : 0;
    }

    /**
     * NULL stays null here, unlike getLatestExport, which goes through number and yields epoch 0.
     */
    static Date date(Object value) {
        return value != null ? new Date((Long) value) : null;
    }

    @Override
    public Long getId() {
        return (Long) map.get(TableIssues.CN_ID);
    }

    @Override
    public String getSku() {
        return (String) map.get(TableIssues.CN_SKU);
    }

    /**
     * Always ISSUE, whatever the row holds; no column is read.
     */
    @Override
    public PurchasableItemType getPurchasableItemType() {
        return PurchasableItemType.ISSUE;
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.ISSUE;
    }

    @Override
    public String getIssueCode() {
        return (String) map.get(TableIssues.CN_ISSUE_CODE);
    }

    @Override
    public String getMagazineId() {
        return (String) map.get(TableIssues.CN_MAGAZINE_ID);
    }

    @Override
    public String getMagazineName() {
        return (String) map.get(TableIssues.CN_MAGAZINE_NAME);
    }

    @Override
    public String getPublisherName() {
        return (String) map.get(TableIssues.CN_PUBLISHER_NAME);
    }

    @Override
    public String getLabel() {
        return (String) map.get(TableIssues.CN_LABEL);
    }

    @Override
    public String getLanguage() {
        return (String) map.get(TableIssues.CN_LANGUAGE);
    }

    @Override
    public boolean isFree() {
        return bool(map.get(TableIssues.CN_FREE));
    }

    @Override
    public long getReleaseId() {
        return number(map.get(TableIssues.CN_RELEASE_ID));
    }

    @Override
    public int getReleaseRank() {
        // The stored Long is narrowed to int.
        return (int) number(map.get(TableIssues.CN_RELEASE_RANK));
    }

    @Override
    public Date getReleaseDate() {
        return date(map.get(TableIssues.CN_RELEASE_DATE));
    }

    /**
     * Epoch 0 when the catalog gives no export date.
     */
    @Override
    public Date getLatestExport() {
        return new Date(number(map.get(TableIssues.CN_LATEST_EXPORT)));
    }

    @Override
    public String getCoverUrl() {
        return (String) map.get(TableIssues.CN_COVER_URL);
    }

    @Override
    public String getCoverSmallUrl() {
        return (String) map.get(TableIssues.CN_COVER_SMALL_URL);
    }

    @Override
    public boolean hasPreview() {
        return bool(map.get(TableIssues.CN_HAS_PREVIEW));
    }

    @Override
    public boolean hasSummary() {
        return bool(map.get(TableIssues.CN_HAS_SUMMARY));
    }

    @Override
    public String toString() {
        // Shows only id, issue code and sku; a missing value prints as null.
        return String.format("Issue(%s,%s,%s)", getId(), getIssueCode(), getSku());
    }
}
