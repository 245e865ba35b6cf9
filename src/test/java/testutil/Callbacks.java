/*
 * Helpers for Robolectric tests whose results come through listener callbacks. await polls a
 * condition while running the main looper, and next waits for a recorded callback. listener builds
 * a dynamic proxy that records calls for either of them to watch.
 */
package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Waiting for listener callbacks in Robolectric tests: they arrive through the main looper, which these run. */
public final class Callbacks {
    private Callbacks() {
    }

    /** Runs the main looper until {@code done} holds; fails with {@code message} if it does not within {@code millis}. */
    public static void await(long millis, BooleanSupplier done, Supplier<String> message) {
        long end = System.currentTimeMillis() + millis;
        // Each pass drains the main looper's due tasks and yields so other threads can post more.
        // The deadline bounds the loop even if done never holds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // done is checked once more, so a condition met in the last pass still passes.
        assertTrue(message.get(), done.getAsBoolean());
    }

    /** Takes the next callback recorded in {@code got}, running the main looper up to {@code millis} while there is none. */
    public static Object next(BlockingQueue<Object> got, long millis) throws InterruptedException {
        await(millis, () -> !got.isEmpty(), () -> "no callback");
        return got.take();
    }

    /** A listener of any callback interface that hands each call's method name and arguments (none: empty) to {@code record}. */
    public static <L> L listener(Class<L> type, BiConsumer<String, Object[]> record) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Every proxied method returns null, so the proxy suits callback interfaces whose
            // methods return void.
            record.accept(method.getName(), args == null ? new Object[0] : args);
            return null;
        }));
    }
}
