/*
 * Wraps a Provider so that the first value it returns is cached and handed out on every later
 * call. This uses double-checked locking: the volatile instance field is read without the lock,
 * then re-checked under the lock before the delegate is called. Once a value is stored, the
 * delegate reference is dropped.
 */
package app.di;

import javax.inject.Provider;

public final class DoubleCheckProvider implements Provider {

    /**
     * A private sentinel cannot equal any provided value. Even a null result therefore counts as
     * initialized and is cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private DoubleCheckProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider of(Provider delegate) {
        // A null delegate throws NullPointerException. An already-wrapped provider is returned as
        // is rather than wrapped twice.
        Preconditions.requireInstance(delegate);
        if (delegate instanceof DoubleCheckProvider) {
            return delegate;
        }
        return new DoubleCheckProvider(delegate);
    }

    private static Object resolveRecursive(Object currentInstance, Object computedInstance) {
        // A recursive call may already have stored an instance; it must be the same one.
        if (currentInstance == UNINITIALIZED || currentInstance == computedInstance) {
            return computedInstance;
        }

        throw new IllegalStateException("Scoped provider was invoked recursively returning "
                + "different results: "
                + currentInstance
                + " & "
                + computedInstance
                + ". This is likely due to a circular dependency.");
    }

    @Override
    public Object get() {
        // Copies the volatile field into a local, so the fast path reads it only once.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    // The lock is reentrant, so a recursive get() from this thread can store its
                    // own instance first. resolveRecursive then checks that both instances agree.
                    result = delegate.get();
                    instance = resolveRecursive(instance, result);
                    // Later calls never reach the delegate, because instance is no longer the
                    // sentinel. Clearing the reference lets the delegate be garbage-collected.
                    delegate = null;
                }
            }
        }
        return result;
    }
}
