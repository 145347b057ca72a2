package com.selsaria.viewerplus.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Untyped JSON reading. Objects become HashMaps (LinkedHashMap, in document order), arrays
 * ArrayLists, numbers Integer/Long/Double, so callers may cast any object node to HashMap.
 */
public class VPJsonParser {

    private static final Logger log = LoggerFactory.getLogger(VPJsonParser.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns null when the text is not a JSON object.
     */
    public static Map<String, Object> jsonToMap(String json) {
        try {
            return mapper.readValue(json, HashMap.class);
        } catch (IOException e) {
            log.error("jsonToMap: cannot parse " + json, e);
            return null;
        }
    }

    /**
     * Reads a JSON array from the stream and closes it. Returns null for a null stream or when the
     * content is not a JSON array.
     */
    public static ArrayList<Object> jsonToArray(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            return mapper.readValue(is, ArrayList.class);
        } catch (IOException e) {
            log.error("jsonToArray: cannot parse stream", e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
