package ai.grazie.nlp.langs;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A language with its regional variant, such as "CH" for Swiss German; null means no variant.
 */
@NullMarked
public record LanguageWithVariant(Language base, @Nullable String variant) {
}
