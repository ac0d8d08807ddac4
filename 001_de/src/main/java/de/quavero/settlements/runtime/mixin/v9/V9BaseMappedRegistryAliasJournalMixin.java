/*
 * Makes every MappedRegistry implement V9RegistryAliasJournalPort, answering snapshot requests by
 * passing itself to V9RegistryAliasJournalHooks.snapshotFromRegistry.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RegistryAliasJournalHooks;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RegistryAliasJournalPort;

import net.minecraft.core.MappedRegistry;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MappedRegistry.class)
public abstract class V9BaseMappedRegistryAliasJournalMixin
        implements V9RegistryAliasJournalPort {

    @Override
    public final V9RegistryAliasJournalHooks.Snapshot dtcSettlements$v9AliasJournalSnapshot() {
        // The cast through Object is needed because the mixin class is not a MappedRegistry at
        // compile time.
        return V9RegistryAliasJournalHooks.snapshotFromRegistry(
                (MappedRegistry) (Object) this);
    }
}
