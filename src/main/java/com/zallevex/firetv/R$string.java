package com.zallevex.firetv;

/**
 * String ids as static non-final ints, so every use reads the field at runtime. Field suffixes do
 * not follow value order. Because they are not compile-time constants, these fields cannot serve
 * as switch case labels.
 */
public final class R$string {
    public static int string_1 = 2131951737;
    public static int string_2 = 2131951834;
    public static int string_3 = 2131951835;
    public static int string_4 = 2131951916;
    public static int string_5 = 2131951617;
    public static int string_6 = 2131951619;
    public static int string_7 = 2131951626;
    public static int string_8 = 2131951634;
    public static int string_9 = 2131951635;
    public static int string_10 = 2131951636;
    public static int string_11 = 2131951640;
    public static int string_12 = 2131951643;
    public static int string_13 = 2131951644;
    public static int string_14 = 2131951648;
    public static int string_15 = 2131951649;
    public static int string_16 = 2131951660;
    public static int string_17 = 2131951661;
    public static int string_18 = 2131951663;
    public static int string_19 = 2131951664;
    public static int string_20 = 2131951665;
    public static int string_21 = 2131951666;
    public static int string_22 = 2131951667;
    public static int string_23 = 2131951669;
    public static int string_24 = 2131951671;
    public static int string_25 = 2131951673;
    public static int string_26 = 2131951675;
    public static int string_27 = 2131951676;
    public static int string_28 = 2131951679;
    public static int string_29 = 2131951680;
    public static int string_30 = 2131951682;
}
