package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * How a note is shown: floating (not placed on the page), punctual (an icon pinned at x,y of the
 * page) or as a text overlay box on the page.
 */
public enum NoteDisplayMode {
    FLOAT,
    PUNCTUAL,
    TEXTOVERLAY
}
