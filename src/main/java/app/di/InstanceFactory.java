/*
 * A ScopedProvider that returns the one object it was built with on every call.
 */
package app.di;

public final class InstanceFactory implements ScopedProvider {

    private static final InstanceFactory NULL_INSTANCE = new InstanceFactory(null);

    private final Object value;

    private InstanceFactory(Object value) {
        this.value = value;
    }

    public static ScopedProvider of(Object instance) {
        // Rejects null with a NullPointerException carrying this message.
        return new InstanceFactory(Preconditions.checkNotNull(instance, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return value;
    }
}
