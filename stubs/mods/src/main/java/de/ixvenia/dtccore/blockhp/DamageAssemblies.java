// Stand-in for de.ixvenia.dtccore.blockhp.DamageAssemblies (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.DamageAssemblyResolver;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The core's own multi-block assemblies, by block id. Reads and writes of {@code RESOLVERS} hold
 * the lock on this class.
 */
public final class DamageAssemblies {
    private static final Map<Identifier, DamageAssemblyResolver> RESOLVERS = new HashMap<>();

    private DamageAssemblies() {}

    public static void register(Identifier blockId, DamageAssemblyResolver resolver) {
        synchronized (DamageAssemblies.class) {
            RESOLVERS.put(blockId, resolver);
        }
    }

    public static DamageAssemblyResolver resolver(Identifier blockId) {
        synchronized (DamageAssemblies.class) {
            return RESOLVERS.get(blockId);
        }
    }
}
