Feature: one good and one broken scenario

  @outline
  Scenario Outline: doubles <n>
    * def doubled = <n> * 2

    Examples:
      | n |
      | 3 |

  @good
  Scenario: good
    * def answer = { value: 42, list: [1, 2] }

  @broken
  Scenario: broken
    * match 1 == 2
