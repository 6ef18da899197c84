Feature: users

  @create
  Scenario: create a user and read it back
    * url baseUrl
    * def name = Java.type('gw.gtapi.util.Singletons').initialize().randomPersonName().fullName()
    Given path 'users'
    And header karate-perf-group = 'create user'
    And request { name: '#(name)' }
    When method post
    Then status 201
    Given path 'users', response.id
    And header karate-perf-group = 'get user'
    When method get
    Then status 200
    And match response.name == name
