/*
 * A two-step reload listener. The prepare step compiles a selected-pack manifest from the resource
 * manager and keeps both in a Prepared record. The apply step checks that it got back the same
 * ResourceManager instance, asks the coordinator for a staged or invalid result, and keeps only
 * the first one. Later, appliedStage and observeTagsApplied read that result, and
 * observeTagsApplied pairs it once with the frozen tag registries. The constructor refuses an
 * attempt that was made for a different owner resources object.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Minecraft-owned apply stage. The prepared manifest is allocated by the compiler; the listener is
 * bound to the exact owner resources and reload attempt, and hands the applied stage to the
 * coordinator.
 */
final class V9RuntimeLoadGenerationReloadListener
        extends SimplePreparableReloadListener<V9RuntimeLoadGenerationReloadListener.Prepared> {
    private final V9RuntimeLoadGenerationCoordinator coordinator;
    private final ReloadableServerResources ownerResources;
    private final V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt;
    /**
     * Set only by the apply step, and only the first result is kept.
     */
    private final AtomicReference<V9RuntimeLoadGenerationCoordinator.StageResult> appliedStage =
            new AtomicReference<>();
    /**
     * Stays null until observeTagsApplied succeeds, and is set at most once after that.
     */
    private final AtomicReference<TagsObservation> tagsObservation = new AtomicReference<>();

    V9RuntimeLoadGenerationReloadListener(
            V9RuntimeLoadGenerationCoordinator coordinator,
            ReloadableServerResources ownerResources,
            V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt) {
        this.coordinator = Objects.requireNonNull(coordinator, "runtime load-generation coordinator");
        this.ownerResources = Objects.requireNonNull(ownerResources, "reloadable server resources owner");
        this.attempt = Objects.requireNonNull(attempt, "runtime reload attempt");
        // This is an identity check, not equals, so an attempt made for another
        // ReloadableServerResources instance is refused even if the two would compare equal.
        if (attempt.ownerResources() != ownerResources) {
            throw new IllegalArgumentException(
                    "reload attempt is not bound to the exact listener owner resources");
        }
    }

    @Override
    protected Prepared m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        Objects.requireNonNull(resourceManager, "reload resource manager");
        // The compiled manifest travels with the resource manager that produced it, so the apply
        // step can confirm that both phases used the same instance.
        return new Prepared(
                resourceManager, V9SelectedPackManifestCompiler.compile(resourceManager));
    }

    @Override
    protected void m_5787_(
            Prepared prepared,
            ResourceManager resourceManager,
            ProfilerFiller profiler) {
        Objects.requireNonNull(prepared, "prepared selected-pack stage");
        Objects.requireNonNull(resourceManager, "reload resource manager");
        V9RuntimeLoadGenerationCoordinator.StageResult staged;
        // If the instances differ, the mismatch is recorded as this attempt's stage through the
        // coordinator instead of being thrown.
        if (prepared.resourceManager() != resourceManager) {
            staged = coordinator.invalidStage(
                    attempt,
                    this,
                    resourceManager,
                    "prepare/apply did not receive the exact same ResourceManager identity");
        } else {
            staged = coordinator.stage(attempt, this, resourceManager, prepared.manifestResult());
        }
        // The first apply wins, so a repeated apply call cannot replace a stage the coordinator
        // has already issued.
        appliedStage.compareAndSet(null, staged);
    }

    V9RuntimeLoadGenerationCoordinator coordinator() {
        return coordinator;
    }

    ReloadableServerResources ownerResources() {
        return ownerResources;
    }

    V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt() {
        return attempt;
    }

    V9RuntimeLoadGenerationCoordinator.StageResult appliedStage() {
        V9RuntimeLoadGenerationCoordinator.StageResult staged = appliedStage.get();
        // Before any apply has run, this returns the coordinator's not-applied result for this
        // attempt and listener instead of exposing null.
        return staged != null ? staged : coordinator.notAppliedStage(attempt, this);
    }

    boolean observeTagsApplied(RegistryAccess.Frozen frozenRegistries) {
        Objects.requireNonNull(frozenRegistries, "frozen tag-update registries");
        // Returns true only for the first call; later calls leave the earlier observation in place
        // and return false.
        return tagsObservation.compareAndSet(
                null, new TagsObservation(frozenRegistries, appliedStage()));
    }

    TagsObservation tagsObservation() {
        return tagsObservation.get();
    }

    /** The resource manager and compiler manifest from the preparation phase; both are required. */
    record Prepared(
            ResourceManager resourceManager,
            V9SelectedPackManifestCompiler.Result manifestResult) {
        Prepared {
            Objects.requireNonNull(resourceManager, "prepared resource manager");
            Objects.requireNonNull(manifestResult, "compiler-issued manifest result");
        }
    }

    /** First observed tag-update registries together with the stage result at that moment. */
    record TagsObservation(
            RegistryAccess.Frozen registries,
            V9RuntimeLoadGenerationCoordinator.StageResult stageResult) {
        TagsObservation {
            Objects.requireNonNull(registries, "observed frozen registries");
            Objects.requireNonNull(stageResult, "observed reload stage");
        }
    }
}
