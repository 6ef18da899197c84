Feature: echo

  Scenario: ping the mock
    Given url baseUrl
    And path 'ping'
    And header karate-perf-group = 'ping'
    When method get
    Then status 200
