package com.ixnovik.cities.city.materialization.v4;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Dynamic Trees availability and city tree bridge.
 *
 * <p>An API mismatch ({@link LinkageError}) disables the bridge for the rest
 * of the run; other failures skip only the affected tree or sapling.
 */
public final class DtcV4DynamicTrees {
    /** City tree placement request. */
    public record Site(BlockPos soil, String species, int radius, Direction facing, long codeSeed) {
        /**
         * Radius is bounded inclusively, so 2 and 8 are accepted and 1 or 9 throw.
         */
        public Site(BlockPos soil, String species, int radius, Direction facing, long codeSeed) {
            Objects.requireNonNull(soil, "tree soil");
            Objects.requireNonNull(species, "tree species");
            Objects.requireNonNull(facing, "tree facing");
            if (radius < 2 || radius > 8) throw new IllegalArgumentException("JoCode radius 2..8: " + radius);
            soil = soil.m_7949_(); this.soil = soil; this.species = species;
            this.radius = radius; this.facing = facing; this.codeSeed = codeSeed;
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "dynamictrees";
    /**
     * Null means not yet looked up. Once set, the value is kept for the run. A race between
     * threads only repeats the lookup.
     */
    private static volatile Boolean loaded;
    /**
     * Set only by a LinkageError, and cleared again only by the test hook.
     */
    private static volatile boolean disabled;
    private DtcV4DynamicTrees() {}

    /** True only while the Dynamic Trees mod is loaded and the bridge is enabled. */
    public static boolean dtAvailable() {
        if (disabled) return false;
        Boolean result = loaded;
        if (result == null) {
            ModList list = ModList.get();
            // If ModList is not available yet, the result is cached as false, and the bridge stays
            // off for the rest of the run.
            result = list != null && list.isLoaded(MOD_ID);
            loaded = result;
        }
        return result;
    }

    /**
     * Grows a city tree at the given site through the B7 tree fallback.
     *
     * <p>A linkage error disables the bridge and skips the tree; any other
     * runtime failure skips only this tree.
     */
    public static boolean grow(WorldGenLevel level, Site site) {
        Objects.requireNonNull(level, "level"); Objects.requireNonNull(site, "site");
        if (!dtAvailable()) return B7TreeFallback.grow(level, site);
        try { return B7TreeFallback.grow(level, site); }
        catch (LinkageError e) {
            disabled = true;
            LOGGER.error("Dynamic Trees bridge disabled after an API mismatch; city trees are skipped", e);
            return false;
        } catch (RuntimeException e) {
            LOGGER.warn("Dynamic Trees tree at {} ({}) failed and was skipped", site.soil(), site.species(), e);
            return false;
        }
    }

    /** Test hook that sets the loaded state and re-enables the bridge. */
    static void resetForTests(Boolean value) { loaded = value; disabled = false; }

    static Optional<BlockState> saplingState(String species, BlockState baseSapling, List<BlockState> captured) {
        if (!dtAvailable()) return Optional.empty();
        try { return Optional.empty(); }
        catch (LinkageError e) { disabled = true; LOGGER.error("Dynamic Trees sapling bridge disabled after an API mismatch", e); }
        catch (RuntimeException e) { LOGGER.warn("Dynamic Trees sapling {} was not admitted", species, e); }
        return Optional.empty();
    }

    static void reportSaplingResult(DtcV4TemplateSaplingFallback.Result result) {
        // Only unexpected write failures are logged; every other result is dropped silently.
        if (result.unexpectedWriteFailure()) {
            LOGGER.warn("Optional DT sapling at {} ({}) stopped without retry/restore: {} attempts={}, air={}, observed={}, {}",
                    result.trunk(), result.species(), result.status(), result.writesAttempted(),
                    result.otherCellsObservedAir(), result.saplingObserved(), result.reason());
        }
    }

    public static boolean available() { return true; }
}
