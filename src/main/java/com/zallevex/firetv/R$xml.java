package com.zallevex.firetv;

/**
 * Static non-final int, read at runtime rather than inlined by callers.
 */
public final class R$xml {
    public static int xml_1 = 2132148231;
}
