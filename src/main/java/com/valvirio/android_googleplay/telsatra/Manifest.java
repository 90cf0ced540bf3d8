/*
 * Holds the same C2D_MESSAGE permission name under another package.
 */
package com.valvirio.android_googleplay.telsatra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.dwe.academy.permission.C2D_MESSAGE";
    }
}
