Feature: answers with what it was sent

  Scenario: pathMatches('/echo')
    * def responseDelay = 20
    * def response = { method: '#(requestMethod)', headers: '#(requestHeaders)', body: '#(request)' }
