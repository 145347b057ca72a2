package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * What a note holds: text, a recorded audio file (vocal note), a link, the JSON of a text
 * overlay, or something unrecognized.
 */
public enum NoteContentType {
    TEXT,
    AUDIO,
    HYPERLINK,
    TEXTOVERLAY,
    UNKNOWN
}
