/*
 * Declares the app-specific permission names, for push message delivery and map data, as string
 * constants.
 */
package com.ralnevel.android.eventedge.world_food2017;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnevel.android.eventedge.world_food2017.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.ralnevel.android.eventedge.world_food2017.permission.MAPS_RECEIVE";
    }
}
