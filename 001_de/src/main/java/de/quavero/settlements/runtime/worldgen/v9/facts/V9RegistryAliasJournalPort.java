/*
 * Lets callers obtain the current alias-journal snapshot of an implementing registry.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

public interface V9RegistryAliasJournalPort {
    V9RegistryAliasJournalHooks.Snapshot dtcSettlements$v9AliasJournalSnapshot();
}
