package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.List;

/**
 * Where banners may appear: a place must match an "on" element and no "off" element.
 */
public interface IViewSpace {

    List<IViewSpaceElement> getOn();

    List<IViewSpaceElement> getOff();

    /**
     * @param other another view space, or null
     * @return a new view space with the elements of both
     */
    IViewSpace merge(IViewSpace other);
}
