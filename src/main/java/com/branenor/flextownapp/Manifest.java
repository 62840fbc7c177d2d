package com.branenor.flextownapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Name of the app-specific C2D_MESSAGE permission string.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.branenor.flextownapp.permission.C2D_MESSAGE";
    }
}
