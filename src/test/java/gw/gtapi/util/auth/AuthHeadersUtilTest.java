/*
 * Tests AuthHeadersUtil, which builds per-app, per-user headers holding a signed mock token, Basic
 * credentials or an OAuth token fetched from Okta. Each test injects its environment through
 * setEnvironment as a map lookup. The After method clears the token cache, so a token from one
 * test is never served to the next. verifiedClaims checks a mock token against the public key
 * derived from DEFAULT_PRIVATE_KEY and returns its claims. The OAuth tests replace either the
 * request handler or the okta-config.properties file that the util reads.
 */
package gw.gtapi.util.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.intuit.karate.core.MockServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.After;
import org.junit.Test;

public class AuthHeadersUtilTest {

    /**
     * JUnit creates a new instance for each test, so values set in one test do not carry into
     * another.
     */
    private final Map<String, String> env = new HashMap<>();

    private void environment(String... namesAndValues) {
        // Arguments alternate between name and value, so the count has to be even.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            env.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        // The lookup reads the live map, so values from earlier calls in the same test stay set.
        AuthHeadersUtil.setEnvironment(env::get);
    }

    @After
    public void reset() {
        AuthHeadersUtil.clearTokenCache();
    }

    private static JwtClaims verifiedClaims(String authorization) throws Exception {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) AuthHeadersUtil.DEFAULT_PRIVATE_KEY;
        // The public key is rebuilt from the private CRT key's modulus and public exponent, so no
        // separate public key is needed.
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        JsonWebSignature jws = new JsonWebSignature();
        // The header value is the compact JWS that follows the Bearer prefix.
        jws.setCompactSerialization(authorization.substring("Bearer ".length()));
        jws.setKey(publicKey);
        assertTrue(jws.verifySignature());
        assertEquals("RS256", jws.getAlgorithmHeaderValue());
        return JwtClaims.parse(jws.getPayload());
    }

    @Test
    public void mockTokensAreSignedAndCachedPerAppAndUser() throws Exception {
        environment("TENANT", "t1");
        Map<String, String> headers = AuthHeadersUtil.authHeadersForCcUser("alice");
        // A mock token produces the Authorization header alone, with no user context header.
        assertEquals(List.of("Authorization"), new ArrayList<>(headers.keySet()));

        JwtClaims claims = verifiedClaims(headers.get("Authorization"));
        assertEquals("t1", claims.getClaimValue("tenant_id"));
        assertEquals("alice", claims.getClaimValue("cc_username"));
        // scp lists the two claim names that carry the tenant and the user.
        assertEquals(List.of("tenant_id", "cc_username"), claims.getStringListClaimValue("scp"));
        assertEquals("alice@example.com", claims.getSubject());
        assertEquals("gw", claims.getIssuer());
        // uid has the form of two lowercase words joined by a dash.
        assertTrue(claims.getStringClaimValue("uid").matches("[a-z]+-[a-z]+"));
        long expiresIn = claims.getExpirationTime().getValue() - Instant.now().getEpochSecond();
        // The expiry is 1200 seconds after issue, and the range allows up to ten seconds for the
        // test's own run.
        assertTrue(expiresIn > 1190 && expiresIn <= 1200);

        // A second call for the same user returns the cached header, while a different user gets a
        // different token.
        assertEquals(headers, AuthHeadersUtil.authHeadersForCcUser("alice"));
        assertNotEquals(headers, AuthHeadersUtil.authHeadersForCcUser("bob"));
        // The CM admin token carries gtadmin in ab_username.
        assertEquals("gtadmin", verifiedClaims(AuthHeadersUtil.authHeadersForCmAdminUser().get("Authorization"))
                .getClaimValue("ab_username"));
    }

    @Test
    public void basicAuth() {
        environment("AUTH_METHOD", "basic", "PC_ADMIN_USER", "pcadmin");
        // Basic auth needs no token: the value is the Base64 of user and password joined by a
        // colon.
        assertEquals(Map.of("Authorization", "Basic Ym9iOnB3"), AuthHeadersUtil.authHeadersForPcUser("bob", "pw"));
        // With no password given, the admin call pairs PC_ADMIN_USER with the password gw.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("pcadmin:gw".getBytes(StandardCharsets.UTF_8)),
                AuthHeadersUtil.authHeadersForPcAdminUser().get("Authorization"));
        // Basic auth rejects a user call that has no password.
        assertEquals("Password required for Basic auth",
                assertThrows(IllegalArgumentException.class, () -> AuthHeadersUtil.authHeadersForBcUser("bob")).getMessage());
    }

    @Test
    public void configurationErrors() {
        environment();
        // With AUTH_METHOD unset, TENANT is still required, and the error arrives wrapped in an
        // UncheckedExecutionException, so the test reads its cause.
        assertEquals("Missing required environment variable: TENANT", assertThrows(UncheckedExecutionException.class,
                () -> AuthHeadersUtil.authHeadersForBcUser("bob")).getCause().getMessage());
        // OAuth also requires PROJECT, and the TENANT set here stays in place for the next call.
        environment("AUTH_METHOD", "oauth", "TENANT", "t1");
        assertEquals("Missing required environment variable: PROJECT", assertThrows(UncheckedExecutionException.class,
                () -> AuthHeadersUtil.authHeadersForBcUser("bob")).getCause().getMessage());
        // An unknown auth method fails directly with an IllegalStateException rather than a
        // wrapped exception.
        environment("AUTH_METHOD", "saml");
        assertEquals("Unknown setting for environment variable AUTH_METHOD: saml",
                assertThrows(IllegalStateException.class, () -> AuthHeadersUtil.authHeadersForBcUser("bob")).getMessage());
    }

    @Test
    public void oauthTokenRequestIsCachedPerApp() {
        environment("AUTH_METHOD", "oauth", "TENANT", "t1", "PROJECT", "p1", "API_ROLE", "reader");
        List<Map<String, Object>> requests = new ArrayList<>();
        IOktaRequestHandler original = AuthHeadersUtil.getOktaRequestHandler();
        // The handler takes the place of the Okta call: it records the request arguments and
        // numbers each token it returns.
        AuthHeadersUtil.setOktaRequestHandler(args -> {
            requests.add(args);
            return "Bearer token-" + requests.size();
        });
        try {
            Map<String, String> alice = AuthHeadersUtil.authHeadersForPcUser("alice");
            Map<String, String> bob = AuthHeadersUtil.authHeadersForPcUser("bob");
            assertEquals("Bearer token-1", alice.get("Authorization"));
            // Both users get token-1 because the OAuth token is cached per app, which is also why
            // only one request is made.
            assertEquals("Bearer token-1", bob.get("Authorization"));
            // The user is carried separately in GW-User-Context as URL-safe Base64 of a JSON
            // object with sub and pc_username.
            assertEquals("{\"sub\": \"bob\", \"pc_username\":  \"bob\"}",
                    new String(Base64.getUrlDecoder().decode(bob.get("GW-User-Context")), StandardCharsets.UTF_8));
            assertEquals(1, requests.size());

            Map<String, Object> formFields = (Map<String, Object>) requests.get(0).get("formFields");
            // The scope is built from TENANT, PROJECT, the app and API_ROLE.
            assertEquals("tenant.t1 project.p1 planet_class.lower pc.service pc.allowusercontext scp.pc.reader",
                    formFields.get("scope"));
            assertEquals("client_credentials", formFields.get("grant_type"));
            assertTrue(requests.get(0).get("okta_url").toString().startsWith("http://localhost:"));
        } finally {
            // The original handler is restored so that other tests use the normal Okta path.
            AuthHeadersUtil.setOktaRequestHandler(original);
        }
    }

    /**
     * Runs the call with an okta-config.properties of its own first on the context class path.
     */
    private static Map<String, String> withOktaConfig(String oktaUrl, String clientSecret)
            throws IOException {
        Path dir = Files.createTempDirectory("okta");
        Files.writeString(dir.resolve("okta-config.properties"),
                "okta_url=" + oktaUrl + "\nclient_id=test-client\nclient_secret=" + clientSecret + "\nservice=okta\n");
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // This loader answers getResource from its own directory first, reversing the usual
        // parent-first order, so this properties file hides any other one on the class path.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}, original) {
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        });
        try {
            return AuthHeadersUtil.authHeadersForCcUser("alice");
        } finally {
            Thread.currentThread().setContextClassLoader(original);
            // The helper clears the cache itself, so each call fetches a new token using its own
            // config.
            AuthHeadersUtil.clearTokenCache();
        }
    }

    @Test
    public void oauthThroughTheOktaStandIn() throws IOException {
        environment("AUTH_METHOD", "oauth", "TENANT", "t1", "PROJECT", "p1");
        // The client id and secret set here match what withOktaConfig writes for the accepted
        // case.
        System.setProperty("okta.client_id", "test-client");
        System.setProperty("okta.client_secret", "right");
        MockServer okta = MockServer.feature("stubs/okta/okta-mock.feature").http(0).build();
        MockServer noToken = MockServer.feature("classpath:auth/no-token-mock.feature").http(0).build();
        try {
            String tokenUrl = "http://localhost:" + okta.getPort() + "/oauth2/v1/token";
            // The correct secret yields a Bearer token made of 36 hex digits and dashes.
            assertTrue(withOktaConfig(tokenUrl, "right").get("Authorization").matches("Bearer [0-9a-f-]{36}"));

            // A wrong secret gets an error response, which is reported without details.
            assertEquals("Error from Okta, details unavailable", assertThrows(UncheckedExecutionException.class,
                    () -> withOktaConfig(tokenUrl, "wrong")).getCause().getMessage());
            // A response with no token in it is reported with a different message.
            assertEquals("Unknown response from Okta token URL", assertThrows(UncheckedExecutionException.class,
                    () -> withOktaConfig("http://localhost:" + noToken.getPort() + "/token", "right")).getCause().getMessage());
        } finally {
            // Both mock servers are stopped even when an assertion fails.
            okta.stop();
            noToken.stop();
        }
    }
}
