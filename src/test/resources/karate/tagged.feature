Feature: one good and one broken scenario

  @good
  Scenario: good
    * def answer = { value: 42, list: [1, 2] }

  @broken
  Scenario: broken
    * match 1 == 2
