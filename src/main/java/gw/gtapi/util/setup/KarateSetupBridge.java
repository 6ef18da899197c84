package gw.gtapi.util.setup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Carries the headers that a Karate setup sends (for example the maps from AuthHeadersUtil and
 * TraceHeadersUtil) over to the HTTP clients that Java code builds.
 */
public class KarateSetupBridge {

    private final Map<String, Object> _headers = new LinkedHashMap<>();

    public KarateSetupBridge(Map<String, ?> headers) {
        _headers.putAll(headers);
    }

    /**
     * Adds the carried headers to each request of the client built from clientBuilder; a header
     * that the request sets itself is kept.
     */
    public void addRequestInterceptors(HttpClientBuilder clientBuilder) {
        clientBuilder.addInterceptorFirst((HttpRequestInterceptor) (request, context) ->
                _headers.forEach((name, value) -> {
                    if (!request.containsHeader(name)) {
                        request.addHeader(name, String.valueOf(value));
                    }
                }));
    }
}
