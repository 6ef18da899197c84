package gw.gtapi.util.auth;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.intuit.karate.Runner;

import gw.gtapi.util.RandomWordPair;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.lang.JoseException;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;

/**
 * This class can generate all the authentication headers needed for authenticating tests.
 *
 * <p>With auth method 'oauth' the headers are {@code Authorization} and {@code GW-User-Context};
 * with 'gw' (mock auth) and 'basic' there is only an {@code Authorization} header.
 *
 * <p>The following environment variables are read:
 *
 * <ul>
 *     <li>{@code TENANT} required for any auth method of 'oauth' or 'gw'.
 *     <li>{@code AUTH_METHOD} optional ('oauth', 'gw', or 'basic') default is 'gw' for mock auth headers.
 *     <li>{@code PROJECT} required for 'oauth' -- added to the scope of the Okta token request
 *     <li>{@code PLANET_CLASS} optional, default is 'lower' -- added to the scope of the Okta token request
 *     <li>{@code API_ROLE} optional, default is 'gw_gtadmin' -- added to the scope of the Okta token request
 *     <li>{@code ADMIN_USER} optional, default is 'gtadmin' - used by all apps for built-in admin user
 *     <li>{@code BC_ADMIN_USER} optional, defaults to {@code ADMIN_USER} - used by B.C. for built-in admin user
 *     <li>{@code CC_ADMIN_USER} optional, defaults to {@code ADMIN_USER} - used by C.C. for built-in admin user
 *     <li>{@code CM_ADMIN_USER} optional, defaults to {@code ADMIN_USER} - used by C.M. for built-in admin user
 *     <li>{@code PC_ADMIN_USER} optional, defaults to {@code ADMIN_USER} - used by P.C. for built-in admin user
 * </ul>
 */
public class AuthHeadersUtil {

    public static final String AUTH_METHOD_ENV_VAR_NAME = "AUTH_METHOD";
    public static final String TENANT_ENV_VAR_NAME = "TENANT";
    public static final String PROJECT_ENV_VAR_NAME = "PROJECT";
    public static final String PLANET_CLASS_ENV_VAR_NAME = "PLANET_CLASS";
    public static final String API_ROLE_ENV_VAR_NAME = "API_ROLE";
    public static final String ADMIN_USER_ENV_VAR_NAME = "ADMIN_USER";
    public static final String BC_ADMIN_USER_ENV_VAR_NAME = "BC_ADMIN_USER";
    public static final String CC_ADMIN_USER_ENV_VAR_NAME = "CC_ADMIN_USER";
    public static final String CM_ADMIN_USER_ENV_VAR_NAME = "CM_ADMIN_USER";
    public static final String PC_ADMIN_USER_ENV_VAR_NAME = "PC_ADMIN_USER";

    public static final String AUTH_METHOD_BASIC = "basic";
    public static final String AUTH_METHOD_MOCK = "gw";
    public static final String AUTH_METHOD_GUIDEWIREHUB = "oauth";

    public static final String DEFAULT_PLANET_CLASS = "lower";
    public static final String DEFAULT_ADMIN_USER = "gtadmin";
    public static final String DEFAULT_API_ROLE = "gw_gtadmin";
    public static final String DEFAULT_ADMIN_PASSWORD = "gw";

    public static final String OKTA_CONFIG_RSRC = "classpath:/okta-config.properties";
    public static final String GET_OKTA_TOKEN_RSRC = "classpath:/gw/gtapi/util/auth/GetOktaToken.feature";

    public static final String KEY_GEN_ALGORITHM = "RSA";
    public static final String RANDOM_ALGORITHM = "SHA1PRNG";
    public static final long RANDOM_SEED = 8;
    public static final int KEY_SIZE = 2048;

    public static JwsAlgorithm ASYMMETRIC_JWS_ALGORITHM = JwsAlgorithm.RS256;
    public static PrivateKey DEFAULT_PRIVATE_KEY;

