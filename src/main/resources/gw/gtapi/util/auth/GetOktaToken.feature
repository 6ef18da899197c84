Feature: Okta access token by the client credentials grant

  Scenario: post the token request
    Given url okta_url
    And header Authorization = Java.type('gw.gtapi.util.auth.AuthHeadersUtil').getBasicToken(client_id, client_secret)
    And form fields formFields
    When method post
