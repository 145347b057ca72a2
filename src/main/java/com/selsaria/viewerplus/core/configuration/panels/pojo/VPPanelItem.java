package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * One item of an "APP" panel:
 * <pre>
 * { "imageName": "app_icon_news", "label": {"default": "News"},
 *   "actionParameters": {"androidPackageName": "com.example.news"} }
 * </pre>
 * imageName names a PNG (without extension) in the configuration resources directory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanelItem {

    private String imageName;
    private Map<String, String> label;
    private Map<String, Object> actionParameters;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Map<String, String> getLabel() {
        return label;
    }

    public void setLabel(Map<String, String> label) {
        this.label = label;
    }

    public Map<String, Object> getActionParameters() {
        return actionParameters;
    }

    public void setActionParameters(Map<String, Object> actionParameters) {
        this.actionParameters = actionParameters;
    }

    /**
     * The label in the device language, else the "default" one.
     */
    public String getLocalizedLabel() {
        return VPPanel.localize(label);
    }

    @Override
    public String toString() {
        return getLocalizedLabel();
    }
}
