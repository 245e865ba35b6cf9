/*
 * Checks that DoubleCheckProvider.of wraps a javax.inject Provider so its delegate runs at most
 * once and every get returns that first result. It also checks that wrapping an already wrapped
 * provider gives it back unchanged, and that a delegate reentering its own wrapper must produce
 * the same instance or get an IllegalStateException. Both factories refuse null.
 */
package app.di;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

@RunWith(RobolectricTestRunner.class)
public class DoubleCheckProviderTest {

    @Test
    public void callsTheDelegateOnce() {
        AtomicInteger calls = new AtomicInteger();
        // Each delegate call returns a new array and bumps the counter, so a second call would
        // show as a different instance and a count of 2.
        Provider cached = DoubleCheckProvider.of(() -> new Object[]{calls.incrementAndGet()});
        Object first = cached.get();
        assertSame(first, cached.get());
        assertEquals(1, calls.get());
        assertSame(cached, DoubleCheckProvider.of(cached));
    }

    @Test
    public void recursionMustYieldTheSameInstance() {
        Object shared = new Object();
        Provider[] self = new Provider[1];
        // The delegate calls its own wrapper once before returning. Both the inner and the outer
        // call return shared, so the wrapper accepts the result.
        self[0] = DoubleCheckProvider.of(new Provider() {
            boolean inner;
            @Override
            public Object get() {
                if (!inner) {
                    inner = true;
                    self[0].get();
                }
                return shared;
            }
        });
        assertSame(shared, self[0].get());

        Provider[] other = new Provider[1];
        other[0] = DoubleCheckProvider.of(new Provider() {
            int depth;
            @Override
            public Object get() {
                if (depth++ == 0) {
                    other[0].get();
                }
                return new Object();
            }
        });
        try {
            other[0].get();
            fail("a recursive call returning another instance must be refused");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void nullIsRejected() {
        try {
            InstanceFactory.of(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("instance cannot be null", e.getMessage());
        }
        try {
            DoubleCheckProvider.of(null);
            fail();
        } catch (NullPointerException expected) {
        }
        Object value = new Object();
        assertSame(value, InstanceFactory.of(value).get());
    }
}
