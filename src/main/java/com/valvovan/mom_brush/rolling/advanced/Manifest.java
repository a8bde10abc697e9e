/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.valvovan.mom_brush.rolling.advanced;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.valvovan.mom_brush.rolling.advanced.permission.C2D_MESSAGE";
    }
}
