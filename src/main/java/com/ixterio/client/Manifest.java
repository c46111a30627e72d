package com.ixterio.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixterio.client.permission.C2D_MESSAGE";
    }
}
