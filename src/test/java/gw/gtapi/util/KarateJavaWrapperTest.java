/*
 * Tests KarateJavaWrapper, which wraps a failing Java call in a WrappedJavaException, and
 * TraceHeadersUtil, which builds trace headers. The wrapper is checked both through a Supplier
 * proxy and through runWithErrorHandling, to show that an exception is wrapped exactly once.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gw.gtapi.util.KarateJavaWrapper.WrappedJavaException;

import java.util.HashSet;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

public class KarateJavaWrapperTest {

    @Test
    public void proxiedFailuresAreWrappedOnce() {
        IllegalStateException boom = new IllegalStateException("boom");
        Supplier<String> failing = KarateJavaWrapper.proxy(Supplier.class, () -> {
            throw boom;
        });
        WrappedJavaException wrapped = assertThrows(WrappedJavaException.class, failing::get);
        assertSame(boom, wrapped.getCause());
        // The message starts with a fixed prefix and the cause's message, followed by a new line
        // and the cause's own toString.
        assertTrue(wrapped.getMessage().startsWith("Exception during java execution:boom\njava.lang.IllegalStateException: boom"));

        // an already wrapped exception passes through as it is
        Supplier<String> rethrowing = KarateJavaWrapper.proxy(Supplier.class, () -> {
            throw wrapped;
        });
        // Throwing the wrapper itself returns the same instance, so nested proxies do not wrap it
        // a second time.
        assertSame(wrapped, assertThrows(WrappedJavaException.class, rethrowing::get));
        assertSame(wrapped, assertThrows(WrappedJavaException.class,
                () -> KarateJavaWrapper.runWithErrorHandling(() -> { throw wrapped; })));

        assertSame(boom, assertThrows(WrappedJavaException.class,
                () -> KarateJavaWrapper.runWithErrorHandling(() -> { throw boom; })).getCause());
        // A call that returns normally passes its value straight through the proxy.
        assertEquals("ok", KarateJavaWrapper.proxy(Supplier.class, () -> "ok").get());
    }

    @Test
    public void traceHeaders() {
        Map<String, String> headers = TraceHeadersUtil.generateTraceHeaders();
        assertEquals(7, headers.size());
        assertEquals("1", headers.get("X-B3-Sampled"));
        assertEquals("1", headers.get("X-B3-Flags"));
        HashSet<String> ids = new HashSet<>();
        for (String name : new String[] {"X-B3-TraceId", "X-B3-ParentSpanId", "X-B3-SpanId", "X-Request-Id", "X-Correlation-Id"}) {
            // Each id is 16 lowercase hex digits, and a set size of 5 proves that all five ids
            // differ.
            assertTrue(headers.get(name).matches("[0-9a-f]{16}"));
            ids.add(headers.get(name));
        }
        assertEquals(5, ids.size());
    }
}
