package com.zallevex.firetv;

/**
 * Empty holder; no dimension ids are referenced through it.
 */
public final class R$dimen {
}
