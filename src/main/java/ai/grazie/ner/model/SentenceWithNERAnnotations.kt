package ai.grazie.ner.model

import ai.grazie.text.TextRange

/**
 * A sentence with the named entities found in it; each [Annotation.range] is in offsets of [text].
 */
data class SentenceWithNERAnnotations(val text: String, val annotations: List<Annotation>) {
    data class Annotation(val range: TextRange, val label: Label) {
        /**
         * A `when` expression over these labels must cover each one, so a new label needs a branch
         * there.
         */
        enum class Label {
            PERSON,
            PRODUCT,
            ORGANIZATION,
            LOCATION,
            GEO_POLITICAL_ENTITY,
            EVENT,
            LANGUAGE,
            MISC,
            NATIONALITY_OR_GROUP,
            LAW,
        }
    }
}
