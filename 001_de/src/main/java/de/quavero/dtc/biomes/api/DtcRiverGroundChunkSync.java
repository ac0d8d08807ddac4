/*
 * Sends a chunk's whole river ground data from server to client as one payload and installs it on
 * arrival. register declares the payload type, adds the client handler only in the client
 * distribution, and subscribes onWatch so that a player who starts watching a chunk gets its
 * current data. changed is the server path after a loaded chunk's data changes: it schedules a
 * send to every player tracking that chunk. On the client the handler finds the loaded chunk from
 * the coordinates inside the data and hands it to DtcRiverGroundAttachments.receive, which
 * replaces the stored value.
 */
package de.quavero.dtc.biomes.api;

import de.calsator.world.port201.Attachments;
import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.PacketDistributor;
import de.calsator.world.port201.PayloadRegistrar;
import de.calsator.world.port201.PortSides;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkWatchEvent;

/** Replizierbarer Vollzustand fuer initiales und spaeteres Client-Tracking. */
public final class DtcRiverGroundChunkSync {
    /**
     * The payload carries the full data rather than a delta, so each message replaces what the
     * client holds for that chunk.
     */
    public record RiverGroundPayload(DtcRiverGroundData data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RiverGroundPayload> TYPE =
                CustomPacketPayload.createType("b7_biomes:river_ground");
        public static final StreamCodec<RegistryFriendlyByteBuf, RiverGroundPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public RiverGroundPayload decode(RegistryFriendlyByteBuf buf) {
                        // Nothing is added around the data codec, so the wire format is exactly
                        // DtcRiverGroundData.STREAM_CODEC, including its version byte.
                        return new RiverGroundPayload(DtcRiverGroundData.STREAM_CODEC.decode(buf));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, RiverGroundPayload payload) {
                        DtcRiverGroundData.STREAM_CODEC.encode(buf, payload.data());
                    }
                };

        @Override
        public CustomPacketPayload.Type<RiverGroundPayload> type() {
            return TYPE;
        }
    }

    private DtcRiverGroundChunkSync() {
    }

    public static void register() {
        PayloadRegistrar.create("b7_biomes", "1")
                .playToClient(RiverGroundPayload.TYPE, RiverGroundPayload.STREAM_CODEC);
        if (PortSides.isClientDist()) {
            PayloadRegistrar.setClientHandler(RiverGroundPayload.TYPE, (payload, context) ->
                    context.enqueueWork(() -> {
                        Player player = context.player();
                        if (player == null) {
                            return;
                        }
                        DtcRiverGroundData data = payload.data();
                        LevelChunk chunk = player.m_9236_().m_7726_().m_7131_(data.chunkX(),
                                data.chunkZ());
                        if (chunk != null) {
                            DtcRiverGroundAttachments.receive(chunk, data);
                        }
                    }));
        }
        MinecraftForge.EVENT_BUS.addListener(DtcRiverGroundChunkSync::onWatch);
    }

    private static void onWatch(ChunkWatchEvent.Watch event) {
        DtcRiverGroundData data = Attachments.getExistingDataOrNull(event.getChunk(),
                DtcRiverGroundAttachments.GROUND);
        // Chunks without an attachment send nothing on watch.
        if (data != null) {
            PacketDistributor.sendToPlayer(event.getPlayer(),
                    new RiverGroundPayload(data));
        }
    }

    public static void changed(ChunkAccess chunk) {
        // Only a LevelChunk in a ServerLevel qualifies; any other chunk or level returns without
        // sending.
        if (!(chunk instanceof LevelChunk levelChunk)
                || !(levelChunk.m_62953_() instanceof ServerLevel level)) {
            return;
        }
        // The data is read inside the scheduled task, so the value sent is whatever is attached
        // when the task runs, not at the time of this call.
        level.m_7654_().execute(() -> {
            DtcRiverGroundData data = Attachments.getExistingDataOrNull(levelChunk,
                    DtcRiverGroundAttachments.GROUND);
            if (data != null) {
                PacketDistributor.sendToPlayersTrackingChunk(levelChunk,
                        new RiverGroundPayload(data));
            }
        });
    }
}
