package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * What a bookmark (or a binder entry) points at. The value is the one stored in the database.
 */
public enum BookmarkType {
    PAGE(0),
    ARTICLE(1);

    private final int value;

    BookmarkType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with the given stored value, or null.
     */
    public static BookmarkType fromValue(int value) {
        for (BookmarkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
