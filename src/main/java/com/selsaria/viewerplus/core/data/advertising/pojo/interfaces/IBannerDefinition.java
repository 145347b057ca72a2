package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

/**
 * Remote details of a banner's image.
 */
public interface IBannerDefinition {

    /**
     * @return the remote file name of the image, or null for the position name
     */
    String getFileName();
}
