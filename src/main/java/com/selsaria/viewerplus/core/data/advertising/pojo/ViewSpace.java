/*
 * Jackson binding of a view space: places where banners may appear ("on") and where they may not
 * ("off"). Neither list is ever null, so merge and callers can add to them or iterate them without
 * checks.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor form: {"on": [element...], "off": [element...]}. A missing list is empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewSpace implements IViewSpace {

    /**
     * contentAs makes Jackson build a ViewSpaceElement for each interface-typed element.
     */
    @JsonDeserialize(contentAs = ViewSpaceElement.class)
    private List<IViewSpaceElement> on = new ArrayList<IViewSpaceElement>();

    @JsonDeserialize(contentAs = ViewSpaceElement.class)
    private List<IViewSpaceElement> off = new ArrayList<IViewSpaceElement>();

    @Override
    public List<IViewSpaceElement> getOn() {
        return on;
    }

    public void setOn(List<IViewSpaceElement> on) {
        this.on = on != null ? on : new ArrayList<IViewSpaceElement>();
    }

    @Override
    public List<IViewSpaceElement> getOff() {
        return off;
    }

    public void setOff(List<IViewSpaceElement> off) {
        this.off = off != null ? off : new ArrayList<IViewSpaceElement>();
    }

    @Override
    public IViewSpace merge(IViewSpace other) {
        // Builds a new ViewSpace and alters neither input: its lists hold this one's elements
        // followed by the other's, e.g. on [A] merged with on [B] gives on [A, B]. A null other
        // gives a copy of this one.
        ViewSpace merged = new ViewSpace();
        merged.on.addAll(on);
        merged.off.addAll(off);
        if (other != null) {
            merged.on.addAll(other.getOn());
            merged.off.addAll(other.getOff());
        }
        return merged;
    }
}
