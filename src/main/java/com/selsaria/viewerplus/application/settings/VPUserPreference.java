package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Choices the user makes in the settings, kept in the preferences. For now the language of the
 * contents that the catalog shows.
 */
public class VPUserPreference {

    private static final String PREFERENCES_NAME = "user_preferences";
    private static final String KEY_CONTENTS_LANGUAGE = "contents_language";

    /**
     * Languages the contents can be filtered by. DEFAULT has no code: the catalog then follows the
     * device language, then the configured default.
     */
    public enum VPLanguage {
        DEFAULT(null),
        IT("it"),
        EN("en"),
        DE("de"),
        FR("fr"),
        ES("es"),
        PT("pt"),
        NL("nl");

        private final String mCode;

        VPLanguage(String code) {
            this.mCode = code;
        }

        /**
         * @return the ISO 639-1 code, or null for DEFAULT
         */
        public String getCode() {
            return mCode;
        }

        /**
         * @return the name of the language in the current locale, or null for DEFAULT
         */
        public String getDisplayName() {
            if (mCode == null) return null;
            String name = new Locale(mCode).getDisplayLanguage();
            return name.length() > 0 ? name.substring(0, 1).toUpperCase() + name.substring(1) : name;
        }

        /**
         * @return the language with this code (case ignored), or DEFAULT for any other value
         * (e.g. "default" or null)
         */
        public static VPLanguage valueFromCode(String code) {
            if (code != null) {
                for (VPLanguage language : values()) {
                    if (code.equalsIgnoreCase(language.mCode)) {
                        return language;
                    }
                }
            }
            return DEFAULT;
        }
    }

    private VPUserPreference() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the chosen contents language, DEFAULT when none was chosen
     */
    public static VPLanguage getContentsLanguage(Context context) {
        String value = getPreferences(context).getString(KEY_CONTENTS_LANGUAGE, null);
        if (value != null) {
            try {
                return VPLanguage.valueOf(value);
            } catch (IllegalArgumentException e) {
                // a language no longer offered
            }
        }
        return VPLanguage.DEFAULT;
    }

    public static void setContentsLanguage(Context context, VPLanguage language) {
        getPreferences(context).edit().putString(KEY_CONTENTS_LANGUAGE, language.name()).commit();
    }
}
