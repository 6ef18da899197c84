/*
 * Runs RequestBuilder against a Karate mock server that answers with what it received, so each
 * test checks the request through the echoed headers, query parameters, body and multipart parts.
 * The server starts once for the class on a free port and stops after all tests, and every test
 * builds its URLs from the shared baseUrl. The static KarateSetupBridge carries the two headers
 * the requests are expected to pick up, and the last test checks that parts added before
 * isMultipart fail.
 */
package gw.gtapi.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intuit.karate.core.MockServer;

import gw.gtapi.util.setup.KarateSetupBridge;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestBuilderTest {

    private static MockServer server;
    private static String baseUrl;
    private static final KarateSetupBridge BRIDGE =
            new KarateSetupBridge(Map.of("Authorization", "Bearer from-setup", "X-Correlation-Id", "c-1"));

    @BeforeClass
    public static void startMock() {
        // http(0) lets the system choose the port, which is why the base URL is built from getPort
        // afterwards.
        server = MockServer.feature("classpath:http/echo-mock.feature").http(0).build();
        baseUrl = "http://localhost:" + server.getPort();
    }

    @AfterClass
    public static void stopMock() {
        server.stop();
    }

    @Test
    public void jsonPostWithQueryParameterAndSetupHeaders() {
        // The verb is lower-case here and upper-case in the second request, so both spellings are
        // accepted.
        ResponseWrapper response = new RequestBuilder(BRIDGE, "post")
                .withPath(baseUrl + "/items")
                .withQueryParameter("dryRun", "true")
                .withJsonBody("{\"name\": \"widget\"}")
                .execute();

        assertEquals(200, response.getStatusCode());
        // The echo reports header names in lower case and each value as a list.
        Map<String, Object> headers = (Map<String, Object>) response.getData().get("headers");
        assertEquals(List.of("Bearer from-setup"), headers.get("authorization"));
        assertEquals(List.of("c-1"), headers.get("x-correlation-id"));
        // The builder adds this header itself, since neither the setup nor this request sets it.
        assertEquals(List.of("true"), headers.get("gw-donottrackcoverage"));
        assertEquals(Map.of("dryRun", List.of("true")), response.getData().get("params"));
        assertEquals(Map.of("name", "widget"), response.getData().get("body"));

        // a header the request sets itself wins over the setup's
        Map<String, Object> own = (Map<String, Object>) new RequestBuilder(BRIDGE, "POST").withPath(baseUrl + "/items")
                .withAuthorization("Basic own").withEmptyJsonBody().execute().getData().get("headers");
        assertEquals(List.of("Basic own"), own.get("authorization"));
    }

    @Test
    public void multipartRequest() {
        ResponseWrapper response = new RequestBuilder(BRIDGE, "post")
                .withPath(baseUrl + "/upload")
                .isMultipart()
                .withMetadataPart("{\"kind\": \"note\"}")
                .withContentPart(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "text/plain", "note.txt")
                .execute();

        // The content type is passed as the failure message so a mismatch shows it; startsWith is
        // used because the multipart type carries a boundary parameter after it.
        assertTrue((String) response.getData().get("type"), ((String) response.getData().get("type")).startsWith("multipart/form-data"));
        assertEquals("{\"kind\": \"note\"}", response.getData().get("metadata"));
        assertEquals("note.txt", response.getData().get("file"));
        assertEquals("text/plain", response.getData().get("fileType"));
    }

    @Test
    public void aNonObjectAnswerKeepsOnlyTheStatus() {
        // The /list route answers with something other than a JSON object, so the data is null
        // while the status is still kept.
        ResponseWrapper response = new RequestBuilder(BRIDGE, "get").withPath(baseUrl + "/list").execute();
        assertEquals(200, response.getStatusCode());
        assertNull(response.getData());
    }

    @Test
    public void partsNeedIsMultipartFirst() {
        // The builder enforces the call order and the message names both methods.
        assertEquals("isMultipart() should be called before withMetadataPart()", assertThrows(IllegalArgumentException.class,
                () -> new RequestBuilder(BRIDGE, "post").withMetadataPart("{}")).getMessage());
    }
}
