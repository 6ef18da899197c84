# Stand-in for the API that the example load test (examples/) calls: an in-memory users API, for
# local runs only.
Feature: users API stand-in

  Background:
    * def users = {}
    * def uuid = function(){ return java.util.UUID.randomUUID() + '' }

  Scenario: pathMatches('/users') && methodIs('post')
    * def user = request
    * user.id = uuid()
    * users[user.id] = user
    * def responseStatus = 201
    * def response = user

  Scenario: pathMatches('/users/{id}') && methodIs('get') && users[pathParams.id] != null
    * def response = users[pathParams.id]

  Scenario: pathMatches('/users') && methodIs('get')
    * def response = karate.valuesOf(users)

  Scenario:
    * def responseStatus = 404
