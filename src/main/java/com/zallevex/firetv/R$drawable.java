package com.zallevex.firetv;

/**
 * Static non-final ints, so callers read values at runtime, never inlined.
 */
public final class R$drawable {
    public static int drawable_1 = 2131231234;
    public static int drawable_2 = 2131231247;
    public static int drawable_3 = 2131231248;
    public static int drawable_4 = 2131231249;
    public static int drawable_5 = 2131231250;
    public static int drawable_6 = 2131231251;
    public static int drawable_7 = 2131231555;
}
