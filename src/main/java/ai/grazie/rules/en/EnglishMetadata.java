package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.document.Metadata;

/** The ids of the metadata that English rules gather for document rules. */
class EnglishMetadata {
  /** A declarative sentence without a final punctuation mark. */
  static final Metadata.KeyId missingDot = Metadata.keysFor(Language.ENGLISH).newKey(1);
}
