package com.dorledor.global;

/**
 * Convenient way to access manifest values from any activity
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dorledor.global.permission.C2D_MESSAGE";
    }
}
