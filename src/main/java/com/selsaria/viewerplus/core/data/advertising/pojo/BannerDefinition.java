/*
 * Jackson binding of a banner's definition object, which names the remote image file; unknown keys
 * are skipped, and the name stays null when the descriptor omits it.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerDefinition;

/**
 * Descriptor form: {"fileName": "..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerDefinition implements IBannerDefinition {

    private String fileName;

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
