/*
 * Single-method hook that StoreFragment and WelcomeFragment fire to report dismissal.
 */
package com.zallevex.firetv.ui;

interface DismissCallback {
    public void onDismissed();
}
