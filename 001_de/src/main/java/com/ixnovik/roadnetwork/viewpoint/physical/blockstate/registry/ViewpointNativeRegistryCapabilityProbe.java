/*
 * Checks whether a live server level's block registry can build the block states that a prepared
 * probe schedule asks for, and issues a prepared capability holding one chosen attempt per palette
 * key. It first reserves a work budget from the schedule's counts (Meter.reserve with
 * requiredWorkUnits), and only then captures a Context of level, server, registry access and
 * calling thread, which is rechecked before and after each attempt. A single cursor walks the
 * schedule's attempts, so each key's attempts must be contiguous and in the same order as the
 * palette keys. Every result, success or failure, carries a receipt built by the Meter from the
 * counters it gathered.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.PreparedViewpointBlockStateProbeSchedule;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.ViewpointBlockStateProbeAttempt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class ViewpointNativeRegistryCapabilityProbe {

    /**
     * Token whose constructor is private, so only code inside this class can create one; it is
     * passed to PreparedViewpointNativeRegistryCapability.issue.
     */
    static final class CapabilityIssueProof implements
            PreparedViewpointNativeRegistryCapability.IssueProof {
        private CapabilityIssueProof() {
        }
    }

    /**
     * Same pattern as CapabilityIssueProof, for ViewpointNativeRegistryCandidateSelection.issue.
     */
    static final class SelectionIssueProof implements
            ViewpointNativeRegistryCandidateSelection.IssueProof {
        private SelectionIssueProof() {
        }
    }

    /**
     * One shared instance of each token serves every probe call.
     */
    private static final CapabilityIssueProof CAPABILITY_ISSUER =
            new CapabilityIssueProof();

    private static final SelectionIssueProof SELECTION_ISSUER =
            new SelectionIssueProof();

    private ViewpointNativeRegistryCapabilityProbe() {
    }

    /**
     * Weighted sum of work counts on top of a fixed charge, with every step overflow-checked: 8
     * per group attempt, 4 per form, expanded probe and native lookup, and 2 per property check.
     * Example: forms 2, attempts 3, probes 5, lookups 3 and checks 10 give 32+8+24+20+12+20 = 116.
     * Negative input throws IllegalArgumentException and overflow throws ArithmeticException.
     * Meter uses it both for the up-front reservation and for the work actually used.
     */
    public static long requiredWorkUnits(
            int forms,
            int groupAttempts,
            long expandedFormCandidateProbes,
            int nativeLookups,
            long propertyChecks
    ) {
        if (forms < 0
                || groupAttempts < 0
                || expandedFormCandidateProbes < 0
                || nativeLookups < 0
                || propertyChecks < 0
        ) {
            throw new IllegalArgumentException(
                    "NEGATIVE_VIEWPOINT_NATIVE_REGISTRY_WORK_COUNT"
            );
        }
        // A flat 32 units are charged even when every count is zero.
        long fixedAdmissionWork =
                8L * 4L;
        long work = fixedAdmissionWork;
        work = Math.addExact(
                work,
                Math.multiplyExact(4L, forms)
        );
        work = Math.addExact(
                work,
                Math.multiplyExact(8L, groupAttempts)
        );
        work = Math.addExact(
                work,
                Math.multiplyExact(4L, expandedFormCandidateProbes)
        );
        work = Math.addExact(
                work,
                Math.multiplyExact(4L, nativeLookups)
        );
        return Math.addExact(
                work,
                Math.multiplyExact(2L, propertyChecks)
        );
    }

    /**
     * Failures are checked in this order: budget, context capture, block registry, context changes
     * during the walk, keys with no supported attempt, and finally any RuntimeException. Only full
     * success returns a present capability.
     */
    public static ViewpointNativeRegistryCapabilityResult probe(
            PreparedViewpointBlockStateProbeSchedule schedule,
            ServerLevel level,
            ViewpointNativeRegistryCapabilityLimits limits
    ) {
        Objects.requireNonNull(schedule, "schedule");
        Objects.requireNonNull(limits, "limits");
        // The budget check uses only the schedule and limits, so LIMIT_EXCEEDED can be returned
        // before the level is even looked at, including when it is null.
        Meter meter = new Meter(schedule, limits);
        if (!meter.reserve()) {
            return meter.failure(
                    ViewpointNativeRegistryCapabilityFailure.LIMIT_EXCEEDED
            );
        }
        // capture returns null for a null level, for an exception, or for a context that fails
        // valid().
        Context context = Context.capture(level);
        if (context == null) {
            return meter.failure(
                    ViewpointNativeRegistryCapabilityFailure.INVALID_NATIVE_CONTEXT
            );
        }
        Registry<Block> blocks = resolveBlocks(context);
        // Resolving the registry calls into the level's objects, so validity is checked again
        // before any attempt runs.
        if (blocks == null || !context.valid()) {
            return meter.failure(
                    ViewpointNativeRegistryCapabilityFailure.BLOCK_REGISTRY_UNAVAILABLE
            );
        }
        List<ViewpointNativeRegistryCandidateSelection> selections =
                new ArrayList<>();
        List<ViewpointBlockStateProbeAttempt> attempts =
                schedule.attempts();
        // The cursor is shared across keys; attempts are consumed strictly in list order and never
        // revisited.
        int cursor = 0;
        try {
            for (ViewpointBlockStatePalette.Key key : schedule.sourceDemand()
                    .palette()
                    .keys()
            ) {
                boolean selected = false;
                while (cursor < attempts.size()
                        && attempts.get(cursor)
                        .paletteKey()
                        .equals(key)
                ) {
                    // Checked before each attempt so no native lookup runs once the server, level,
                    // registry access or thread no longer match the captured context.
                    if (!context.valid()) {
                        return meter.failure(
                                ViewpointNativeRegistryCapabilityFailure
                                        .NATIVE_CONTEXT_CHANGED
                        );
                    }
                    ViewpointBlockStateProbeAttempt attempt =
                            attempts.get(cursor++);
                    meter.attemptsVisited++;
                    // The first attempt whose whole group passes is selected and the break leaves
                    // the cursor just past it; later attempts for the same key are not probed.
                    if (supportsWholeGroup(blocks, attempt, meter)) {
                        selected = true;
                        selections.add(
                                ViewpointNativeRegistryCandidateSelection.issue(
                                        SELECTION_ISSUER,
                                        attempt
                                )
                        );
                        break;
                    }
                    // A rejected attempt ran native calls, so the context is confirmed again
                    // before trying the next one.
                    if (!context.valid()) {
                        return meter.failure(
                                ViewpointNativeRegistryCapabilityFailure
                                        .NATIVE_CONTEXT_CHANGED
                        );
                    }
                }
                // Skips the rest of this key's attempts so the next key's loop starts at its own
                // attempts; without it the next key would see a mismatch and select nothing.
                while (cursor < attempts.size()
                        && attempts.get(cursor)
                        .paletteKey()
                        .equals(key)
                ) {
                    cursor++;
                }
                // One unsupported key fails the whole probe; selections already made are
                // discarded, since failure reports zero groups.
                if (!selected) {
                    return meter.failure(
                            ViewpointNativeRegistryCapabilityFailure
                                    .NO_SUPPORTED_CANDIDATE
                    );
                }
            }
            if (!context.valid()) {
                return meter.failure(
                        ViewpointNativeRegistryCapabilityFailure
                                .NATIVE_CONTEXT_CHANGED
                );
            }
            // Selections are in palette key order here, one per key.
            String selectionIndexRoot =
                    PreparedViewpointNativeRegistryCapability
                            .selectionIndexRoot(selections);
            ViewpointNativeRegistryCapabilityReceipt receipt =
                    meter.receipt(
                            ViewpointNativeRegistryCapabilityFailure.NONE,
                            selections.size(),
                            selectionIndexRoot
                    );
            // The captured level, server, registry access and owner thread travel with the
            // capability along with the schedule, limits and receipt.
            PreparedViewpointNativeRegistryCapability prepared =
                    PreparedViewpointNativeRegistryCapability.issue(
                            CAPABILITY_ISSUER,
                            schedule,
                            limits,
                            receipt,
                            selections,
                            context.level,
                            context.server,
                            context.registryAccess,
                            context.ownerThread
                    );
            return new ViewpointNativeRegistryCapabilityResult(
                    Optional.of(prepared),
                    ViewpointNativeRegistryCapabilityFailure.NONE,
                    receipt
            );
        } catch (RuntimeException exception) {
            return meter.failure(
                    ViewpointNativeRegistryCapabilityFailure
                            .PROBE_INVARIANT_MISMATCH
            );
        }
    }

    /**
     * Returns null both when the lookup yields an empty Optional and when it throws, and probe
     * maps both to BLOCK_REGISTRY_UNAVAILABLE.
     */
    private static Registry<Block> resolveBlocks(Context context) {
        try {
            return context.registryAccess.m_6632_(
                            Registries.f_256747_
                    )
                    .orElse(null);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Decides one attempt: parse the candidate's block id, fetch the block from the registry,
     * require that m_7981_ reports the same id back for that block, take its state definition and
     * base state, then require every requirement to pass supportsForm. One native lookup is
     * counted before any work, so attempts with an unparsable id still count. Any RuntimeException
     * just rejects this attempt instead of failing the probe.
     */
    private static boolean supportsWholeGroup(
            Registry<Block> blocks,
            ViewpointBlockStateProbeAttempt attempt,
            Meter meter
    ) {
        meter.nativeLookups++;
        try {
            ResourceLocation id = ResourceLocation.m_135820_(
                    attempt.candidate().blockId()
            );
            if (id == null) {
                return false;
            }
            Block block = blocks.m_7745_(id);
            if (block == null || !id.equals(blocks.m_7981_(block))) {
                return false;
            }
            StateDefinition<Block, BlockState> definition =
                    block.m_49965_();
            BlockState base = block.m_49966_();
            // The base state must report this same block through m_60734_, checked by reference.
            if (definition == null || base == null || base.m_60734_() != block) {
                return false;
            }
            // Every requirement starts again from the untouched base state; the first one that
            // fails rejects the attempt and leaves the rest unprobed.
            for (ViewpointBlockStateProbeRequirement requirement :
                    attempt.requirements()
            ) {
                if (!supportsForm(
                        definition,
                        base,
                        attempt.candidate(),
                        requirement,
                        meter
                )) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Applies the candidate's invariant properties to the base state in map order, one property
     * check each, then runs the extra test for its transform policy. A missing property or an
     * unaccepted value yields null and rejects the form. The checks here match the weights in
     * reserve: none for EXACT_INVARIANT, one for HORIZONTAL_STAIR and up to five for
     * NEIGHBOR_DERIVED_GUARD.
     */
    private static boolean supportsForm(
            StateDefinition<Block, BlockState> definition,
            BlockState base,
            ViewpointBlockStatePalette.Candidate candidate,
            ViewpointBlockStateProbeRequirement requirement,
            Meter meter
    ) {
        BlockState state = base;
        for (Map.Entry<String, String> entry :
                candidate.invariantProperties().entrySet()
        ) {
            state = apply(
                    state,
                    definition,
                    entry.getKey(),
                    entry.getValue(),
                    meter
            );
            if (state == null) {
                return false;
            }
        }
        return switch (candidate.transformPolicy()) {
            case EXACT_INVARIANT -> true;
            case HORIZONTAL_STAIR -> {
                // An absent ascending direction makes orElseThrow throw; supportsWholeGroup
                // catches it and rejects the attempt. The enum name is lowercased with Locale.ROOT
                // so the value does not depend on the default locale.
                String value = requirement.materialForm()
                        .ascendingDirection()
                        .orElseThrow()
                        .name()
                        .toLowerCase(Locale.ROOT);
                Property<?> property =
                        definition.m_61081_("facing");
                meter.propertyChecks++;
                // The facing property must accept the value, the parsed value must be a Direction,
                // and it must still apply on top of the state that already carries the invariants.
                yield property != null
                        && !property.m_6215_(value).isEmpty()
                        && property.m_6215_(value).orElseThrow()
                        instanceof Direction
                        && applyKnown(state, property, value) != null;
            }
            case NEIGHBOR_DERIVED_GUARD -> {
                boolean supported = true;
                // Each of the five names must be a BooleanProperty that accepts both "true" and
                // "false". The break stops at the first failure, so one to five checks are
                // counted.
                for (String name : List.of(
                        "north",
                        "east",
                        "south",
                        "west",
                        "up"
                )) {
                    meter.propertyChecks++;
                    Property<?> property =
                            definition.m_61081_(name);
                    if (!(property instanceof BooleanProperty)
                            || property.m_6215_("true").isEmpty()
                            || property.m_6215_("false").isEmpty()
                    ) {
                        supported = false;
                        break;
                    }
                }
                yield supported;
            }
        };
    }

    /**
     * Counts a property check even when the property is missing.
     */
    private static BlockState apply(
            BlockState state,
            StateDefinition<Block, BlockState> definition,
            String name,
            String value,
            Meter meter
    ) {
        meter.propertyChecks++;
        return applyKnown(
                state,
                definition.m_61081_(name),
                value
        );
    }

    /**
     * The type parameter ties the property to its parsed value so m_61124_ can be called; callers
     * pass Property<?> and the wildcard is captured here. Returns null when the property is null
     * or m_6215_ gives an empty Optional.
     */
    private static <T extends Comparable<T>> BlockState applyKnown(
            BlockState state,
            Property<T> property,
            String value
    ) {
        if (property == null) {
            return null;
        }
        return property.m_6215_(value)
                .map(typed -> state.m_61124_(property, typed))
                .orElse(null);
    }

    /**
     * Snapshot taken on the calling thread and compared later by reference, so any swapped server,
     * level or registry access counts as a change.
     */
    private record Context(
            ServerLevel level,
            MinecraftServer server,
            RegistryAccess registryAccess,
            Thread ownerThread
    ) {
        /**
         * Reads server and registry access from the level once; a context that already fails
         * valid() is discarded.
         */
        private static Context capture(ServerLevel level) {
            if (level == null) {
                return null;
            }
            try {
                Context context = new Context(
                        level,
                        level.m_7654_(),
                        level.m_9598_(),
                        Thread.currentThread()
                );
                return context.valid() ? context : null;
            } catch (RuntimeException exception) {
                return null;
            }
        }

        /**
         * Requires the current thread to be the capturing thread, m_18695_ and m_130010_ to hold,
         * m_129918_ not to hold, and the level to still point at the same server and registry
         * access. The server looked up by the level's own key must also return this exact level.
         * Any exception counts as invalid.
         */
        private boolean valid() {
            try {
                return level != null
                        && server != null
                        && registryAccess != null
                        && ownerThread == Thread.currentThread()
                        && server.m_18695_()
                        && server.m_130010_()
                        && !server.m_129918_()
                        && level.m_7654_() == server
                        && server.m_129880_(level.m_46472_()) == level
                        && level.m_9598_() == registryAccess;
            } catch (RuntimeException exception) {
                return false;
            }
        }
    }

    /**
     * Holds the budget reservation and the live counters that probe and its helpers increment;
     * both receipts and failures are built from it.
     */
    private static final class Meter {
        private final PreparedViewpointBlockStateProbeSchedule schedule;
        private final ViewpointNativeRegistryCapabilityLimits limits;
        private int attemptsVisited;
        /**
         * Grows in step with attemptsVisited, since supportsWholeGroup runs once per visited
         * attempt.
         */
        private int nativeLookups;
        private long propertyChecks;
        /**
         * Stays zero when reserve returns before computing it or on overflow; receipt then reports
         * zero used work.
         */
        private long reservedWorkUnits;

        private Meter(
                PreparedViewpointBlockStateProbeSchedule schedule,
                ViewpointNativeRegistryCapabilityLimits limits
        ) {
            this.schedule = schedule;
            this.limits = limits;
        }

        /**
         * Rejects a schedule over any limit before doing native work. attemptCount is checked
         * against both group attempts and native lookups, because each attempt makes exactly one
         * lookup. The expected property checks are each attempt's requirementCount times its
         * invariant count plus policy weight, the most supportsForm can count. Example: 3
         * requirements, 2 invariants and NEIGHBOR_DERIVED_GUARD reserve 3*(2+5) = 21 checks.
         * Overflow returns false.
         */
        private boolean reserve() {
            if (schedule.sourceDemand().formCount()
                    > limits.maxForms()
                    || schedule.attemptCount()
                    > limits.maxGroupAttempts()
                    || schedule.expandedFormCandidateProbes()
                    > limits.maxExpandedProbes()
                    || schedule.attemptCount()
                    > limits.maxNativeLookups()
            ) {
                return false;
            }
            long expectedPropertyChecks = 0L;
            try {
                for (ViewpointBlockStateProbeAttempt attempt :
                        schedule.attempts()
                ) {
                    int policyWeight = switch (
                            attempt.candidate().transformPolicy()
                    ) {
                        case EXACT_INVARIANT -> 0;
                        case HORIZONTAL_STAIR -> 1;
                        case NEIGHBOR_DERIVED_GUARD -> 5;
                    };
                    expectedPropertyChecks =
                            Math.addExact(
                                    expectedPropertyChecks,
                                    Math.multiplyExact(
                                            (long) attempt.requirementCount(),
                                            attempt.candidate()
                                                    .invariantProperties()
                                                    .size()
                                                    + policyWeight
                                    )
                            );
                }
                reservedWorkUnits = requiredWorkUnits(
                        schedule.sourceDemand().formCount(),
                        schedule.attemptCount(),
                        schedule.expandedFormCandidateProbes(),
                        schedule.attemptCount(),
                        expectedPropertyChecks
                );
            } catch (ArithmeticException exception) {
                return false;
            }
            return expectedPropertyChecks
                    <= limits.maxPropertyChecks()
                    && reservedWorkUnits <= limits.maxWorkUnits();
        }

        /**
         * Used work is recomputed with requiredWorkUnits from the attempts, lookups and checks
         * actually counted, but forms and expanded probes still come from the schedule. Example: 2
         * forms, 5 probes, 1 attempt, 1 lookup and 3 checks give 32+8+8+20+4+6 = 78.
         */
        private ViewpointNativeRegistryCapabilityReceipt receipt(
                ViewpointNativeRegistryCapabilityFailure failure,
                int selectedGroups,
                String selectionIndexRoot
        ) {
            long usedWorkUnits = reservedWorkUnits == 0L
                    ? 0L
                    : requiredWorkUnits(
                            schedule.sourceDemand().formCount(),
                            attemptsVisited,
                            schedule.expandedFormCandidateProbes(),
                            nativeLookups,
                            propertyChecks
                    );
            return new ViewpointNativeRegistryCapabilityReceipt(
                    failure,
                    schedule.sourceDemand().formCount(),
                    schedule.attemptCount(),
                    schedule.expandedFormCandidateProbes(),
                    attemptsVisited,
                    nativeLookups,
                    propertyChecks,
                    reservedWorkUnits,
                    usedWorkUnits,
                    selectedGroups,
                    schedule.rootSha256(),
                    limits.rootSha256(),
                    selectionIndexRoot
            );
        }

        /**
         * Failures never expose partial work: no capability, zero selected groups and the
         * selection root of an empty list.
         */
        private ViewpointNativeRegistryCapabilityResult failure(
                ViewpointNativeRegistryCapabilityFailure failure
        ) {
            return new ViewpointNativeRegistryCapabilityResult(
                    Optional.empty(),
                    failure,
                    receipt(
                            failure,
                            0,
                            PreparedViewpointNativeRegistryCapability
                                    .selectionIndexRoot(List.of())
                    )
            );
        }
    }
}
