/*
 * Holds the permission name string that guards push messages delivered through C2DM.
 */
package com.allerio.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.mitatia.app865064.permission.C2D_MESSAGE";
    }

}
