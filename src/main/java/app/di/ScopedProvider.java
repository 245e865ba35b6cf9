/*
 * A subtype of Provider that adds no methods; InstanceFactory implements it.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
