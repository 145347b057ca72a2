package com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo;

import android.graphics.Color;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content and style of a text-overlay note, stored as a JSON string in the note's data. Width and
 * height are fractions of the page size; fontSize is in sp.
 */
public class TextOverlayData {

    private static final Logger log = LoggerFactory.getLogger(TextOverlayData.class);

    private static final String KEY_TEXT = "text";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    private static final String KEY_FONT_COLOR = "fontColor";
    private static final String KEY_FONT_SIZE = "fontSize";

    /**
     * Defaults for data that is not JSON or lacks a key. They match the defaults of
     * TextOverlayNoteFlowActivity.
     */
    private static final float DEFAULT_SIZE = .1f;
    private static final int DEFAULT_BACKGROUND_COLOR = 0xb3ffffff;
    private static final int DEFAULT_FONT_COLOR = Color.BLACK;
    private static final float DEFAULT_FONT_SIZE = 14;

    public String text;
    public float width;
    public float height;
    public int backgroundColor;
    public int fontColor;
    public float fontSize;

    public TextOverlayData(String text, float width, float height, int backgroundColor, int fontColor, float fontSize) {
        this.text = text;
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
    }

    /**
     * Never returns null. Data that is not a JSON object (e.g. plain text of an older note) becomes
     * the text, with default size and style; missing keys take their defaults.
     */
    public static TextOverlayData parseData(String data) {
        if (data == null) {
            data = "";
        }
        try {
            JSONObject json = new JSONObject(data);
            return new TextOverlayData(json.optString(KEY_TEXT, ""),
                    (float) json.optDouble(KEY_WIDTH, DEFAULT_SIZE),
                    (float) json.optDouble(KEY_HEIGHT, DEFAULT_SIZE),
                    json.optInt(KEY_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR),
                    json.optInt(KEY_FONT_COLOR, DEFAULT_FONT_COLOR),
                    (float) json.optDouble(KEY_FONT_SIZE, DEFAULT_FONT_SIZE));
        } catch (JSONException e) {
            log.debug("not a JSON text overlay, using it as plain text");
            return new TextOverlayData(data, DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_BACKGROUND_COLOR, DEFAULT_FONT_COLOR, DEFAULT_FONT_SIZE);
        }
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TEXT, text);
            json.put(KEY_WIDTH, (double) width);
            json.put(KEY_HEIGHT, (double) height);
            json.put(KEY_BACKGROUND_COLOR, backgroundColor);
            json.put(KEY_FONT_COLOR, fontColor);
            json.put(KEY_FONT_SIZE, (double) fontSize);
        } catch (JSONException e) {
            log.error("Could not serialize text overlay: " + e);
        }
        return json.toString();
    }
}
