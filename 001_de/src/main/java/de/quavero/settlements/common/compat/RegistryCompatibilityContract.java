/*
 * Compares the blocks a contract requires with what the running registry reports, and collects
 * every mismatch as a readable problem instead of stopping at the first. verify first validates
 * the tracked namespaces. It then walks the requirements in order, drops foreign and repeated ids,
 * counts the rest per namespace and inspects only ids whose namespace is loaded. The caller
 * supplies both lookups as functions, so the class holds no state and returns an immutable
 * Verification.
 */
package de.quavero.settlements.common.compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Checks that the blocks an object contract names exist in the loaded registry with the expected
 * block-entity shape. Only tracked namespaces take part; a tracked namespace whose mod is not
 * loaded is reported as unloaded and its requirements are skipped.
 */
public final class RegistryCompatibilityContract {
    private RegistryCompatibilityContract() {}

    public enum BlockEntityExpectation {
        REQUIRE_ABSENT,
        REQUIRE_PRESENT_NATIVE
    }

    public record Requirement(String registryId, BlockEntityExpectation blockEntity) {
        public Requirement {
            Objects.requireNonNull(registryId, "registryId");
            Objects.requireNonNull(blockEntity, "blockEntity");
            // An id needs a colon after at least one character and before the last: "mod:block"
            // passes, while "block", ":block" and "mod:" throw.
            if (registryId.indexOf(':') <= 0 || registryId.indexOf(':') == registryId.length() - 1) {
                throw new IllegalArgumentException("requirement id must be namespaced: " + registryId);
            }
        }

        public String namespace() {
            // Everything before the first colon; the constructor guarantees it is non-empty.
            return registryId.substring(0, registryId.indexOf(':'));
        }
    }

    /** What the registry holds for one id. */
    public record InstalledBlock(boolean present, boolean hasBlockEntity) {
        public static InstalledBlock missing() {
            return new InstalledBlock(false, false);
        }
    }

    public record NamespaceStatus(String namespace, boolean loaded, int requiredBlockCount) {}

    public record Verification(Map<String, NamespaceStatus> namespaces, List<String> problems) {
        public boolean compatible() {
            // Compatible exactly when no problem was recorded; an unloaded namespace on its own
            // never adds one.
            return problems.isEmpty();
        }

        public String incompatibilityMessage() {
            return String.join("; ", problems);
        }
    }

    public static Verification verify(List<String> trackedNamespaces, List<Requirement> requirements,
                                      Predicate<String> namespaceLoaded,
                                      Function<String, InstalledBlock> inspect) {
        Objects.requireNonNull(trackedNamespaces, "trackedNamespaces");
        Objects.requireNonNull(requirements, "requirements");
        Objects.requireNonNull(namespaceLoaded, "namespaceLoaded");
        Objects.requireNonNull(inspect, "inspect");
        // Keyed by tracked namespace in sorted order; each value becomes the requiredBlockCount of
        // its NamespaceStatus.
        Map<String, Integer> counts = new TreeMap<>();
        for (String namespace : trackedNamespaces) {
            // Tracked names must be non-empty runs of lowercase ASCII letters, digits, underscore,
            // dot or hyphen. A bad name or a repeat fails the whole call instead of becoming a
            // problem.
            if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("invalid tracked namespace: " + namespace);
            }
            if (counts.putIfAbsent(namespace, 0) != null) {
                throw new IllegalArgumentException("duplicate tracked namespace: " + namespace);
            }
        }
        List<String> problems = new ArrayList<>();
        Map<String, BlockEntityExpectation> seen = new LinkedHashMap<>();
        for (Requirement requirement : requirements) {
            String namespace = requirement.namespace();
            if (!counts.containsKey(namespace)) {
                problems.add(requirement.registryId() + " is outside the tracked namespaces");
                continue;
            }
            // The first expectation recorded for an id wins. A repeat with the same expectation is
            // ignored and not counted again; a repeat with the other expectation is a problem.
            BlockEntityExpectation previous = seen.putIfAbsent(requirement.registryId(), requirement.blockEntity());
            if (previous != null) {
                if (previous != requirement.blockEntity()) {
                    problems.add(requirement.registryId() + " is required both with and without a block entity");
                }
                continue;
            }
            counts.merge(namespace, 1, Integer::sum);
            // A requirement of an unloaded namespace still counts towards that namespace's total,
            // but it is never inspected.
            if (!namespaceLoaded.test(namespace)) {
                continue;
            }
            // inspect must answer for every id in a loaded namespace; a null answer throws instead
            // of reading as missing.
            InstalledBlock installed = Objects.requireNonNull(inspect.apply(requirement.registryId()),
                    "installed block");
            if (!installed.present()) {
                problems.add(requirement.registryId() + " is not registered");
            } else if (requirement.blockEntity() == BlockEntityExpectation.REQUIRE_ABSENT && installed.hasBlockEntity()) {
                problems.add(requirement.registryId() + " unexpectedly has a block entity");
            } else if (requirement.blockEntity() == BlockEntityExpectation.REQUIRE_PRESENT_NATIVE
                    && !installed.hasBlockEntity()) {
                problems.add(requirement.registryId() + " has no block entity");
            }
        }
        Map<String, NamespaceStatus> namespaces = new LinkedHashMap<>();
        // The loaded flag comes from a second call to the predicate per namespace, not from the
        // answer seen in the loop.
        counts.forEach((namespace, count) ->
                namespaces.put(namespace, new NamespaceStatus(namespace, namespaceLoaded.test(namespace), count)));
        return new Verification(Map.copyOf(namespaces), List.copyOf(problems));
    }
}
