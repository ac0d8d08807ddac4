/*
 * Tracks one admitted structure-template placement per thread in a Frame held in a ThreadLocal.
 * place admits a frame only when the placement is clipped to exactly the current generation
 * chunk's column, then runs the supplied native placement. nativeBody and principalCell are
 * entered from inside that placement and check, by identity against the frame, that they belong to
 * the same call. When a principal cell writes a vending-machine block and the chunk then holds
 * exactly that state, principalCell passes the prior and placed states to
 * DtcV4SalvageOriginBridge.record. The expected order is place, then one nativeBody, then
 * principalCell calls inside that body; any mismatch sets poisoned, which blocks further recording
 * but never skips the native call.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.compat.DecorStandIns;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Tracks one admitted structure-template placement per thread and records the
 * salvage origin of vending-machine blocks written by its principal cells.
 * Any call that does not match the admitted frame poisons it; the native
 * placement always runs.
 */
public final class DtcV4TemplateSalvageWriteScope {
    /**
     * Frame of the placement running on this thread; null outside an admitted placement.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private DtcV4TemplateSalvageWriteScope() {}

    static boolean place(
            StructureTemplate template, ServerLevelAccessor region,
            DtcV4CatalogTemplatePlan.ChunkKey chunk, BlockPos position,
            BlockPos referencePos, StructurePlaceSettings settings,
            RandomSource random, int flags, BooleanSupplier placement) {
        Objects.requireNonNull(placement, "native placement");
        Frame active = ACTIVE.get();
        // A nested place call poisons the outer frame and runs untracked, so no origin is recorded
        // for the rest of the outer placement.
        if (active != null) {
            active.poisoned = true;
            return placement.getAsBoolean();
        }
        Frame frame;
        // Any admission failure, including LinkageError, falls back to an untracked placement.
        try {
            frame = admit(template, region, chunk, position, referencePos, settings, random, flags);
        } catch (LinkageError | RuntimeException reflectedSiteRejected) {
            frame = null;
        }
        if (frame == null) return placement.getAsBoolean();

        ACTIVE.set(frame);
        try {
            return placement.getAsBoolean();
        } finally {
            // Runs in finally, so a throwing placement still closes the frame and leaves the
            // thread with no active frame. The closed flag also makes any retained reference fail
            // currentCall.
            frame.closed = true;
            frame.pendingBody = false;
            frame.inBody = false;
            frame.inCell = false;
            ACTIVE.remove();
        }
    }

    /**
     * Runs the native template body. Under an active frame, the body is tracked only on its first
     * entry for the matching call, with validOrigin requiring a StructureTemplate lookup. A second
     * body entry, a mismatch, or an entry from inside a cell poisons the frame.
     */
    @SuppressWarnings("unused")
    public static boolean nativeBody(
            StructureTemplate template, ServerLevelAccessor region, BlockPos position,
            BlockPos referencePos, StructurePlaceSettings settings, RandomSource random,
            int flags, MethodHandles.Lookup lookup, BooleanSupplier vanillaPlacement) {
        Objects.requireNonNull(vanillaPlacement, "native template body");
        Frame frame = ACTIVE.get();
        if (frame == null) return vanillaPlacement.getAsBoolean();
        if (!validOrigin(lookup) || !currentCall(frame, template, region, position,
                referencePos, settings, random, flags)
                || !frame.pendingBody || frame.inBody || frame.inCell) {
            frame.poisoned = true;
            return vanillaPlacement.getAsBoolean();
        }
        // pendingBody is cleared before the body runs, so a second body entry in the same
        // placement is refused.
        frame.pendingBody = false;
        frame.inBody = true;
        try {
            return vanillaPlacement.getAsBoolean();
        } finally {
            frame.inBody = false;
            frame.pendingBody = false;
        }
    }

