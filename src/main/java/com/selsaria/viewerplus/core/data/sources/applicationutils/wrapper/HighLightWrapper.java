package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableHighlights;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A highlight row. The type is kept by name, as stored.
 */
public class HighLightWrapper implements IHighlight {

    private Map<String, Object> map;

    /**
     * One wrapper per row, in row order.
     */
    public static List<IHighlight> wrap(List<Map<String, Object>> rows) {
        List<IHighlight> items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            items.add(new HighLightWrapper(row));
        }
        return items;
    }

    /**
     * A new highlight, with a fresh synchronization id.
     *
     * @param referenceId the article id or page id, by type
     * @param data the range JSON (articles) or the drawing (pages)
     */
    public HighLightWrapper(HighlightType type, Long referenceId, Long issueId, String appId, String data) {
        map = new HashMap<>();
        map.put(ApplicationUtilsDBHelper.CN_APP_ID, appId);
        map.put(ApplicationUtilsDBHelper.CN_ISSUE_ID, issueId);
        map.put(TableHighlights.CN_REFERENCE_ID, referenceId);
        map.put(TableHighlights.CN_TYPE, type.name());
        map.put(TableHighlights.CN_DATA, data);
        map.put(ApplicationUtilsDBHelper.CN_SYNCH_ID, UUID.randomUUID().toString());
    }

    /**
     * The given row is used as is.
     */
    public HighLightWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public HighlightType getType() {
        return HighlightType.valueOf((String) map.get(TableHighlights.CN_TYPE));
    }

    @Override
    public Long getIssueId() {
        return BookmarkWrapper.toLong(map.get(ApplicationUtilsDBHelper.CN_ISSUE_ID));
    }

    @Override
    public Long getReferenceId() {
        return BookmarkWrapper.toLong(map.get(TableHighlights.CN_REFERENCE_ID));
    }

    @Override
    public String getData() {
        return (String) map.get(TableHighlights.CN_DATA);
    }

    @Override
    public String getSynchId() {
        return (String) map.get(ApplicationUtilsDBHelper.CN_SYNCH_ID);
    }

    @Override
    public void setSynchId(String synchId) {
        map.put(ApplicationUtilsDBHelper.CN_SYNCH_ID, synchId);
    }

    @Override
    public String getUserId() {
        return (String) map.get(ApplicationUtilsDBHelper.CN_USER_ID);
    }

    @Override
    public void setUserId(String userId) {
        map.put(ApplicationUtilsDBHelper.CN_USER_ID, userId);
    }

    @Override
    public void setTimestamp(long timeInMillis) {
        map.put(ApplicationUtilsDBHelper.CN_TIMESTAMP, timeInMillis);
    }

    @Override
    public String toString() {
        return String.format("Highlight(%s,%s,%s)", getIssueId(), getReferenceId(), map.get(TableHighlights.CN_TYPE));
    }
}
