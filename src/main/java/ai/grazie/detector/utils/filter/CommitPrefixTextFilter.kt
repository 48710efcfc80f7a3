package ai.grazie.detector.utils.filter

import ai.grazie.nlp.patterns.RegexPattern

/**
 * Strips the prefixes a commit message starts with: issue keys ("ABC-123", "[ABC-123]") and
 * conventional commit types ("fix:", "feat(parser)!:").
 */
class CommitPrefixTextFilter : PatternTextFilter(
  RegexPattern("^(?:\\s*(?:\\[[^\\]]*]|[A-Z][A-Z\\d]*-\\d+:?|[a-z]+(?:\\([^)]*\\))?!?:)(?=\\s))+".toRegex())
)
