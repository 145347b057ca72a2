package com.selsaria.viewerplus.application.viewer.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * A tool shipped with an issue, as listed in its tools.json: a name in several languages, a type
 * ("HTML" tools are web pages), the folder of the tool inside the issue tools and its start file.
 */
public class Tool {

    private Name name;
    private String type;
    private String path;
    private String indexFile;

    public Tool(Name name, String type, String path, String indexFile) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.indexFile = indexFile;
    }

    public Name getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Folder of the tool, relative to the issue tools, ending with a separator.
     */
    public String getPath() {
        return path;
    }

    public String getIndexFile() {
        return indexFile;
    }

    /**
     * The label of a tool by language; the "default" entry is used when no language matches.
     */
    public static class Name {

        public static final String DEFAULT = "default";

        private final Map<String, String> labels = new HashMap<String, String>();

        public void put(String language, String label) {
            labels.put(language, label);
        }

        public String getDefaultName() {
            return labels.get(DEFAULT);
        }
    }
}
