/*
 * Wraps Java objects so that any exception leaving them surfaces as a WrappedJavaException whose
 * message carries the full stack trace of the cause. proxy puts a dynamic proxy in front of an
 * interface implementation, and runWithErrorHandling does the same for a single Supplier. Both
 * rethrow an existing WrappedJavaException as is, so nothing is wrapped twice.
 */
package gw.gtapi.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import org.apache.commons.lang3.BooleanUtils;

public class KarateJavaWrapper {

    private static final String KARATE_JAVA_WRAPPER_PROXY_DISABLE = "KARATE_JAVA_WRAPPER_PROXY_DISABLE";

    public static <T> T proxy(Class<T> proxyInterface, T proxyImpl) {
        // Proxying is skipped when the environment variable reads as true to BooleanUtils, such as
        // "true", "yes" or "on"; if it is unset, proxying stays on.
        boolean disable = BooleanUtils.toBoolean(System.getenv(KARATE_JAVA_WRAPPER_PROXY_DISABLE));
        if (disable) {
            return proxyImpl;
        }
        return proxyInterface.cast(Proxy.newProxyInstance(
                proxyInterface.getClassLoader(),
                new Class[]{proxyInterface},
                (proxy, method, args) -> handleProxiedMethod(proxyImpl, method, args)
        ));
    }

    private static Object handleProxiedMethod(Object proxyImpl, Method method, Object[] args) {
        try {
            return method.invoke(proxyImpl, args);
        } catch (WrappedJavaException e) {
            throw e;
        } catch (InvocationTargetException e) {
            // Reflection wraps anything the target throws, so the cause is unwrapped and then
            // wrapped only once.
            throw e.getCause() instanceof WrappedJavaException ? (WrappedJavaException) e.getCause()
                    : new WrappedJavaException(e.getCause());
        } catch (RuntimeException | IllegalAccessException e) {
            throw new WrappedJavaException(e);
        }
    }

    public static <T> T runWithErrorHandling(Supplier<T> code) {
        try {
            return code.get();
        } catch (WrappedJavaException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new WrappedJavaException(e);
        }
    }

    public static class WrappedJavaException extends RuntimeException {
        public WrappedJavaException(Throwable cause) {
            super(appendStackTraceToMessage(cause), cause);
        }

        private static String appendStackTraceToMessage(Throwable cause) {
            StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            // The message is the prefix, the cause's message if it has one, a newline, then the
            // printed trace.
            return "Exception during java execution:" +
                    (cause.getMessage() == null ? "" : cause.getMessage()) +
                    "\n" +
                    sw.toString();
        }
    }
}
