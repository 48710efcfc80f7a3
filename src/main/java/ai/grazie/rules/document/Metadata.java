/*
 * Stores an immutable map from typed keys to values, used to gather rule data and to write it in a
 * compact binary form. Combining two instances merges their maps and hands colliding keys to the
 * key's mergeValues, which throws unless overridden. Keys get numeric ids from a per-language
 * KeyRegistry, and each KeyId can be bound to one Key. Deserialization resolves ids back to keys
 * through that registry, so the keys must be constructed before stored metadata is read.
 */
package ai.grazie.rules.document;

import ai.grazie.nlp.langs.Language;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An extra generic data store associated with a single {@link ai.grazie.rules.tree.Node} or {@link ai.grazie.rules.document.DocumentSentence},
 * used to collect data across multiple rule matches.
 */
public class Metadata {
    /**
     * Shared empty instance; deserialize returns it when the entry count is zero.
     */
    public static final Metadata EMPTY = new Metadata(Map.of());

    /**
     * Keys compare by identity, since Key does not override equals or hashCode.
     */
    @VisibleForTesting final Map<Key<?>, Object> map;

    private Metadata(Map<Key<?>, Object> map) {
        // should be immutable, or `with` will behave incorrectly
        this.map = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null when the key is absent; the unchecked cast relies on the stored value matching
     * the key's type parameter.
     */
    public <T> @Nullable T get(Key<T> key) {
        @SuppressWarnings("unchecked") T t = (T) map.get(key);
        return t;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public <T> Metadata with(Key<T> key, @NotNull T data) {
        // Wraps the single entry in its own instance and reuses the general merge.
        return with(new Metadata(Map.of(key, data)));
    }

    public Metadata with(Metadata other) {
        // When either side is empty, the other instance itself is returned without copying.
        if (isEmpty()) return other;
        if (other.isEmpty()) return this;

        Map<Key<?>, Object> map = new HashMap<>(this.map);
        for (Map.Entry<Key<?>, Object> entry : other.map.entrySet()) {
            //noinspection unchecked,rawtypes
            map.merge(entry.getKey(), entry.getValue(), (v1, v2) -> ((Key) entry.getKey()).mergeValues(v1, v2));
        }
        return new Metadata(map);
    }

    @Override
    public String toString() {
        return map.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Metadata metadata && Objects.equals(map, metadata.map);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(map);
    }

    public void serialize(DataOutput out) throws IOException {
        // Writes the entry count, then each entry's numeric key id followed by the key's own
        // payload. No payload length is written, so a reader cannot skip an entry.
        out.writeVInt(map.size());
        for (Key<?> key : map.keySet()) {
            serializeEntry(key, out);
        }
    }

    private <T> void serializeEntry(Key<T> key, DataOutput out) throws IOException {
        out.writeVInt(key.id);
        key.serialize(out, get(key));
    }

    public static Metadata deserialize(DataInput in, @NotNull KeyRegistry registry) throws IOException {
        int size = in.readVInt();
        if (size == 0) return EMPTY;

        Map<Key<?>, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            int keyId = in.readVInt();
            KeyId id = registry.map.get(keyId);
            // An unregistered id aborts reading, because its payload length is unknown and the
            // rest of the stream could not be lined up.
            if (id == null) {
                throw new IOException("Unknown key ID " + keyId);
            }

            map.put(id.key, id.key.deserialize(in));
        }
        return new Metadata(map);
    }

    /**
     * A numeric identifier registered in a {@link KeyRegistry}, bound to exactly one {@link Key}.
     */
    public static class KeyId {
        private final int id;

        @VisibleForTesting Key<?> key;

        private KeyId(int id) {
            this.id = id;
        }

        /**
         * A KeyId backs one Key only; a second binding throws.
         */
        private synchronized void bind(Key<?> key) {
            if (this.key != null) throw new IllegalStateException("Key already instantiated");
            this.key = key;
        }
    }

    public abstract static class Key<T> {
        private final int id;

        /**
         * Binds itself to the id during construction, so creating a second Key for the same KeyId
         * fails.
         */
        protected Key(KeyId id) {
            this.id = id.id;
            id.bind(this);
        }

        protected abstract void serialize(DataOutput out, T value) throws IOException;
        protected abstract T deserialize(DataInput in) throws IOException;

        /**
         * Called by with when both sides hold this key; subclasses override it to allow merging.
         */
        protected T mergeValues(T t1, T t2) {
            throw new UnsupportedOperationException("Intersecting metadata in " + this);
        }
    }

    /**
     * One registry per language, created lazily by computeIfAbsent so concurrent first lookups
     * share a single registry.
     */
    private static final Map<Language, KeyRegistry> languageMetadataKeys = new ConcurrentHashMap<>();

    public static KeyRegistry keysFor(Language language) {
        return languageMetadataKeys.computeIfAbsent(language, l -> new KeyRegistry());
    }

    public static class KeyRegistry {
        @VisibleForTesting final Map<Integer, KeyId> map = new HashMap<>();

        /**
         * Ids must be unique within a registry; the check and the insertion run under the
         * registry's lock.
         */
        public synchronized KeyId newKey(int id) {
            if (map.containsKey(id)) {
                throw new IllegalArgumentException("Key ID " + id + " is already registered");
            }
            KeyId result = new KeyId(id);
            map.put(id, result);
            return result;
        }
    }
}
