package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

/**
 * User data that can be kept in step with a remote copy: it carries a synchronization id, the
 * owning user and the time of its last change.
 */
public interface Synchronizable {

    String getSynchId();

    void setSynchId(String synchId);

    String getUserId();

    void setUserId(String userId);

    void setTimestamp(long timeInMillis);
}
