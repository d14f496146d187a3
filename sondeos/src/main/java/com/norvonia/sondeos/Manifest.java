/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.norvonia.sondeos;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norvonia.sondeos.permission.C2D_MESSAGE";
    }
}
