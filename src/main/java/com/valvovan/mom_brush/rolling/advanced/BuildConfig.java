package com.valvovan.mom_brush.rolling.advanced;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
