/*
 * Checks on the server thread whether a city's side of one gateway is built in the live level, so
 * that a road may join it. observe walks a fixed series of gates: inputs present, the thread
 * check, the READY epoch still current, and the profile's city and root listed in the index and
 * matching both the contract and the level's world. Next come a known gateway with the same
 * direction and a cell-by-cell match between the profile's first external plane and the contract's
 * first road-owned plane. Last, each cell of the last Cities-owned plane is compared with the live
 * block state. The first failing gate decides the Outcome, and the Readback carries how many live
 * cells were read.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;

import de.calsator.world.port211.Port211;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Reads the city side of one gateway back from the live level: the last plane Cities owns must be
 * loaded and hold exactly the surface states the city's contract publishes, under the Cities READY
 * epoch the road plan is bound to. Only then may the road join the gateway. A city side that is not
 * loaded or not built yet is pending, not refused.
 */
final class CurrentCitySideGatewayReadback {
    /** Most cells one city-side plane may have. */
    static final int MAX_PLANE_CELLS = 64;

    private CurrentCitySideGatewayReadback() {
    }

    /**
     * Only CITY_SIDE_READY lets the road join; the two CITY_SIDE_NOT outcomes are pending, and
     * every other outcome is neither ready nor pending.
     */
    enum Outcome {
        INVALID_INPUT,
        STALE_READY_EPOCH,
        MISBOUND_CONTRACT,
        UNKNOWN_GATEWAY,
        CITY_SIDE_NOT_LOADED,
        CITY_SIDE_NOT_BUILT,
        CITY_SIDE_READY
    }

    /** The outcome with the number of city-side cells read and a bounded detail. */
    record Readback(Outcome outcome, int cellsRead, String detail) {
        Readback {
            Objects.requireNonNull(outcome, "outcome");
            // The detail goes through the chunk writer's boundedFailureDetail, so observe can pass
            // raw exception messages here.
            detail = BoundNativeCurrentChunkWriteOrchestrator.boundedFailureDetail(detail);
            // observe refuses planes larger than MAX_PLANE_CELLS before reading any cell, so its
            // counts always fit this range.
            if (cellsRead < 0 || cellsRead > MAX_PLANE_CELLS) {
                throw new IllegalArgumentException("INVALID_CITY_SIDE_READBACK");
            }
        }

        boolean citySideReady() {
            return outcome == Outcome.CITY_SIDE_READY;
        }

        /** Whether the city side may still become ready: not loaded or not built yet. */
        boolean pending() {
            return outcome == Outcome.CITY_SIDE_NOT_LOADED || outcome == Outcome.CITY_SIDE_NOT_BUILT;
        }
    }

