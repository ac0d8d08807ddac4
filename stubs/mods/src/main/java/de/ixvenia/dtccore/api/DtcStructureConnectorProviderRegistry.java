// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Providers that publish structure connector targets, by provider id. The global registry is
 * open until frozen; a frozen copy is immutable and carries a SHA-256 fingerprint of its provider
 * ids and versions.
 */
public final class DtcStructureConnectorProviderRegistry {
    /** A source of connector targets. */
    public interface Provider {
        /** Version of the provider's target rules; part of the registry fingerprint. */
        int version();

        List<DtcStructureConnectorSnapshot.Target> targets();
    }

    private static final DtcStructureConnectorProviderRegistry GLOBAL = new DtcStructureConnectorProviderRegistry(new TreeMap<>(), false);

    private final TreeMap<String, Provider> providers;
    private final boolean frozen;

    private DtcStructureConnectorProviderRegistry(TreeMap<String, Provider> providers, boolean frozen) {
        this.providers = providers;
        this.frozen = frozen;
    }

    public static DtcStructureConnectorProviderRegistry global() {
        return GLOBAL;
    }

    public synchronized void register(String providerId, Provider provider) {
        if (frozen) throw new IllegalStateException("Connector provider registry is frozen");
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(provider, "provider");
        if (providers.putIfAbsent(providerId, provider) != null) {
            throw new IllegalStateException("Duplicate connector provider " + providerId);
        }
    }

    /** An immutable copy of the providers registered now. */
    public synchronized DtcStructureConnectorProviderRegistry freeze() {
        return frozen ? this : new DtcStructureConnectorProviderRegistry(new TreeMap<>(providers), true);
    }

    public synchronized Map<String, Provider> providers() {
        return Map.copyOf(providers);
    }

    /** Lowercase hex SHA-256 over the sorted provider ids and their versions. */
    public synchronized String fingerprint() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("DTC-CONNECTOR-PROVIDERS\0V1\0".getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, Provider> entry : providers.entrySet()) {
                digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(Integer.toString(entry.getValue().version()).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** All targets of all providers, in provider order. */
    public synchronized DtcStructureConnectorSnapshot snapshot() {
        List<DtcStructureConnectorSnapshot.Target> targets = new ArrayList<>();
        for (Provider provider : providers.values()) targets.addAll(provider.targets());
        return new DtcStructureConnectorSnapshot(DtcStructureConnectorSnapshot.SCHEMA_VERSION, fingerprint(), targets);
    }
}
