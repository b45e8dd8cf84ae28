/*
 * Exposes one permission name, prefixed with the app package, as a string constant.
 */
package com.norvilix.tomokidsUpinIpinPlaytime;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvilix.tomokidsUpinIpinPlaytime.permission.C2D_MESSAGE";
    }
}