    /**
     * Wraps the native write of one cell. The native* parameters and updateFlags describe the
     * write, and the entry* parameters must identify the admitted call. The write is tracked only
     * inside the body and outside another cell.
     */
    @SuppressWarnings("unused")
    public static boolean principalCell(
            StructureTemplate template, ServerLevelAccessor nativeTarget, BlockPos nativePos,
            BlockState nativeState, int updateFlags, ServerLevelAccessor entryRegion,
            BlockPos entryPosition, BlockPos referencePos, StructurePlaceSettings settings,
            RandomSource random, int entryFlags, MethodHandles.Lookup lookup,
            BooleanSupplier vanillaCall) {
        Objects.requireNonNull(vanillaCall, "native principal cell");
        Frame frame = ACTIVE.get();
        if (frame == null) return vanillaCall.getAsBoolean();

        // Beyond matching the entry call, the write must target the frame's own region with the
        // frame's own flags.
        boolean exactCall = validOrigin(lookup) && currentCall(
                frame, template, entryRegion, entryPosition, referencePos, settings, random, entryFlags)
                && nativeTarget == frame.region && updateFlags == frame.flags;
        if (!exactCall || !frame.inBody || frame.pendingBody || frame.inCell) {
            frame.poisoned = true;
            return vanillaCall.getAsBoolean();
        }

        // inCell is set before the pre-read, so a nested principal-cell call during this write is
        // refused and poisons the frame.
        frame.inCell = true;
        BlockPos expectedPos = null;
        BlockState oldState = null;
        try {
            try {
                // The pre-read happens only for non-null writes that pass the clip box's m_71051_
                // test, lie in the chunk context, are permitted by the session, and are vending
                // machines. Otherwise oldState stays null and recording is skipped.
                if (nativePos != null && nativeState != null
                        && frame.clip.m_71051_(nativePos)
                        && frame.context.contains(nativePos)
                        && DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                                frame.region, frame.generator, nativePos)
                        && isVendingMachine(nativeState)) {
                    // expectedPos is derived from nativePos and is compared again after the write.
                    expectedPos = nativePos.m_7949_();
                    oldState = frame.context.currentChunk().m_8055_(expectedPos);
                }
            } catch (LinkageError | RuntimeException preauthorizationHookFailed) {
                // A failure here poisons the frame, but the native call below still runs.
                frame.poisoned = true;
            }

            boolean nativeResult = vanillaCall.getAsBoolean();
            // Recording requires a successful write and a pre-read state. It is skipped when
            // oldState passes m_60713_ for the placed state's m_60734_.
            if (nativeResult && oldState != null && !oldState.m_60713_(nativeState.m_60734_())) {
                // Record the origin only if the chunk now holds exactly the state
                // that was placed at the pre-read position.
                try {
                    // The admission conditions are checked again after the write, because the
                    // native call may have changed the settings, the chunk context or the active
                    // frame.
                    if (currentCall(frame, template, entryRegion, entryPosition, referencePos,
                            settings, random, entryFlags)
                            && frame.inBody && frame.inCell
                            && nativePos.equals(expectedPos)
                            && frame.clip.m_71051_(expectedPos)
                            && DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                                    frame.region, frame.generator, expectedPos)
                            && frame.context.currentChunk().m_8055_(expectedPos) == nativeState) {
                        DtcV4SalvageOriginBridge.record(
                                frame.context, expectedPos, oldState, nativeState);
                    }
                } catch (LinkageError | RuntimeException ownerSinkUnavailable) {
                    // The placement result stands; only the origin record is skipped.
                    frame.poisoned = true;
                }
            }
            return nativeResult;
        } finally {
            // Reset in finally, so a throwing native write does not leave the frame marked as
            // inside a cell.
            frame.inCell = false;
        }
    }

    /**
     * Returns a frame only when every argument is non-null and this thread holds the template's
     * monitor. The accessor must be a WorldGenRegion with an active template context for the
     * requested chunk. The clip box must match the context's x/z span and the region's vertical
     * limits as written here, and the session must permit a write at the clip's minimum corner.
     * Otherwise it returns null.
     */
    private static Frame admit(
            StructureTemplate template, ServerLevelAccessor regionAccessor,
            DtcV4CatalogTemplatePlan.ChunkKey chunk, BlockPos position,
            BlockPos referencePos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (template == null || !Thread.holdsLock(template)
                || !(regionAccessor instanceof WorldGenRegion region)
                || chunk == null || position == null || referencePos == null
                || settings == null || random == null) return null;
        DtcV4MaterializationSessions.CurrentChunkContext context =
                DtcV4MaterializationSessions.activeTemplateContext(region);
        if (context == null || chunk.x() != context.currentChunkPos().f_45578_
                || chunk.z() != context.currentChunkPos().f_45579_) return null;
        BoundingBox clip = settings.m_74409_();
        // Admit only when the clip box spans exactly the current chunk's column.
        if (clip == null || clip.m_162395_() != context.minBlockX()
                || clip.m_162399_() != context.maxBlockX()
                || clip.m_162398_() != context.minBlockZ()
                || clip.m_162401_() != context.maxBlockZ()
                || clip.m_162396_() != region.m_141937_()
                || clip.m_162400_() != region.m_151558_() - 1 - 1) return null;
        // The generator is kept so that currentCall can confirm it by identity on later calls.
        ChunkGenerator generator = region.m_6018_().m_7726_().m_8481_();
        BlockPos expectedCell = new BlockPos(clip.m_162395_(), clip.m_162396_(), clip.m_162398_());
        return DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                region, generator, expectedCell)
                ? new Frame(template, region, context, generator, position,
                        referencePos, settings, clip, random, flags) : null;
    }

    /**
     * Compares every argument by identity (==), so an equal but distinct BlockPos or settings
     * object fails. It also requires the frame to be active, open and unpoisoned, on its creating
     * thread with the template lock still held, and with the session context, chunk and generator
     * unchanged. Any exception poisons the frame and yields false.
     */
    private static boolean currentCall(
            Frame frame, StructureTemplate template, ServerLevelAccessor region,
            BlockPos position, BlockPos referencePos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        try {
            return ACTIVE.get() == frame && !frame.closed && !frame.poisoned
                    && frame.thread == Thread.currentThread()
                    && frame.template == template && Thread.holdsLock(template)
                    && frame.region == region
                    && frame.position == position && frame.referencePos == referencePos
                    && frame.random == random && frame.settings == settings && frame.flags == flags
                    && DtcV4MaterializationSessions.activeTemplateContext(frame.region) == frame.context
                    && frame.context.currentChunkPos().equals(frame.region.m_143488_())
                    && frame.context.currentChunk().m_7697_().equals(frame.context.currentChunkPos())
                    && frame.generator == frame.region.m_6018_().m_7726_().m_8481_()
                    && frame.sameSettings();
        } catch (LinkageError | RuntimeException mutatedSettings) {
            frame.poisoned = true;
            return false;
        }
    }

    /**
     * Accepts only a lookup created in StructureTemplate itself, in ORIGINAL mode, with full
     * privilege access, and not carried over from another class (previousLookupClass is null). Any
     * exception counts as invalid.
     */
    private static boolean validOrigin(MethodHandles.Lookup lookup) {
        try {
            return lookup != null && lookup.lookupClass() == StructureTemplate.class
                    && (lookup.lookupModes() & MethodHandles.Lookup.ORIGINAL) != 0
                    && lookup.hasFullPrivilegeAccess() && lookup.previousLookupClass() == null;
        } catch (LinkageError | RuntimeException noPublicOrigin) {
            return false;
        }
    }

    private static boolean isVendingMachine(BlockState state) {
        // Matches only these three table ids from DecorStandIns.tableId; any other value,
        // including null, gives false.
        String table = DecorStandIns.tableId(state);
        return "doomsday_decoration:vendingmachine".equals(table)
                || "doomsday_decoration:vendingmachine_2".equals(table)
                || "doomsday_decoration:vendingmachine_3".equals(table);
    }

    /**
     * Per-placement state. The final fields identify the admitted call, and the mutable flags
     * track the place, body and cell nesting. pendingBody starts true and is cleared at body
     * entry, while poisoned and closed are never reset once set.
     */
    private static final class Frame {
        private final Thread thread = Thread.currentThread();
        private final StructureTemplate template;
        private final WorldGenRegion region;
        private final DtcV4MaterializationSessions.CurrentChunkContext context;
        private final ChunkGenerator generator;
        private final BlockPos position;
        private final BlockPos referencePos;
        private final StructurePlaceSettings settings;
        private final BoundingBox clip;
        private final RandomSource random;
        private final int flags;
        // Snapshot of the clip box and settings, compared again by sameSettings().
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private final Mirror mirror;
        private final Rotation rotation;
        private final BlockPos pivot;
        private final boolean knownShape;
        private final boolean ignoreEntities;
        private final boolean applyWaterlogging;
        private boolean pendingBody = true;
        private boolean inBody;
        private boolean inCell;
        private boolean poisoned;
        private boolean closed;

        /**
         * Snapshots the clip coordinates and setting values at admission so that sameSettings can
         * detect later changes.
         */
        private Frame(
                StructureTemplate template, WorldGenRegion region,
                DtcV4MaterializationSessions.CurrentChunkContext context,
                ChunkGenerator generator, BlockPos position, BlockPos referencePos,
                StructurePlaceSettings settings, BoundingBox clip, RandomSource random, int flags) {
            this.template = template;
            this.region = region;
            this.context = context;
            this.generator = generator;
            this.position = position;
            this.referencePos = referencePos;
            this.settings = settings;
            this.clip = clip;
            this.random = random;
            this.flags = flags;
            this.minX = clip.m_162395_(); this.minY = clip.m_162396_(); this.minZ = clip.m_162398_();
            this.maxX = clip.m_162399_(); this.maxY = clip.m_162400_(); this.maxZ = clip.m_162401_();
            this.mirror = settings.m_74401_(); this.rotation = settings.m_74404_();
            this.pivot = settings.m_74407_(); this.knownShape = settings.m_74410_();
            this.ignoreEntities = settings.m_74408_(); this.applyWaterlogging = settings.m_74413_();
        }

        /**
         * Compares the clip box by identity and by its six coordinates, so both a replaced box and
         * a mutated box fail. Mirror, rotation and pivot are compared by identity, and the boolean
         * settings by value.
         */
        private boolean sameSettings() {
            return settings.m_74409_() == clip
                    && clip.m_162395_() == minX && clip.m_162396_() == minY
                    && clip.m_162398_() == minZ && clip.m_162399_() == maxX
                    && clip.m_162400_() == maxY && clip.m_162401_() == maxZ
                    && settings.m_74401_() == mirror && settings.m_74404_() == rotation
                    && settings.m_74407_() == pivot && settings.m_74410_() == knownShape
                    && settings.m_74408_() == ignoreEntities
                    && settings.m_74413_() == applyWaterlogging;
        }
    }
}
