Feature: browse

  @list
  Scenario: list the users
    * url baseUrl
    Given path 'users'
    And header karate-perf-group = 'list users'
    When method get
    Then status 200
    And match response == '#array'
