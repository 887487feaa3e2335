/*
 * Holds one permission-name string constant, grouped in a nested class.
 */
package com.alrino.changer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.exampledev.locationfaker.permission.C2D_MESSAGE";
    }
}
