package gw.gtapi.util.auth;

import java.util.Map;

/** Posts the Okta token request; replaceable through {@code AuthHeadersUtil.setOktaRequestHandler}. */
public interface IOktaRequestHandler {
    /**
     * args holds okta_url, client_id, client_secret and formFields; returns the full Bearer header
     * value.
     */
    String postTokenRequest(Map<String, Object> args);
}
