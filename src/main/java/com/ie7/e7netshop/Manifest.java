package com.ie7.e7netshop;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.ie7.e7netshop.permission.C2D_MESSAGE";
    }
}
