package com.zallevex.firetv;

/**
 * Layout ids as static non-final ints, read at runtime rather than inlined into callers.
 */
public final class R$layout {
    public static int layout_1 = 2131558428;
    public static int layout_2 = 2131558623;
    public static int layout_3 = 2131558624;
    public static int layout_4 = 2131558625;
    public static int layout_5 = 2131558640;
    public static int layout_6 = 2131558641;
    public static int layout_7 = 2131558642;
    public static int layout_8 = 2131558643;
    public static int layout_9 = 2131558644;
    public static int layout_10 = 2131558645;
    public static int layout_11 = 2131558646;
    public static int layout_12 = 2131558661;
    public static int layout_13 = 2131558662;
}
