/*
 * Jackson binding of one banner of a banner set in the advertising descriptor; unknown keys are
 * skipped. A key the descriptor leaves out keeps its field's default: null for the objects, 0 for
 * the version and -1 for the duration. The banner's view space, action and definition are each
 * bound to their concrete class below.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerDefinition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;

/**
 * Descriptor form: {"position": "promobox", "fileName", "version", "duration", "viewSpace",
 * "action", "definition"}; only the position is required. Duration defaults to -1 (no limit).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner implements IBanner {

    /**
     * Read through BannerPosition.fromName, the enum's JSON creator, so either the position name
     * or the constant name matches, case ignored; an unknown name leaves null here.
     */
    private BannerPosition position;
    private String fileName;
    private int version;
    /**
     * -1 means no time limit; it stays unless the descriptor gives a duration.
     */
    private int duration = -1;

    /**
     * Jackson cannot build an interface type, so each interface-typed field names the class to
     * create; without it, reading any banner with that key would fail.
     */
    @JsonDeserialize(as = ViewSpace.class)
    private IViewSpace viewSpace;

    @JsonDeserialize(as = Action.class)
    private IAction action;

    @JsonDeserialize(as = BannerDefinition.class)
    private IBannerDefinition definition;

    @Override
    public BannerPosition getPosition() {
        return position;
    }

    public void setPosition(BannerPosition position) {
        this.position = position;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public IViewSpace getViewSpace() {
        return viewSpace;
    }

    public void setViewSpace(IViewSpace viewSpace) {
        this.viewSpace = viewSpace;
    }

    @Override
    public IAction getAction() {
        return action;
    }

    public void setAction(IAction action) {
        this.action = action;
    }

    @Override
    public IBannerDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(IBannerDefinition definition) {
        this.definition = definition;
    }

    @Override
    public String toString() {
        // Shows only position, file name and version, with the position as its constant name, e.g.
        // Banner[PROMOBOX, null, v2] when no file name was given.
        return "Banner[" + position + ", " + fileName + ", v" + version + "]";
    }
}
