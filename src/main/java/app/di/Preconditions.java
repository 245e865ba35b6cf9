/*
 * Holds static null checks used by the providers. Apart from checkSet, each returns its argument,
 * so a check can wrap an expression inline.
 */
package app.di;

public abstract class Preconditions {

    /**
     * Throws IllegalStateException naming the class whose value was not set.
     */
    public static void checkSet(Object o, Class clazz) {
        if (o == null)
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
    }

    public static Object requireInstance(Object o) {
        //noinspection ConstantConditions
        o.getClass();
        return o;
    }

    public static Object checkNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    public static Object checkNonNullReturn(Object object) {
        if (object == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return object;
    }
}
