package com.selsaria.viewerplus.application.viewer.tools;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the tools.json of an issue: a JSON array of tools such as
 * <pre>
 * [{"name": {"default": "Calculator", "it": "Calcolatrice"}, "type": "HTML",
 *   "path": "calculator/", "indexFile": "index.html"}]
 * </pre>
 * A name may also be a plain string, taken as the default name.
 */
public class IssueToolsParser {

    private static final Logger log = LoggerFactory.getLogger(IssueToolsParser.class);

    /**
     * The tools of the file, or null when the file is missing, unreadable or lists no tool.
     */
    public static List<Tool> parse(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(VPUtilities.inputStreamToString(new FileInputStream(file)));
            List<Tool> tools = new ArrayList<Tool>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Tool.Name name = new Tool.Name();
                Object nameValue = json.opt("name");
                if (nameValue instanceof JSONObject) {
                    JSONObject names = (JSONObject) nameValue;
                    Iterator<String> languages = names.keys();
                    while (languages.hasNext()) {
                        String language = languages.next();
                        name.put(language, names.optString(language));
                    }
                } else if (nameValue != null) {
                    name.put(Tool.Name.DEFAULT, nameValue.toString());
                }
                String toolPath = json.optString("path", "");
                if (toolPath.length() > 0 && !toolPath.endsWith("/")) {
                    toolPath = toolPath + "/";
                }
                tools.add(new Tool(name, json.optString("type", ""), toolPath, json.optString("indexFile", "index.html")));
            }
            return tools.isEmpty() ? null : tools;
        } catch (JSONException e) {
            log.warn("bad tools file " + path + ": " + e);
        } catch (IOException e) {
            log.warn("cannot read tools file " + path + ": " + e);
        }
        return null;
    }
}
