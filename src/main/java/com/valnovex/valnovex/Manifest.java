package com.valnovex.valnovex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * The name is the application id plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.valnovex.valnovex.permission.C2D_MESSAGE";
    }
}
