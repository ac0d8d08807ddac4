/*
 * Holds one parsed catalog file before TraderCatalog.replace validates it.
 */
package de.quavero.settlements.runtime.economy;

import java.util.List;

/**
 * A trader catalog file. The namespace limits are optional (null takes the catalog default), as
 * is tradingEnabled (null means enabled).
 */
public record TraderCatalogDocument(
        int schemaVersion,
        String currency,
        boolean currencyExclusive,
        String currencyFallback,
        Boolean tradingEnabled,
        Integer minimumNamespacesPerStock,
        Double maximumNamespaceShare,
        List<TraderCatalogEntry> entries) {
    public TraderCatalogDocument {
        // A missing entries array becomes an empty list; a given list is copied.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }
}
