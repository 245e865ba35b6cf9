package app.di;

import bc.Provider;

/**
 * Adds no methods; marks providers that act as scoped.
 */
public interface ScopedProvider extends Provider {
}
