package com.zallevex.firetv;

/**
 * Empty holder; no menu ids are referenced through it.
 */
public final class R$menu {
}