    // The key pair is generated from a fixed seed, so the same private key is produced on every run.
    static {
        try {
            // Math.round(Math.PI) is 3, so seedInc and seedDec cancel and the seed passed to
            // setSeed is exactly RANDOM_SEED, 8.
            long seedInc = Math.round(Math.PI);
            long seedDec = -Math.round(Math.PI);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_GEN_ALGORITHM);
            SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
            // The seed is set before initialize hands the generator to kpg, so key generation
            // draws from the seeded state.
            random.setSeed( RANDOM_SEED + seedInc + seedDec);
            kpg.initialize(KEY_SIZE, random);

            KeyPair keyPair = kpg.generateKeyPair();
            DEFAULT_PRIVATE_KEY = keyPair.getPrivate();
        }
        catch( Exception e ) {
            System.err.println("Exception in AuthHeadersUtil static initializer: " + e.getMessage());
            e.printStackTrace();
            // Rethrowing fails class initialization, so later uses of this class raise
            // NoClassDefFoundError rather than signing with a null key.
            throw new RuntimeException(e);
        }
    }

    /**
     * Volatile so a replacement made by setEnvironment is seen by other threads without locking.
     */
    private static volatile ISysEnvironment _env = new SysEnvironment();

    static ISysEnvironment getEnvironment() {
        return _env;
    }

    /**
     * For use in tests, making it possible to provide the environment variables as expected.
     */
    static void setEnvironment(ISysEnvironment env) {
        _env = env;
    }

    private static class SysEnvironment implements ISysEnvironment {
        @Override
        public String getValue(String name) {
            return System.getenv(name);
        }
    }

    /**
     * The default is computed only when the variable is unset (null); an empty value counts as set
     * and is returned unchanged.
     */
    private static String getEnvVarOrDefault(String envVarName, Supplier<String> defaultFunction) {
        String envValue = getEnvironment().getValue(envVarName);
        return (envValue != null) ? envValue : defaultFunction.get();
    }

    /**
     * Only null is rejected; an empty value is returned as is.
     */
    private static String getRequiredEnvVar(String envVarName) {
        String envValue = getEnvironment().getValue(envVarName);
        if( envValue != null ) {
            return envValue;
        }

        throw new IllegalStateException("Missing required environment variable: " + envVarName);
    }

    /** Defaults to mock auth when not set. */
    static String getAuthMethod() {
        return getEnvVarOrDefault(AUTH_METHOD_ENV_VAR_NAME, () -> AUTH_METHOD_MOCK);
    }

    /** Fatal if not set */
    static String getTenantId() {
        return getRequiredEnvVar(TENANT_ENV_VAR_NAME);
    }

    /** Fatal if not set */
    static String getProjectId() {
        return getRequiredEnvVar(PROJECT_ENV_VAR_NAME);
    }

    static String getPlanetClass() {
        return getEnvVarOrDefault(PLANET_CLASS_ENV_VAR_NAME, () -> DEFAULT_PLANET_CLASS);
    }

    static String getApiRole() {
        return getEnvVarOrDefault(API_ROLE_ENV_VAR_NAME, () -> DEFAULT_API_ROLE);
    }

    static String getAdminUser() {
        return getEnvVarOrDefault(ADMIN_USER_ENV_VAR_NAME, () -> DEFAULT_ADMIN_USER);
    }

    static String getBcAdminUser() {
        // Falls back through ADMIN_USER and then "gtadmin"; the C.C., C.M. and P.C. getters follow
        // the same chain.
        return getEnvVarOrDefault(BC_ADMIN_USER_ENV_VAR_NAME, AuthHeadersUtil::getAdminUser);
    }

    static String getCcAdminUser() {
        return getEnvVarOrDefault(CC_ADMIN_USER_ENV_VAR_NAME, AuthHeadersUtil::getAdminUser);
    }

    static String getCmAdminUser() {
        return getEnvVarOrDefault(CM_ADMIN_USER_ENV_VAR_NAME, AuthHeadersUtil::getAdminUser);
    }

    static String getPcAdminUser() {
        return getEnvVarOrDefault(PC_ADMIN_USER_ENV_VAR_NAME, AuthHeadersUtil::getAdminUser);
    }

    /**
     * Volatile for the same reason as _env, so setOktaRequestHandler takes effect across threads.
     */
    private static volatile IOktaRequestHandler _oktaRequestHandler = new OktaRequestHandler();

    static IOktaRequestHandler getOktaRequestHandler() {
        return _oktaRequestHandler;
    }

    static void setOktaRequestHandler(IOktaRequestHandler handler) {
        _oktaRequestHandler = handler;
    }

    /**
     * @return {@code Basic <base64 of username:password>}
     */
    public static String getBasicToken(String username, String password) {
        // For example "user" and "pw" give "Basic dXNlcjpwdw==".
        return "Basic " + new String(
                Base64.getEncoder().encode((username + ":" + password).getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    /**
     * @return {@code Bearer <signed JWT>}
     */
    private static String getMockToken(String app, String internalUserName) {
        Map<String, Object> payload = new HashMap<>();
        // scp names the two claims set below; the username claim depends on app, e.g.
        // "bc_username".
        payload.put("scp", List.of("tenant_id", app + "_username"));

        payload.put(app + "_username", internalUserName); // the claim for authorizing with this username
        payload.put("tenant_id", getTenantId());
        // Since tokens are cached, the same uid is reused until the cache entry expires.
        payload.put("uid", RandomWordPair.get());
        payload.put("sub", internalUserName + "@example.com");
        // exp is 1200 s ahead while cache entries expire after 1170 s, so a cached token is handed
        // out roughly 30 s or more before exp.
        payload.put("exp", Instant.now().plus(TOKEN_EXPIRATION_SECONDS, ChronoUnit.SECONDS).getEpochSecond());
        payload.put("iss", "gw");

        try {
            String token = TokenGenerator.generateToken(ASYMMETRIC_JWS_ALGORITHM, Collections.emptyMap(),
                    payload, DEFAULT_PRIVATE_KEY);
            return "Bearer " + token;
        }
        catch( JoseException e ) {
            throw new RuntimeException("Failed to encode Bearer token: " + e.getMessage(), e);
        }
    }

    private static String getOktaToken(String app) {
        // The file is read on every cache miss, so edits to it apply to the next token fetched.
        Resource resource = new FileSystemResourceLoader().getResource(OKTA_CONFIG_RSRC);
        Properties props = new Properties();
        try (InputStream configStream = resource.getInputStream()) {
            props.load(configStream);
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load: " + OKTA_CONFIG_RSRC, e);
        }

        Map<String, Object> attributes = new HashMap<>();
        for( Map.Entry<Object, Object> prop : props.entrySet() ) {
            // Every property becomes a form field unless it is removed below.
            attributes.put((String)prop.getKey(), prop.getValue());
        }

        JSONArray scopes = new JSONArray();
        // With TENANT=t1, PROJECT=p1, app "cc" and defaults the scope is "tenant.t1 project.p1
        // planet_class.lower cc.service cc.allowusercontext scp.cc.gw_gtadmin". These getters
        // throw if TENANT or PROJECT is unset.
        scopes.add("tenant." + getTenantId());
        scopes.add("project." + getProjectId());
        scopes.add("planet_class." + getPlanetClass());

        scopes.add(app + ".service");
        scopes.add(app + ".allowusercontext");

        scopes.add("scp." + app + "." + getApiRole());

        attributes.put("scope", StringUtils.join(scopes, " "));
        attributes.put("grant_type", "client_credentials");

        // These are removed so they travel as separate feature arguments rather than form fields;
        // each is null if absent from the file, and "service" is dropped entirely.
        String okta_url = (String) attributes.remove("okta_url");
        String client_id = (String) attributes.remove("client_id");
        String client_secret = (String) attributes.remove("client_secret");
        attributes.remove("service");

        JSONObject formFields = new JSONObject();
        formFields.putAll(attributes);

        Map<String, Object> args = new HashMap<>();
        args.put("okta_url", okta_url);
        args.put("client_id", client_id);
        args.put("client_secret", client_secret);
        args.put("formFields", formFields);

        // Goes through the handler so tests can replace the HTTP call.
        return getOktaRequestHandler().postTokenRequest(args);
    }

    private static class OktaRequestHandler implements IOktaRequestHandler {
        @Override
        public String postTokenRequest(Map<String, Object> args) {
            // The feature's resulting variables are returned; only "response" is read from them.
            Map<String, Object> results = Runner.runFeature(GET_OKTA_TOKEN_RSRC, args, true);

            @SuppressWarnings("unchecked" )
            Map<String, Object> response = (results != null ) ? (Map<String, Object>) results.get("response") : null;

            // errorCode is checked first, so a response carrying both keys is treated as an error.
            if( (response != null) && response.containsKey("errorCode") ) {
                throw new RuntimeException("Error from Okta, details unavailable");
            }

            if( (response != null) && response.containsKey("access_token") ) {
                String oktaToken = (String) response.get("access_token");
                return "Bearer " + oktaToken;
            }

            // Reached for null results, a missing response, or a response with neither key.
            throw new RuntimeException("Unknown response from Okta token URL");
        }
    }

    /**
     * With 'oauth' the token is cached under the app code alone; otherwise under
     * {@code appCode:internalUserName}.
     */
    private static String buildTokenCacheKey( String appCode, String internalUserName ) {
        // The Okta request depends only on the app, so one token per app is shared by all users;
        // the user goes in GW-User-Context instead.
        if( AUTH_METHOD_GUIDEWIREHUB.equals(getAuthMethod()) ) {
            return appCode;
        }
        else {
            // The user name may contain ':' since decoding splits at the first colon only, e.g.
            // "cc:user:x" gives ["cc", "user:x"]; app codes must not.
            return appCode + ":" + internalUserName;
        }
    }

    private static String[] decodeTokenCacheKey( String key ) {
        return key.split(":", 2);
    }

    private static String generateToken( String key ) {
        String[] keyParts = decodeTokenCacheKey(key);
        String app = keyParts[0];

        switch( getAuthMethod() ) {
            case AUTH_METHOD_GUIDEWIREHUB:
                return getOktaToken(app);

            case AUTH_METHOD_MOCK:
                // A key built under 'oauth' has no username part, so this guards against keys made
                // under a different method.
                if( keyParts.length < 2 ) {
                    throw new IllegalArgumentException("Missing username from token cache key: " + key);
                }
                String internalUserName = keyParts[1];

                return getMockToken(app, internalUserName);

            default:
                // 'basic' lands here too; buildAuthHeaders never sends basic through the cache.
                throw new IllegalStateException("Cannot call generateToken with AUTH_METHOD: " + getAuthMethod());
        }
    }

    /**
     * Hard-coded, just {@code "{\"sub\": \"%1%\", \"%2%_username\":  \"%1%\"}"} and
     * {@code Base64.getUrlEncoder().encodeToString}.
     */
    private static String userContextString( String appCode, String userName ) {
        // For appCode "pc" and userName "u1" this gives {"sub": "u1", "pc_username":  "u1"} before
        // URL-safe Base64 with padding.
        String userContext = "{\"sub\": \"%1%\", \"%2%_username\":  \"%1%\"}"
                .replace("%1%", userName).replace("%2%", appCode);

        return Base64.getUrlEncoder().encodeToString(userContext.getBytes());
    }

    /**
     * Returns a map with keys {@code Authorization} and, optionally, {@code GW-User-Context}. Bearer
     * tokens are taken from the {@link #_tokenCache}.
     */
    static Map<String, String> buildAuthHeaders(String appCode, String internalUserName, String password) {
        // The key is built even for 'basic', where it is not used.
        String key = buildTokenCacheKey(appCode, internalUserName);
        Map<String, String> headers = new LinkedHashMap<>();

        try {
            switch( getAuthMethod() ) {
                case AUTH_METHOD_BASIC:
                    // The single-argument overloads pass null, so under 'basic' they always fail
                    // here.
                    if( password == null ) {
                        throw new IllegalArgumentException("Password required for Basic auth");
                    }

                    headers.put("Authorization", getBasicToken(internalUserName, password));
                    break;

                case AUTH_METHOD_GUIDEWIREHUB:
                    // On a miss this calls generateToken; unchecked loader exceptions arrive as
                    // Guava's UncheckedExecutionException and are not caught below.
                    headers.put("Authorization", _tokenCache.get(key));
                    headers.put("GW-User-Context", userContextString(appCode, internalUserName));
                    break;

                case AUTH_METHOD_MOCK:
                    headers.put("Authorization", _tokenCache.get(key));
                    // THERE IS NO GW-User-Context
                    break;

                default:
                    throw new IllegalStateException(
                            "Unknown setting for environment variable AUTH_METHOD: " + getAuthMethod());
            }

            return headers;
        }
        catch (ExecutionException e) {
            throw new RuntimeException("Failed to get token from cache: " + e.getMessage(), e);
        }
    }

    /** Get headers for a B.C. user with the given password. */
    public static Map<String, String> authHeadersForBcUser(String bcInternalUserName, String password) {
        return buildAuthHeaders("bc", bcInternalUserName, password);
    }

    /** Get headers for a B.C. user without a password, so not usable with Basic auth. */
    public static Map<String, String> authHeadersForBcUser(String bcInternalUserName) {
        return authHeadersForBcUser(bcInternalUserName, null);
    }

    /**
     * B.C. -- just {@link #authHeadersForBcUser(String, String)} with {@link #getBcAdminUser()}
     * and hard-coded password {@link #AUTH_METHOD_MOCK}.
     */
    public static Map<String, String> authHeadersForBcAdminUser() {
        return authHeadersForBcUser(getBcAdminUser(), AUTH_METHOD_MOCK);
    }

    public static Map<String, String> authHeadersForCcUser(String ccInternalUserName, String password) {
        return buildAuthHeaders("cc", ccInternalUserName, password);
    }

    public static Map<String, String> authHeadersForCcUser(String ccInternalUserName) {
        return authHeadersForCcUser(ccInternalUserName, null);
    }

    /** C.C. -- just {@link #authHeadersForCcUser(String, String)} but with {@link #getCcAdminUser()} */
    public static Map<String, String> authHeadersForCcAdminUser() {
        return authHeadersForCcUser(getCcAdminUser(), AUTH_METHOD_MOCK);
    }

    public static Map<String, String> authHeadersForCmUser(String cmInternalUserName, String password) {
        // C.M. uses app code "ab", which becomes the claim and scope prefix, e.g. "ab_username"
        // and "ab.service".
        return buildAuthHeaders("ab", cmInternalUserName, password);
    }

    public static Map<String, String> authHeadersForCmUser(String cmInternalUserName) {
        return authHeadersForCmUser(cmInternalUserName, null);
    }

    /**
     * C.M. -- just {@link #authHeadersForCmUser(String, String)} but with {@link #getCmAdminUser()}
     * and hard-coded password {@link #AUTH_METHOD_MOCK}.
     */
    public static Map<String, String> authHeadersForCmAdminUser() {
        return authHeadersForCmUser(getCmAdminUser(), AUTH_METHOD_MOCK);
    }

    public static Map<String, String> authHeadersForPcUser(String pcInternalUserName, String password) {
        return buildAuthHeaders("pc", pcInternalUserName, password);
    }

    public static Map<String, String> authHeadersForPcUser(String pcInternalUserName) {
        return authHeadersForPcUser(pcInternalUserName, null);
    }

    /**
     * P.C. -- just {@link #authHeadersForPcUser(String, String)} but with {@link #getPcAdminUser()}
     * and hard-coded password {@link #AUTH_METHOD_MOCK}.
     */
    public static Map<String, String> authHeadersForPcAdminUser() {
        return authHeadersForPcUser(getPcAdminUser(), AUTH_METHOD_MOCK);
    }

    /**
     * Beyond this many keys Guava evicts entries, and an evicted token is regenerated on its next
     * request.
     */
    public static final int MAX_CACHE_SIZE = 10000;         // max number of entries
    public static final int TOKEN_EXPIRATION_SECONDS = 20 * 60; // time the tokens expire, 20 minutes
    /**
     * 1200 - 30 = 1170 s.
     */
    public static final int TOKEN_CACHE_TIMEOUT_SECONDS = TOKEN_EXPIRATION_SECONDS - 30; // force refresh before expiration

    /**
     * Tokens keyed as built by {@link #buildTokenCacheKey(String, String)}, generated on demand
     * by {@link #generateToken(String)}.
     */
    private static final LoadingCache<String, String> _tokenCache =
            CacheBuilder.newBuilder()
                    .maximumSize(MAX_CACHE_SIZE)
                    .expireAfterWrite(TOKEN_CACHE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .recordStats()
                    .build(new CacheLoader<String, String>() {
                        // Guava loads under a per-key lock, so concurrent requests for one key
                        // wait for a single generateToken call.
                        @Override
                        public String load(String key) {
                            return generateToken(key);
                        }
                    });

    /**
     * For use in tests, so that new tokens are generated on the next request.
     */
    static void clearTokenCache() {
        // Only entries are dropped; the counters kept by recordStats continue.
        _tokenCache.invalidateAll();
    }
}
