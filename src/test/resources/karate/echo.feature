Feature: echo

  @echo
  Scenario: post and read the echo
    Given url baseUrl
    And path 'echo'
    And header X-Test = 'runner'
    And request { who: '#(who)', greeting: '#(greeting)' }
    When method post
    Then status 200
    * def echoed = response
