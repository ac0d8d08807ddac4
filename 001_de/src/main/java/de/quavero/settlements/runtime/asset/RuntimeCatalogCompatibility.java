/*
 * Builds a compatibility record for a compiled worldgen catalog from version values of the running
 * game, the Forge mod version and two SHA-256 fingerprints. One fingerprint covers the registry
 * keys listed by Port211.listRegistries and each registry's entry keys; the other covers three
 * provider snapshots. Each fingerprint starts with its own domain tag and frames every string and
 * count with a four-byte big-endian length. Sequences that differ only in where one value ends and
 * the next begins therefore hash differently.
 */
package de.quavero.settlements.runtime.asset;

import de.calsator.world.port211.Port211;
import de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.fml.ModList;

/** Captures game, Forge, registry and provider identities for catalog compatibility checks. */
public final class RuntimeCatalogCompatibility {
    /**
     * Formats digests as lowercase hex without separators, so a 32-byte SHA-256 digest becomes 64
     * characters.
     */
    private static final HexFormat HEX = HexFormat.of();

    private RuntimeCatalogCompatibility() {
    }

    /** Captures identities from the registries available through the given lookup. */
    public static CompiledWorldgenCatalog.CatalogCompatibility capture(HolderLookup.Provider registries) {
        Objects.requireNonNull(registries, "registry lookup");
        WorldVersion version = SharedConstants.m_183709_();
        // A missing forge container aborts capture with IllegalStateException rather than
        // recording an empty version.
        String forgeVersion = ModList.get().getModContainerById("forge")
                .orElseThrow(() -> new IllegalStateException("Forge mod container is unavailable"))
                .getModInfo().getVersion().toString();
        return new CompiledWorldgenCatalog.CatalogCompatibility(
                version.m_132493_(),
                forgeVersion,
                version.m_183476_().m_193006_(),
                registryFingerprint(registries),
                providerFingerprint());
    }

    static String registryFingerprint(HolderLookup.Provider registries) {
        var digest = digest();
        digest.update("DTC-REGISTRY-IDENTITY\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8));
        // Keys are sorted by their location string so that registry enumeration order does not
        // change the fingerprint.
        var keys = Port211.listRegistries(registries)
                .sorted(Comparator.comparing(key -> key.m_135782_().toString()))
                .toList();
        // Counts precede each group so that one registry's entries cannot be read as the next
        // registry's name.
        updateInt(digest, keys.size());
        for (ResourceKey<?> key : keys) {
            update(digest, key.m_135782_().toString());
            // The raw cast lets the wildcard key be passed to m_254861_. A key that is listed but
            // yields no lookup throws IllegalStateException.
            @SuppressWarnings({"rawtypes", "unchecked"})
            HolderLookup.RegistryLookup<?> lookup = (HolderLookup.RegistryLookup<?>) ((Optional<?>) registries
                    .m_254861_((ResourceKey) key))
                    .orElseThrow(() -> new IllegalStateException("registry lookup disappeared: " + key.m_135782_()));
            List<String> ids = new ArrayList<>();
            lookup.m_255209_().forEach(holderKey -> ids.add(holderKey.m_135782_().toString()));
            // Entry ids are sorted by plain string order, for the same reason as the keys.
            ids.sort(String::compareTo);
            updateInt(digest, ids.size());
            ids.forEach(id -> update(digest, id));
        }
        return HEX.formatHex(digest.digest());
    }

    static String providerFingerprint() {
        // Takes the three inputs from the registries' static accessors; the public overload below
        // accepts them explicitly.
        return providerFingerprint(DtcStructureConnectorProviderRegistry.global().freeze(),
                RoadConnectorPlacementSources.get().snapshot(),
                ExternalPoiPlanningAdapterRegistry.get().snapshotAuthority());
    }

    public static String providerFingerprint(DtcStructureConnectorProviderRegistry connectors,
                                             RoadConnectorPlacementSources.Snapshot roadPlacement,
                                             ExternalPoiPlanningAdapterRegistry.Snapshot externalPoi) {
        Objects.requireNonNull(connectors, "connector providers");
        Objects.requireNonNull(roadPlacement, "road placement sources");
        Objects.requireNonNull(externalPoi, "external POI adapters");
        var digest = digest();
        // A tag different from the registry fingerprint keeps the two hashes apart even for equal
        // input. The three provider fingerprints are hashed in a fixed order.
        digest.update("DTC-WORLDGEN-PROVIDERS\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8));
        update(digest, connectors.fingerprint());
        update(digest, roadPlacement.fingerprint());
        update(digest, externalPoi.fingerprint());
        return HEX.formatHex(digest.digest());
    }

    /**
     * Creates a fresh instance for each fingerprint, because a MessageDigest accumulates state
     * across update calls.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the length in UTF-8 bytes, not characters; a two-byte string is preceded
        // by 00 00 00 02.
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void updateInt(MessageDigest digest, int value) {
        // Writes big-endian, most significant byte first; 300 is written as 00 00 01 2C.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
