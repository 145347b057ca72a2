/*
 * Holds a banner's tap action as Jackson reads it from the advertising descriptor: a type string
 * and a definition map of its parameters. Unknown JSON keys are skipped, and the definition is
 * never null, because it starts as an empty map and the setter keeps it that way.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Descriptor form: {"type": "WEBPAGE", "definition": {"URL": "..."}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action implements IAction {

    private String type;
    private Map<String, String> definition = new HashMap<String, String>();

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Map<String, String> getDefinition() {
        return definition;
    }

    public void setDefinition(Map<String, String> definition) {
        // A null or missing definition becomes an empty map, so callers can look up keys such as
        // "URL" without a null check.
        this.definition = definition != null ? definition : new HashMap<String, String>();
    }

    @Override
    public String toString() {
        // Prints the type followed by the map's own string form, e.g. WEBPAGE{URL=...}.
        return type + definition;
    }
}
