/*
 * Reads the catalog and profiles JSON through one shared Gson instance into a Documents pair,
 * turning every runtime failure into a JsonParseException.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.util.Objects;

/** Parses catalog and profile resources into document records. */
public final class LootDataParser {
    /**
     * Disabling HTML escaping affects only serialization, not the reading done here.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private LootDataParser() {
    }

    public static Documents parse(Reader catalogReader, Reader profilesReader) {
        Objects.requireNonNull(catalogReader, "catalogReader");
        Objects.requireNonNull(profilesReader, "profilesReader");
        try {
            LootCatalogDocument catalog = GSON.fromJson(catalogReader, LootCatalogDocument.class);
            LootProfilesDocument profiles = GSON.fromJson(profilesReader, LootProfilesDocument.class);
            // Gson returns null for an empty reader, so empty input is rejected here instead of
            // becoming a null document. Both readers are consumed before either check.
            if (catalog == null) throw new JsonParseException("empty verified loot catalog");
            if (profiles == null) throw new JsonParseException("empty loot class profiles");
            return new Documents(catalog, profiles);
        } catch (RuntimeException exception) {
            // JsonParseException and its subclasses pass through unchanged; any other runtime
            // exception is wrapped with its cause kept.
            if (exception instanceof JsonParseException parseException) throw parseException;
            throw new JsonParseException("cannot parse DTC loot data", exception);
        }
    }

    public record Documents(LootCatalogDocument catalog, LootProfilesDocument profiles) {
        public Documents {
            Objects.requireNonNull(catalog, "catalog");
            Objects.requireNonNull(profiles, "profiles");
        }
    }
}
