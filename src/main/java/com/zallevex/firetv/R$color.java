package com.zallevex.firetv;

/**
 * Static non-final ints, so values are read at runtime, never inlined.
 */
public final class R$color {
    public static int color_1 = 2131099826;
    public static int color_2 = 2131100628;
}
