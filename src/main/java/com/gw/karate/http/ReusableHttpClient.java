package com.gw.karate.http;

import com.intuit.karate.core.Config;
import com.intuit.karate.core.ScenarioEngine;
import com.intuit.karate.http.HttpClient;
import com.intuit.karate.http.HttpLogger;
import com.intuit.karate.http.HttpRequest;
import com.intuit.karate.http.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * A Karate HTTP client whose requests all go through one pooled Apache HttpClient, shared by every
 * run in the JVM, so that load runs reuse connections instead of building a client per request.
 */
public class ReusableHttpClient implements HttpClient {

  /**
   * The pool is sized for load runs: one virtual user holds at most one connection at a time.
   */
  private static final CloseableHttpClient SHARED_CLIENT = HttpClients.custom()
      .setMaxConnTotal(1000)
      .setMaxConnPerRoute(1000)
      .disableAutomaticRetries()
      .disableCookieManagement()
      .build();

  private final HttpLogger httpLogger;
  private Config config;

  private ReusableHttpClient(ScenarioEngine engine) {
    httpLogger = new HttpLogger(engine.logger);
    config = engine.getConfig();
  }

  /**
   * The HttpClientFactory that com.gw.karate.Runner hands to Karate.
   */
  public static HttpClient getHttpClient(ScenarioEngine engine) {
    return new ReusableHttpClient(engine);
  }

  @Override
  public void setConfig(Config config) {
    this.config = config;
  }

  @Override
  public Config getConfig() {
    return config;
  }

  @Override
  public Response invoke(HttpRequest request) {
    RequestBuilder requestBuilder = RequestBuilder.create(request.getMethod()).setUri(request.getUrl())
        .setConfig(RequestConfig.custom()
            .setConnectTimeout(config.getConnectTimeout())
            .setSocketTimeout(config.getReadTimeout())
            .setRedirectsEnabled(config.isFollowRedirects())
            .build());
    if (request.getHeaders() != null) {
      request.getHeaders().forEach((name, values) -> values.forEach(value -> requestBuilder.addHeader(name, value)));
    }
    if (request.getBody() != null) {
      requestBuilder.setEntity(new ByteArrayEntity(request.getBody()));
    }
    httpLogger.logRequest(config, request);
    request.setStartTimeMillis(System.currentTimeMillis());
    // closing the response hands its connection back to the pool
    try (CloseableHttpResponse httpResponse = SHARED_CLIENT.execute(requestBuilder.build())) {
      byte[] body = httpResponse.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(httpResponse.getEntity());
      request.setEndTimeMillis(System.currentTimeMillis());
      Map<String, List<String>> headers = new LinkedHashMap<>();
      for (Header header : httpResponse.getAllHeaders()) {
        headers.computeIfAbsent(header.getName(), name -> new ArrayList<>()).add(header.getValue());
      }
      Response response = new Response(httpResponse.getStatusLine().getStatusCode(), headers, body);
      httpLogger.logResponse(config, request, response);
      return response;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
