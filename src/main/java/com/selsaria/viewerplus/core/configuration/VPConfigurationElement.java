package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.util.Pair;

import java.util.regex.Pattern;

/**
 * A configuration leaf. Configuration files hold every value as a JSON string; the string is typed
 * in one of two ways:
 * <ul>
 * <li>with an explicit prefix: "bool:true", "int:5", "float:1.5", "string:5", "class:com.x.MyView";
 * a value that does not parse as its declared type makes the constructor throw;</li>
 * <li>without a prefix, by its form: "true"/"false" is a boolean, "5" an int (and a float), "1.5" a
 * float, a fully qualified name of a class that exists (e.g. "com.x.MyView") a class.</li>
 * </ul>
 * Every element is also a string (isString), giving the text after any prefix. A drawable is named
 * by its resource name ("ic_tray_home") and looked up by drawableValue.
 */
public class VPConfigurationElement {

    private static final String PREFIX_BOOL = "bool:";
    private static final String PREFIX_INT = "int:";
    private static final String PREFIX_FLOAT = "float:";
    private static final String PREFIX_STRING = "string:";
    private static final String PREFIX_CLASS = "class:";

    private static final Pattern INT_PATTERN = Pattern.compile("[-+]?\\d+");
    private static final Pattern FLOAT_PATTERN = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern CLASS_PATTERN = Pattern.compile("([a-zA-Z_$][\\w$]*\\.)+[A-Z$][\\w$]*");

    public boolean isBool;
    public boolean isInt;
    public boolean isString = true;
    public boolean isFloat;
    public boolean isClass;

    private final String mValue;
    private boolean mExplicitString;
    private boolean mBool;
    private int mInt;
    private float mFloat;
    private Class<?> mClass;

    /**
     * @throws IllegalArgumentException when a prefixed value does not parse as its type (a
     *                                  NumberFormatException for numbers)
     */
    public VPConfigurationElement(String value) {
        if (value.startsWith(PREFIX_BOOL)) {
            mValue = value.substring(PREFIX_BOOL.length());
            if (!parseBool(mValue)) {
                throw new IllegalArgumentException("not a boolean: " + value);
            }
        } else if (value.startsWith(PREFIX_INT)) {
            mValue = value.substring(PREFIX_INT.length());
            mInt = Integer.parseInt(mValue.trim());
            mFloat = mInt;
            isInt = true;
            isFloat = true;
        } else if (value.startsWith(PREFIX_FLOAT)) {
            mValue = value.substring(PREFIX_FLOAT.length());
            mFloat = Float.parseFloat(mValue.trim());
            isFloat = true;
        } else if (value.startsWith(PREFIX_STRING)) {
            mValue = value.substring(PREFIX_STRING.length());
            mExplicitString = true;
        } else if (value.startsWith(PREFIX_CLASS)) {
            mValue = value.substring(PREFIX_CLASS.length());
            if (!parseClass(mValue.trim())) {
                throw new IllegalArgumentException("class not found: " + value);
            }
        } else {
            mValue = value;
            String trimmed = value.trim();
            if (!parseBool(trimmed)) {
                if (INT_PATTERN.matcher(trimmed).matches()) {
                    try {
                        mInt = Integer.parseInt(trimmed);
                        mFloat = mInt;
                        isInt = true;
                        isFloat = true;
                    } catch (NumberFormatException e) {
                        // out of int range: only a float
                        mFloat = Float.parseFloat(trimmed);
                        isFloat = true;
                    }
                } else if (FLOAT_PATTERN.matcher(trimmed).matches()) {
                    mFloat = Float.parseFloat(trimmed);
                    isFloat = true;
                } else if (CLASS_PATTERN.matcher(trimmed).matches()) {
                    parseClass(trimmed);
                }
            }
        }
    }

    private boolean parseBool(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            mBool = Boolean.parseBoolean(text);
            isBool = true;
        }
        return isBool;
    }

    private boolean parseClass(String name) {
        try {
            mClass = Class.forName(name);
            isClass = true;
        } catch (ClassNotFoundException e) {
            isClass = false;
        }
        return isClass;
    }

    /**
     * False for anything that is not a boolean.
     */
    public boolean boolValue() {
        return mBool;
    }

    /**
     * 0 for anything that is not an int.
     */
    public int intValue() {
        return mInt;
    }

    public String stringValue() {
        return mValue;
    }

    /**
     * 0 for anything that is not a number.
     */
    public float floatValue() {
        return mFloat;
    }

    /**
     * Null for anything that is not an existing class.
     */
    public Class<?> classValue() {
        return mClass;
    }

    /**
     * Id of the drawable resource named by the value, or 0 when the app has none of that name.
     */
    public int drawableValue(Context context) {
        return context.getResources().getIdentifier(mValue.trim(), "drawable", context.getPackageName());
    }

    /**
     * The value with its type, for reflective calls: (boolean.class, Boolean), (int.class,
     * Integer), (float.class, Float), (Class.class, Class) or (String.class, String), in this order
     * of preference unless the value has an explicit prefix.
     */
    public Pair<Class<?>, Object> getTypeValuePair() {
        if (mExplicitString) {
            return new Pair<Class<?>, Object>(String.class, mValue);
        } else if (isBool) {
            return new Pair<Class<?>, Object>(boolean.class, mBool);
        } else if (isInt) {
            return new Pair<Class<?>, Object>(int.class, mInt);
        } else if (isFloat) {
            return new Pair<Class<?>, Object>(float.class, mFloat);
        } else if (isClass) {
            return new Pair<Class<?>, Object>(Class.class, mClass);
        }
        return new Pair<Class<?>, Object>(String.class, mValue);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
