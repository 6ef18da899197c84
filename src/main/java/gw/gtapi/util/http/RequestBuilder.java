/*
 * Builds and sends one HTTP request with the Apache HttpClient. The constructor creates a client
 * with fixed timeouts and the script bridge's interceptors. The with methods then set the URI,
 * headers, query parameters and a JSON body on a shared request builder. For a multipart body,
 * isMultipart must run before the part methods, and at send time the multipart entity replaces any
 * JSON body. execute closes the client after one exchange and returns the status code with the
 * response JSON as a map, but only when its root is a JSON object.
 */
package gw.gtapi.util.http;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import gw.gtapi.util.setup.KarateSetupBridge;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;

/**
 * This class is used to create requests which include headers, path parameters, and payload
 * body.
 */
public class RequestBuilder {

    /**
     * Built once per instance and closed by execute, so an instance can send only one request.
     */
    private final CloseableHttpClient _httpClient;
    private org.apache.http.client.methods.RequestBuilder _requestBuilder;
    private MultipartEntityBuilder _multipartEntityBuilder;

    public RequestBuilder(KarateSetupBridge scriptBridge, String method) {
        // Values are in milliseconds: 20 s to connect, 60 s to wait for data, and 2 s to lease a
        // pooled connection.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(20000)
                .setSocketTimeout(60000)
                .setConnectionRequestTimeout(2000)
                .build();
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        clientBuilder.setDefaultRequestConfig(requestConfig);
        // Interceptors are added before build(), so they apply to the client built below.
        scriptBridge.addRequestInterceptors(clientBuilder);

        _httpClient = clientBuilder.build();
        // The method is upper-cased, so "post" becomes "POST".
        _requestBuilder = org.apache.http.client.methods.RequestBuilder.create(method.toUpperCase());
        _requestBuilder.addHeader("GW-DoNotTrackCoverage", "true");
    }

    public RequestBuilder withPath(String path) {
        _requestBuilder.setUri(path);
        return this;
    }

    public RequestBuilder withAuthorization(String authHeader) {
        _requestBuilder.addHeader("Authorization", authHeader);
        return this;
    }

    public RequestBuilder withJsonBody(String jsonBody) {
        StringEntity entity = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);
        _requestBuilder.setEntity(entity);
        return this;
    }

    public RequestBuilder withQueryParameter(String name, String value) {
        _requestBuilder.addParameter(name, value);
        return this;
    }

    /**
     * Sends an empty body typed as JSON rather than sending no entity.
     */
    public RequestBuilder withEmptyJsonBody() {
        return withJsonBody("");
    }

    // Multipart methods
    public RequestBuilder isMultipart() {
        _multipartEntityBuilder = MultipartEntityBuilder.create();

        return this;
    }

    /**
     * Uses the multipart builder without a null check, so isMultipart() must have run first.
     */
    public RequestBuilder setContentType(ContentType ct) {
        _multipartEntityBuilder.setContentType(ct);
        return this;
    }

    public RequestBuilder withMetadataPart(String contents) {
        if (_multipartEntityBuilder == null) {
            throw new IllegalArgumentException("isMultipart() should be called before " +
                    "withMetadataPart()");
        }

        _multipartEntityBuilder.addTextBody("metadata", contents, ContentType.APPLICATION_JSON);
        return this;
    }

    public RequestBuilder withContentPart(InputStream contents, String contentType, String fileName) {
        if (_multipartEntityBuilder == null) {
            throw new IllegalArgumentException("isMultipart() should be called before " +
                    "withContentPart()");
        }


        // ContentType.parse accepts a full value such as "text/plain; charset=UTF-8". The part is
        // named "content" and carries the given file name.
        _multipartEntityBuilder.addBinaryBody("content", contents, ContentType.parse(contentType),
                fileName);
        return this;
    }

    public ResponseWrapper execute() {
        BasicHttpContext httpContext = new BasicHttpContext();
        // The client is closed once the response is read, since each builder sends one request.
        try (_httpClient) {
            // Set at send time so that the multipart entity replaces any body set by withJsonBody.
            if (_multipartEntityBuilder != null) {
                _requestBuilder.setEntity(_multipartEntityBuilder.build());
            }
            CloseableHttpResponse httpResponse = _httpClient.execute(_requestBuilder.build(),
                    httpContext);

            HttpEntity responseEntity = httpResponse.getEntity();
            // For a response with no body, such as a 204, only the status code is kept and the map
            // is null.
            if( (responseEntity == null) || (responseEntity.getContent() == null) ) {
                return new ResponseWrapper(null, httpResponse.getStatusLine().getStatusCode());
            }
            // A body that is not JSON makes the parse throw, and the catch below wraps that error.
            DocumentContext documentContext = JsonPath.parse(responseEntity.getContent());
            Object json = documentContext.json();

            // A JSON array or scalar root gives a null map, while the status code is still kept.
            return new ResponseWrapper((json instanceof Map) ? (Map) json : null,
                    httpResponse.getStatusLine().getStatusCode());
        } catch (Exception e) {
            // Checked I/O and parse errors are rethrown unchecked with the original as the cause.
            throw new RuntimeException(e);
        }

    }


}
