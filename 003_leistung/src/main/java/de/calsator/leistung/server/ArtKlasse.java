package de.calsator.leistung.server;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

/**
 * Je Entity-Klasse und Art gemerkte Werte; null wird als NICHTS
 * gespeichert, damit es von "nicht gemerkt" unterscheidbar bleibt.
 */
public final class ArtKlasse {
    private static final Object NICHTS = new Object();

    /**
     * ClassValue gives each entity class its own map, created on first access. Different classes
     * never share entries, even for the same EntityType.
     */
    private final ClassValue<ConcurrentHashMap<EntityType<?>, Object>> jeKlasse =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<EntityType<?>, Object>
                        computeValue(@SuppressWarnings("unused") Class<?> klasse) {
                    return new ConcurrentHashMap<>(4);
                }
            };

    /** Gemerkter Wert, null als NICHTS gehüllt; null heißt: nicht da. */
    public Object hole(EntityType<?> art, Class<?> entityKlasse) {
        return jeKlasse.get(entityKlasse).get(art);
    }

    public void merke(EntityType<?> art, Class<?> entityKlasse, Object wert) {
        ConcurrentHashMap<EntityType<?>, Object> karte = jeKlasse.get(entityKlasse);
        // Once a class holds 256 kinds, new values are no longer stored and callers recompute. The
        // check and the put are not atomic, so concurrent calls can go slightly past the limit.
        if (karte.size() < 256) {
            // The first stored value wins; later calls for the same kind change nothing.
            karte.putIfAbsent(art, wert == null ? NICHTS : wert);
        }
    }

    /**
     * Use only on a non-null result of hole(): it turns NICHTS back into null.
     */
    public static Object wert(Object gehuellt) {
        return gehuellt == NICHTS ? null : gehuellt;
    }
}
