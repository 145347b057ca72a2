/*
 * Jackson binding of one banner set, one element of the advertising descriptor array; unknown keys
 * are skipped. Its banners, action and view space are declared as interfaces and bound to Banner,
 * Action and ViewSpace through @JsonDeserialize. The banner list is never null: it starts empty
 * and the setter replaces null with a new empty list, so callers can iterate it directly.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One element of the advertising descriptor (a JSON array of these): {"setName", "version",
 * "weight", "startTime", "endTime" (epoch milliseconds or ISO-8601), "banners", "action",
 * "viewSpace"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerSet implements IBannerSet {

    private String setName;
    private int version;
    /**
     * Relative share of display time among the sets; 0 when the descriptor omits it.
     */
    private int weight;
    /**
     * Null when the key is missing, read as no limit; Jackson's Date handling accepts either a
     * number of epoch milliseconds or an ISO-8601 string.
     */
    private Date startTime;
    private Date endTime;

    /**
     * contentAs makes Jackson build a Banner for each element, since the list's element type is an
     * interface.
     */
    @JsonDeserialize(contentAs = Banner.class)
    private List<IBanner> banners = new ArrayList<IBanner>();

    /**
     * Applies to the set's banners that have no action of their own.
     */
    @JsonDeserialize(as = Action.class)
    private IAction action;

    @JsonDeserialize(as = ViewSpace.class)
    private IViewSpace viewSpace;

    @Override
    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public List<IBanner> getBanners() {
        return banners;
    }

    public void setBanners(List<IBanner> banners) {
        // Null becomes an empty list, e.g. when the descriptor sends "banners": null.
        this.banners = banners != null ? banners : new ArrayList<IBanner>();
    }

    @Override
    public IAction getAction() {
        return action;
    }

    public void setAction(IAction action) {
        this.action = action;
    }

    @Override
    public IViewSpace getViewSpace() {
        return viewSpace;
    }

    public void setViewSpace(IViewSpace viewSpace) {
        this.viewSpace = viewSpace;
    }

    @Override
    public String toString() {
        // Includes each banner's short form, e.g. BannerSet[summer, v3, weight 2,
        // [Banner[PROMOBOX, promo, v1]]].
        return "BannerSet[" + setName + ", v" + version + ", weight " + weight + ", " + banners + "]";
    }
}