    /**
     * Any exception reads as INVALID_INPUT. The READY capability must still be the server's current
     * one for its world folder and index, and contract, profile and level must describe the same
     * city, gateway and world.
     */
    static Readback observe(ServerLevel level, GatewayPublicationRuntimeReady.Capability ready,
            CityRoadGatewayContractV1 contract, VerifiedFlatGatewayProfile profile) {
        if (level == null || ready == null || contract == null || profile == null) {
            return new Readback(Outcome.INVALID_INPUT, 0, "argument_missing");
        }
        try {
            MinecraftServer server = level.m_7654_();
            if (server == null || !server.m_18695_()) {
                return new Readback(Outcome.INVALID_INPUT, 0, "not_server_thread");
            }
            try {
                // The epoch is checked before any contract field, so a revoked or replaced epoch
                // reports STALE_READY_EPOCH even when the contract is also misbound.
                ready.requireCurrent(server, Port211.dataPath(server), ready.index());
            } catch (RuntimeException stale) {
                return new Readback(Outcome.STALE_READY_EPOCH, 0, stale.getMessage());
            }
            String dimension = level.m_46472_().m_135782_().toString();
            CityRoadGatewayContractV1.WorldIdentity world = contract.world();
            // The index must list the profile's city under the profile's own contract root; a city
            // indexed under another root is misbound, not unknown.
            boolean indexed = ready.index().cities().stream().anyMatch(entry ->
                    entry.cityId().equals(profile.cityId())
                            && entry.contractRootSha256().equals(profile.contractRootSha256()));
            // The contract's world must match the level (seed and dimension) and also the index's
            // generation world root, so a contract from another world is refused even when the
            // city id matches.
            if (!indexed || !contract.cityPlan().cityId().equals(profile.cityId())
                    || !contract.canonicalRootSha256().equals(profile.contractRootSha256())
                    || world.worldSeed() != level.m_7328_() || !world.dimensionId().equals(dimension)
                    || !world.worldIdentityRootSha256().equals(
                            ready.index().generation().world().worldIdentityRootSha256())) {
                return new Readback(Outcome.MISBOUND_CONTRACT, 0, "city=" + profile.cityId());
            }
            CityRoadGatewayContractV1.RoadGateway gateway =
                    contract.gateway(profile.endpoint().gatewayId()).orElse(null);
            if (gateway == null || !gateway.direction().equals(profile.endpoint().direction())) {
                return new Readback(Outcome.UNKNOWN_GATEWAY, 0, "gateway=" + profile.endpoint().gatewayId());
            }
            // The profile's first external plane must be the contract's first road-owned plane.
            var roadPlane = gateway.takeover().firstRoadOwnedPlane().cells();
            var profilePlane = profile.endpoint().firstExternalPlane();
            // Widths are compared before the loop, so the index-by-index comparison cannot run
            // past the end of either list.
            if (roadPlane.size() != profilePlane.size()) {
                return new Readback(Outcome.MISBOUND_CONTRACT, 0, "road_plane_width");
            }
            for (int index = 0; index < roadPlane.size(); index++) {
                CityRoadGatewayContractV1.Surface surface = roadPlane.get(index).surface();
                var own = profilePlane.get(index);
                // Cells are compared position by position, and offset, surface coordinates and
                // block state must all agree; for example, if cell 2 has offset 1 in the profile
                // but 0 in the contract, the result is road_plane_cell=2.
                if (own.lateralOffset() != roadPlane.get(index).lateralOffset()
                        || own.surfaceBlock().x() != surface.body().x()
                        || own.surfaceBlock().y() != surface.body().y()
                        || own.surfaceBlock().z() != surface.body().z()
                        || !own.blockState().equals(surface.blockState())) {
                    return new Readback(Outcome.MISBOUND_CONTRACT, 0, "road_plane_cell=" + index);
                }
            }
            var cells = gateway.takeover().lastCitiesOwnedPlane().cells();
            // This cap keeps cellsRead inside the range the Readback constructor accepts.
            if (cells.size() > MAX_PLANE_CELLS) {
                return new Readback(Outcome.MISBOUND_CONTRACT, 0, "plane_cells=" + cells.size());
            }
            int read = 0;
            for (CityRoadGatewayContractV1.CrossSectionCell cell : cells) {
                CityRoadGatewayContractV1.BlockPoint body = cell.surface().body();
                // If the two bound calls return 0 and 256, y 254 passes and y 255 is refused.
                if (body.y() < level.m_141937_() || body.y() >= level.m_151558_() - 1) {
                    return new Readback(Outcome.MISBOUND_CONTRACT, read, "cell_outside_height");
                }
                // A published state with no exact canonical state cannot be compared with the live
                // block, so the contract counts as misbound rather than the city as unbuilt.
                BlockState expected = AuthorizedCurrentChunkPatchAdapter
                        .exactCanonical(cell.surface().blockState()).map(exact -> exact.state()).orElse(null);
                if (expected == null) {
                    return new Readback(Outcome.MISBOUND_CONTRACT, read,
                            "inexact_state=" + cell.surface().blockState());
                }
                // Only an already loaded chunk is read; the readback never loads one.
                LevelChunk chunk = level.m_7726_().m_7131_(Math.floorDiv(body.x(), 16), Math.floorDiv(body.z(), 16));
                // A chunk that reports another level is treated the same as a chunk that is not
                // loaded.
                if (chunk == null || chunk.m_62953_() != level) {
                    return new Readback(Outcome.CITY_SIDE_NOT_LOADED, read,
                            "chunk=" + Math.floorDiv(body.x(), 16) + "," + Math.floorDiv(body.z(), 16));
                }
                BlockState live = chunk.m_8055_(new BlockPos(body.x(), body.y(), body.z()));
                // The count includes the cell about to be compared, so NOT_BUILT reports the
                // failing cell among those read, while earlier refusals count only cells already
                // compared.
                read++;
                if (!expected.equals(live)) {
                    return new Readback(Outcome.CITY_SIDE_NOT_BUILT, read,
                            "cell=" + body.x() + "," + body.y() + "," + body.z());
                }
            }
            return new Readback(Outcome.CITY_SIDE_READY, read, "cells=" + read);
        } catch (RuntimeException exception) {
            // Any other runtime failure, for example from a chunk or state lookup, becomes
            // INVALID_INPUT and keeps only the exception's simple class name.
            return new Readback(Outcome.INVALID_INPUT, 0, exception.getClass().getSimpleName());
        }
    }
}
