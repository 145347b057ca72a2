package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A row of a user data table, with the columns these tables share.
 */
abstract class RowWrapper {

    final Map<String, Object> map;

    /**
     * The given row is used as is.
     */
    RowWrapper(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * A new row, with a fresh synchronization id.
     */
    RowWrapper(String appId, Long issueId) {
        this(new HashMap<>());
        map.put(ApplicationUtilsDBHelper.CN_APP_ID, appId);
        map.put(ApplicationUtilsDBHelper.CN_ISSUE_ID, issueId);
        map.put(ApplicationUtilsDBHelper.CN_SYNCH_ID, UUID.randomUUID().toString());
    }

    public Map<String, Object> unwrap() {
        return map;
    }

    public Long getIssueId() {
        return getLong(ApplicationUtilsDBHelper.CN_ISSUE_ID);
    }

    public String getSynchId() {
        return (String) map.get(ApplicationUtilsDBHelper.CN_SYNCH_ID);
    }

    public void setSynchId(String synchId) {
        map.put(ApplicationUtilsDBHelper.CN_SYNCH_ID, synchId);
    }

    public String getUserId() {
        return (String) map.get(ApplicationUtilsDBHelper.CN_USER_ID);
    }

    public void setUserId(String userId) {
        map.put(ApplicationUtilsDBHelper.CN_USER_ID, userId);
    }

    public void setTimestamp(long timeInMillis) {
        map.put(ApplicationUtilsDBHelper.CN_TIMESTAMP, timeInMillis);
    }

    /**
     * The column's number as a Long; null when it is not set.
     */
    Long getLong(String column) {
        Object value = map.get(column);
        return value == null ? null : ((Number) value).longValue();
    }
}
