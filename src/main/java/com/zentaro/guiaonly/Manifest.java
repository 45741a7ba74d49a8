/*
 * Holds the C2D_MESSAGE permission name of this package as a constant.
 */
package com.zentaro.guiaonly;

public final class Manifest {

    /**  Permission for publish message */
    public static final class permission {

        public static final String C2D_MESSAGE= "com.zentaro.guiaonly.permission.C2D_MESSAGE";

    };
}
