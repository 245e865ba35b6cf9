package com.zallevex.firetv;

/**
 * Empty holder; no animation ids are referenced through it.
 */
public final class R$anim {
}
