package com.selsaria.viewerplus.core.data.sources.applicationutils.rangy;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One highlighted range of an article page, as serialized by the page's rangy script: the
 * serialized rangy range ("start" and "end" boundaries) and the marker color. Any other property
 * the script sends is kept as is, so a range read from JSON writes back the same JSON.
 */
public class Range {

    private static final Logger log = LoggerFactory.getLogger(Range.class);

    private String start;
    private String end;
    private String color;

    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }

    /**
     * This range as JSON, or null if it cannot be written.
     */
    @JsonIgnore
    public String toJsonString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.error("cannot serialize range", e);
            return null;
        }
    }
}
