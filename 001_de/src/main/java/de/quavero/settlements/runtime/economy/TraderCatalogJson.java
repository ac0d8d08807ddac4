/*
 * Turns one JSON document into a TraderCatalogDocument using a shared Gson instance.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

import java.io.Reader;
import java.util.Objects;

/**
 * Reads trader catalog documents. Field names are the record component names (camelCase, like
 * the analysis keys inside each entry); numbers in free-form maps stay integral where they are.
 */
public final class TraderCatalogJson {
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    private TraderCatalogJson() {}

    public static TraderCatalogDocument read(Reader reader) {
        TraderCatalogDocument document = GSON.fromJson(Objects.requireNonNull(reader, "reader"),
                TraderCatalogDocument.class);
        // Gson returns null for empty input. That is turned into a parse error so an empty file
        // fails the reload.
        if (document == null) throw new JsonParseException("empty trader catalog document");
        return document;
    }
}
