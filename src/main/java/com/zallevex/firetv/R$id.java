package com.zallevex.firetv;

/**
 * Holder of view ids as static ints. The fields are not final, so they are not compile-time
 * constants: callers read them at runtime and cannot use them as switch case labels. Field order
 * does not follow value order, and a field's number suffix says nothing about its value. Each id
 * should stay unique, because one shared value would make lookups by different fields resolve to
 * the same view.
 */
public final class R$id {
    public static int id_1 = 2131362043;
    public static int id_2 = 2131363150;
    public static int id_3 = 2131362044;
    public static int id_4 = 2131362045;
    public static int id_5 = 2131362046;
    public static int id_6 = 2131362086;
    public static int id_7 = 2131362087;
    public static int id_8 = 2131362116;
    public static int id_9 = 2131362117;
    public static int id_10 = 2131362127;
    public static int id_11 = 2131362144;
    public static int id_12 = 2131362210;
    public static int id_13 = 2131362211;
    public static int id_14 = 2131362219;
    public static int id_15 = 2131362239;
    public static int id_16 = 2131362252;
    public static int id_17 = 2131362253;
    public static int id_18 = 2131362534;
    public static int id_19 = 2131362543;
    public static int id_20 = 2131362544;
    public static int id_21 = 2131362578;
    public static int id_22 = 2131362842;
    public static int id_23 = 2131362843;
    public static int id_24 = 2131362851;
    public static int id_25 = 2131362852;
    public static int id_26 = 2131362853;
    public static int id_27 = 2131362901;
    public static int id_28 = 2131361903;
    public static int id_29 = 2131362915;
    public static int id_30 = 2131362015;
    public static int id_31 = 2131362928;
    public static int id_32 = 2131362016;
    public static int id_33 = 2131362929;
    public static int id_34 = 2131362018;
    public static int id_35 = 2131363024;
    public static int id_36 = 2131362019;
    public static int id_37 = 2131363039;
    public static int id_38 = 2131362020;
    public static int id_39 = 2131363064;
    public static int id_40 = 2131362021;
    public static int id_41 = 2131363068;
    public static int id_42 = 2131362023;
    public static int id_43 = 2131363069;
    public static int id_44 = 2131362024;
    public static int id_45 = 2131363072;
    public static int id_46 = 2131362025;
    public static int id_47 = 2131363092;
    public static int id_48 = 2131362026;
    public static int id_49 = 2131363093;
    public static int id_50 = 2131362027;
    public static int id_51 = 2131363099;
    public static int id_52 = 2131362028;
    public static int id_53 = 2131363100;
    public static int id_54 = 2131362029;
    public static int id_55 = 2131363101;
    public static int id_56 = 2131362030;
    public static int id_57 = 2131363102;
    public static int id_58 = 2131362031;
    public static int id_59 = 2131363103;
    public static int id_60 = 2131362032;
    public static int id_61 = 2131363104;
    public static int id_62 = 2131362033;
    public static int id_63 = 2131363105;
    public static int id_64 = 2131362034;
    public static int id_65 = 2131363106;
    public static int id_66 = 2131362035;
    public static int id_67 = 2131363113;
    public static int id_68 = 2131362036;
    public static int id_69 = 2131363114;
    public static int id_70 = 2131362037;
    public static int id_71 = 2131363115;
    public static int id_72 = 2131362038;
    public static int id_73 = 2131363126;
    public static int id_74 = 2131362039;
    public static int id_75 = 2131363133;
    public static int id_76 = 2131362041;
    public static int id_77 = 2131363136;
    public static int id_78 = 2131362042;
    public static int id_79 = 2131363138;
}
