package com.zallevex.firetv;

/**
 * Static non-final ints, read at runtime rather than inlined by callers.
 */
public final class R$style {
    public static int style_1 = 2132017484;
    public static int style_2 = 2132017532;
}
