Feature: answers with what it was sent

  Scenario: pathMatches('/items') && methodIs('post')
    * def response = { headers: '#(requestHeaders)', params: '#(requestParams)', body: '#(request)' }

  Scenario: pathMatches('/upload')
    * def parts = requestParts
    * def response = { type: '#(requestHeaders["content-type"][0])', metadata: '#(requestParams.metadata[0])', file: '#(parts.content[0].filename)', fileType: '#(parts.content[0].contentType)' }

  Scenario: pathMatches('/list')
    * def response = [1, 2, 3]
