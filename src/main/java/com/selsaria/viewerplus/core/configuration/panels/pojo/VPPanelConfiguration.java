package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of descriptors/catalogPanels.json:
 * <pre>
 * { "version": 3, "startIndex": 0, "panels": [ ... ] }
 * </pre>
 * version is stored after an install and sent back when checking for a newer bundle; startIndex
 * is the panel selected when the newsstand first opens. A new instance has no panels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanelConfiguration {

    private int version;
    private int startIndex;
    private List<VPPanel> panels = new ArrayList<VPPanel>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public List<VPPanel> getPanels() {
        return panels;
    }

    public void setPanels(List<VPPanel> panels) {
        this.panels = panels;
    }

    @Override
    public String toString() {
        return "VPPanelConfiguration{version=" + version + ", startIndex=" + startIndex + ", panels=" + panels + "}";
    }
}
