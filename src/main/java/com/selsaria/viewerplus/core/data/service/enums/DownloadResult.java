package com.selsaria.viewerplus.core.data.service.enums;

/**
 * Outcome of one download: SUCCESS when the whole body was stored, INTERRUPTED when fewer bytes
 * than announced arrived (also after a cancel), FAILED when nothing usable was received.
 */
public enum DownloadResult {
    SUCCESS,
    FAILED,
    INTERRUPTED
}
