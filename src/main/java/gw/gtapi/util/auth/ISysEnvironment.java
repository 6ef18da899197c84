/*
 * Looks up environment variables by name for AuthHeadersUtil; setEnvironment can swap in another
 * implementation.
 */
package gw.gtapi.util.auth;

public interface ISysEnvironment {
    /**
     * A null return counts as unset, so AuthHeadersUtil uses a default or throws
     * IllegalStateException.
     */
    String getValue(String name);
}
