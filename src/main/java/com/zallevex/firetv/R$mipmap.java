package com.zallevex.firetv;

/**
 * Empty holder; no mipmap ids are referenced through it.
 */
public final class R$mipmap {
}
