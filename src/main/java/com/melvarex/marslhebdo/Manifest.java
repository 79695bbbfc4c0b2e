/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package com.melvarex.marslhebdo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvarex.marslhebdo.permission.C2D_MESSAGE";
    }
}
