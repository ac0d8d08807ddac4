/*
 * Rejects a datapack reload when the staged biome/worldgen root does not fit the root persisted
 * for the bound natural-city plan. In the prepare phase it skips when there is no server or
 * planning is not READY. Otherwise it runs the native-generation check, computes the candidate
 * root through a CandidateRootFactory and tests it against the persisted digest with the
 * lifecycle's compatibility predicate. A mismatch or a malformed digest throws during preparation,
 * so the reload fails before the apply phase. That phase only null-checks the Verification it
 * receives.
 */
package com.ixnovik.cities.natural.runtime;

import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class NaturalBiomeWorldgenReloadGuard
        extends SimplePreparableReloadListener<NaturalBiomeWorldgenReloadGuard.Verification> {
    /**
     * The digest must be exactly 64 lowercase hex characters; an uppercase digest is rejected, not
     * normalised.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final Supplier<MinecraftServer> activeServer;
    private final NaturalCityPlanningLifecycle lifecycle;
    private final CandidateRootFactory roots;

    public NaturalBiomeWorldgenReloadGuard(
            Supplier<MinecraftServer> activeServer, NaturalCityPlanningLifecycle lifecycle) {
        this(activeServer, lifecycle,
                NaturalBiomeCandidateRoot::sha256);
    }

    /**
     * This package-private constructor lets the root calculation be replaced; the public
     * constructor passes NaturalBiomeCandidateRoot::sha256.
     */
    NaturalBiomeWorldgenReloadGuard(
            Supplier<MinecraftServer> activeServer, NaturalCityPlanningLifecycle lifecycle,
            CandidateRootFactory roots) {
        this.activeServer = Objects.requireNonNull(activeServer, "active server supplier");
        this.lifecycle = Objects.requireNonNull(lifecycle, "natural-city lifecycle");
        this.roots = Objects.requireNonNull(roots, "candidate-root factory");
    }

    @Override
    protected Verification m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        Objects.requireNonNull(resourceManager, "resource manager");
        Objects.requireNonNull(profiler, "profiler");
        MinecraftServer server = activeServer.get();
        // With no active server there is no persisted root to compare with, so the reload passes
        // unchecked.
        if (server == null) return Verification.skipped();
        NaturalCityPlanningResult planning = lifecycle.requireBound(server);
        if (planning.status() != NaturalCityPlanningStatus.READY) return Verification.skipped();
        String persisted = planning.requireField().biomeWorldgenRootSha256();
        lifecycle.verifyNativeGeneration(server, resourceManager);
        // Legacy compatibility data is loaded from the candidate only when this level's generator
        // is not a DtcV4ChunkGenerator that requires a city plan.
        if (!(server.m_129783_().m_7726_().m_8481_() instanceof DtcV4ChunkGenerator
                generator && generator.requiresCityPlan())) {
            LegacyNaturalBiomeWorldgenRootCompatibility.load(resourceManager);
        }
        // The lifecycle supplies the compatibility predicate, so the accepted roots may be broader
        // than exact equality.
        return verifyCandidate(persisted, server, Port211.reloadRegistryLookup(),
                resourceManager, roots, lifecycle.boundWorldgenRootCompatibility(server));
    }

    /**
     * The apply phase changes no state, because every rejection has already happened in
     * preparation. It only requires that preparation returned a Verification.
     */
    @Override
    protected void m_5787_(Verification verification, ResourceManager resourceManager,
                           ProfilerFiller profiler) {
        Objects.requireNonNull(verification, "verification");
    }

    static void requireExactRoot(String persistedSha256, String candidateSha256) {
        requireCompatibleRoot(persistedSha256, candidateSha256, String::equals);
    }

    /**
     * Both digests are format-checked before the predicate runs, so a malformed persisted root
     * fails even under a permissive predicate. The predicate receives persisted first and
     * candidate second.
     */
    static void requireCompatibleRoot(
            String persistedSha256, String candidateSha256, BiPredicate<String, String> compatibility) {
        String persisted = requireSha256(persistedSha256, "persisted");
        String candidate = requireSha256(candidateSha256, "staged reload candidate");
        if (!Objects.requireNonNull(compatibility, "root compatibility")
                .test(persisted, candidate)) {
            throw new IllegalStateException("Datapack reload rejected before apply: staged "
                    + "biome/worldgen SHA-256 root differs from the persisted natural-city root; "
                    + "expected=" + persisted + ", candidate=" + candidate);
        }
    }

    /**
     * This overload accepts only a candidate root identical to the persisted one.
     */
    static Verification verifyCandidate(
            String persistedSha256, MinecraftServer server,
            HolderLookup.Provider candidateLookup, ResourceManager resources,
            CandidateRootFactory roots) {
        return verifyCandidate(persistedSha256, server, candidateLookup, resources, roots,
                String::equals);
    }

    static Verification verifyCandidate(
            String persistedSha256, MinecraftServer server,
            HolderLookup.Provider candidateLookup, ResourceManager resources,
            CandidateRootFactory roots, BiPredicate<String, String> compatibility) {
        Objects.requireNonNull(resources, "candidate resource manager");
        Objects.requireNonNull(roots, "candidate-root factory");
        // The candidate root is computed before the predicate is null-checked, so a null predicate
        // throws only after the factory has run. Server and lookup reach the factory unchecked.
        String candidate = roots.sha256(server, candidateLookup, resources);
        requireCompatibleRoot(persistedSha256, candidate, compatibility);
        return Verification.verified(candidate);
    }

    /**
     * role only labels the error message, such as "persisted" or "staged reload candidate".
     */
    private static String requireSha256(String sha256, String role) {
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            throw new IllegalStateException(role
                    + " biome/worldgen root is not a lowercase SHA-256 digest");
        }
        return sha256;
    }

    /**
     * Invariant: checked is true exactly when rootSha256 is non-null. So verified(null) and a
     * skipped result carrying a digest both throw IllegalArgumentException.
     */
    record Verification(boolean checked, String rootSha256) {
        Verification {
            if (checked != (rootSha256 != null)) {
                throw new IllegalArgumentException("Exactly checked reload verifications carry a root");
            }
        }
        static Verification skipped() { return new Verification(false, null); }
        static Verification verified(String sha256) { return new Verification(true, sha256); }
    }

    @FunctionalInterface
    interface CandidateRootFactory {
        /**
         * The signature matches NaturalBiomeCandidateRoot.sha256, so that method can be passed as
         * a method reference.
         */
        String sha256(MinecraftServer server, HolderLookup.Provider lookup,
                      ResourceManager resources);
    }
}
