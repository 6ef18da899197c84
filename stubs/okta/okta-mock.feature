# Stand-in for the Okta token endpoint, a sign-in service that is not rebuilt here: it hands out
# made-up tokens to the client whose credentials it is started with (system properties
# okta.client_id and okta.client_secret), and an errorCode body to anyone else.
Feature: Okta token endpoint stand-in

  Background:
    * def System = Java.type('java.lang.System')
    * def Base64 = Java.type('java.util.Base64')
    * def JString = Java.type('java.lang.String')
    * def credentials = System.getProperty('okta.client_id') + ':' + System.getProperty('okta.client_secret')
    * def expectedAuthorization = 'Basic ' + Base64.getEncoder().encodeToString(new JString(credentials).getBytes('UTF-8'))

  Scenario: pathMatches('/oauth2/v1/token') && methodIs('post') && paramValue('grant_type') == 'client_credentials' && headerContains('Authorization', expectedAuthorization)
    * def response = { access_token: '#(java.util.UUID.randomUUID() + "")', token_type: 'Bearer', expires_in: 3600, scope: '#(paramValue("scope"))' }

  Scenario: pathMatches('/oauth2/v1/token') && methodIs('post')
    * def responseStatus = 401
    * def response = { errorCode: 'invalid_client', errorSummary: 'Client authentication failed' }

  Scenario:
    * def responseStatus = 404
