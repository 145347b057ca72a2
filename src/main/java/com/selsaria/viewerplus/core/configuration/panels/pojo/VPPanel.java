package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.commons.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One newsstand panel:
 * <pre>
 * { "id": "news", "itemType": "VP_ISSUE", "label": {"default": "News", "it": "Notizie"},
 *   "magazineIds": ["12", "15"], "items": [] }
 * </pre>
 * itemType is "VP_ISSUE" (issues of magazineIds; an empty list means every issue of the app),
 * "APP" (the app items) or "WEBSITE".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanel {

    private String id;
    private String itemType;
    private Map<String, String> label;
    private List<String> magazineIds = new ArrayList<String>();
    private List<VPPanelItem> items = new ArrayList<VPPanelItem>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Map<String, String> getLabel() {
        return label;
    }

    public void setLabel(Map<String, String> label) {
        this.label = label;
    }

    public List<String> getMagazineIds() {
        return magazineIds;
    }

    public void setMagazineIds(List<String> magazineIds) {
        this.magazineIds = magazineIds;
    }

    public List<VPPanelItem> getItems() {
        return items;
    }

    public void setItems(List<VPPanelItem> items) {
        this.items = items;
    }

    /**
     * The label in the device language, else the "default" one.
     */
    public String getLocalizedLabel() {
        return localize(label);
    }

    static String localize(Map<String, String> labels) {
        if (labels == null) {
            return null;
        }
        String localized = labels.get(DeviceUtils.getDeviceLanguage());
        return localized != null ? localized : labels.get("default");
    }

    /**
     * The localized label, so adapters can show panels directly.
     */
    @Override
    public String toString() {
        return getLocalizedLabel();
    }
}
