/*
 * Answers, for one placement attempt, whether the exact Lost Cities placed feature may run at a
 * chunk, by asking the server's terraced runtime binding for that chunk's disposition. An empty
 * result leaves the decision to the usual mask, while a present one replaces it. Failures that
 * occur after a binding has been found are routed through the native Lost Cities failure state
 * rather than thrown raw.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

/**
 * Decides the natural-city mask placement of the exact Lost Cities placed feature while a terraced
 * runtime binding owns the server: the terraced dispositions capture the decision (the feature runs
 * on native tiles and supplemental-only chunks, nowhere else). Without a terraced binding, or for
 * any other placed feature, nothing is captured and the mask decides as usual.
 */
public final class DtcTerracedNativePlacement {
    /**
     * Resolved against the region's registries on every call, so a registry without this key
     * becomes a failure rather than a silent pass.
     */
    private static final ResourceKey<PlacedFeature> LOST_CITY_PLACED_KEY = ResourceKey.m_135785_(
            Registries.f_256988_, ResourceLocation.fromNamespaceAndPath("lostcities", "lostcities"));

    private DtcTerracedNativePlacement() {
    }

    public static Optional<Boolean> observe(PlacementContext context, BlockPos origin) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        // Only generation regions of the Overworld are considered; any other level or context
        // yields no capture.
        if (!(context.m_191831_() instanceof WorldGenRegion region)
                || !Level.f_46428_.equals(region.m_6018_().m_46472_())) {
            return Optional.empty();
        }
        MinecraftServer server = region.m_6018_().m_7654_();
        Optional<DtcTerracedRuntimeTargetBinding> terraced = DtcTerracedRuntimeTargetBinding.current(server);
        if (terraced.isEmpty()) {
            return Optional.empty();
        }
        try {
            PlacedFeature feature = context.m_191832_().orElse(null);
            Holder<PlacedFeature> exact = region.m_9598_()
                    .m_255025_(Registries.f_256988_)
                    .m_254902_(LOST_CITY_PLACED_KEY)
                    .<IllegalStateException>orElseThrow(() -> new IllegalStateException(
                            "Missing exact masked Lost Cities placed feature"));
            // The comparison is by identity with the registered instance, so a different placed
            // feature with equal settings is not captured.
            if (feature == null || feature != exact.m_203334_()) {
                return Optional.empty();
            }
            int chunkX = SectionPos.m_123171_(origin.m_123341_());
            int chunkZ = SectionPos.m_123171_(origin.m_123343_());
            // The origin's chunk must be the region's generation center, so the disposition read
            // below belongs to the chunk being generated.
            if (region.m_143488_().f_45578_ != chunkX || region.m_143488_().f_45579_ != chunkZ) {
                throw new IllegalStateException("Terraced native placement origin differs from its generation center");
            }
            DtcTerracedRuntimeTargetBinding binding = terraced.orElseThrow();
            binding.requireRegion(region);
            // true lets the feature run at this chunk, and false suppresses it there.
            return Optional.of(binding.dispositionFor(chunkX, chunkZ)
                    != DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.OUTSIDE);
        } catch (RuntimeException | LinkageError failure) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Terraced native placement capture failed", failure);
        }
    }
}
