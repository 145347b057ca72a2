package com.selsaria.viewerplus.core.data.tags.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * A user tag: a title and a color; static tags are the predefined ones.
 */
public interface ITag extends Wrapper, Synchronizable, Comparable<ITag> {

    String getId();

    void setId(String id);

    String getTitle();

    void setTitle(String title);

    String getColor();

    void setColor(String color);

    Boolean isStatic();

    void setStatic(Boolean isStatic);
}
