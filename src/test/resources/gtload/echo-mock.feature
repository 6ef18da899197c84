Feature: echo mock

  Scenario: pathMatches('/ping')
    * def response = { pong: true }
