// Stand-in for de.ixvenia.dtccore.port201.Attachments (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port201;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Port of data attachments onto 1.20.1: data of a holder (a chunk, an entity) kept by attachment
 * type. {@code PROTO_STORES} holds the stores of all holders; it is emptied when a world closes.
 */
public final class Attachments {
    /** An attachment type with the default value a holder gets on first write access. */
    public static final class Type<T> implements Supplier<Type<T>> {
        private final String id;
        private final Supplier<T> defaultValue;

        public Type(String id, Supplier<T> defaultValue) {
            this.id = Objects.requireNonNull(id, "id");
            this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        }

        public String id() {
            return id;
        }

        @Override
        public Type<T> get() {
            return this;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final Map<Object, Map<Type<?>, Object>> PROTO_STORES = Collections.synchronizedMap(new WeakHashMap<>());

    private Attachments() {}

    /** The holder's data of this type, or null without creating it. */
    @SuppressWarnings("unchecked")
    public static <T> T getExistingDataOrNull(Object holder, Type<T> type) {
        synchronized (PROTO_STORES) {
            Map<Type<?>, Object> store = PROTO_STORES.get(holder);
            return store == null ? null : (T) store.get(type);
        }
    }

    /** The holder's data of this type, created from the type's default when absent. */
    @SuppressWarnings("unchecked")
    public static <T> T getData(Object holder, Type<T> type) {
        synchronized (PROTO_STORES) {
            return (T) PROTO_STORES.computeIfAbsent(holder, h -> new HashMap<>())
                    .computeIfAbsent(type, t -> type.defaultValue.get());
        }
    }

    public static <T> void setData(Object holder, Type<T> type, T value) {
        synchronized (PROTO_STORES) {
            PROTO_STORES.computeIfAbsent(holder, h -> new HashMap<>()).put(type, Objects.requireNonNull(value));
        }
    }

    public static void removeData(Object holder, Type<?> type) {
        synchronized (PROTO_STORES) {
            Map<Type<?>, Object> store = PROTO_STORES.get(holder);
            if (store != null) {
                store.remove(type);
                if (store.isEmpty()) PROTO_STORES.remove(holder);
            }
        }
    }
}
