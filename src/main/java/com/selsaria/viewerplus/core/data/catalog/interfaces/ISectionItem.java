package com.selsaria.viewerplus.core.data.catalog.interfaces;

/**
 * An item configured in a section (catalog section or tray): an icon and a label that run the
 * named action with the given arguments, args[i] being of type types[i].
 */
public interface ISectionItem {

    int getIcon();

    String getLabel();

    String getAction();

    Object[] getArgs();

    Class<?>[] getTypes();
}
