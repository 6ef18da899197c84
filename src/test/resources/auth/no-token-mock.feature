Feature: a token endpoint answering without a token

  Scenario:
    * def response = { token_type: 'Bearer' }
