/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for other code.
 */
package com.belririx.pt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belririx.pt.permission.C2D_MESSAGE";
    }
}
