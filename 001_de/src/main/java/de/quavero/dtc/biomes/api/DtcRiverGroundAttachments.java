/*
 * Registers a per-chunk attachment holding DtcRiverGroundData and keeps every stored value bound
 * to the chunk it sits on. A new attachment starts empty with the holder chunk's coordinates.
 * Saved tags are parsed with the data codec and rejected if their chunk coordinates differ from
 * the holder's, and empty data writes no tag. receive applies the same binding check to incoming
 * data, replaces the stored value and, on the client, passes the old and new values to the
 * renderer sync.
 */
package de.quavero.dtc.biomes.api;

import de.calsator.world.port201.AttachmentRegister;
import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.calsator.world.port201.IAttachmentSerializer;
import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundSync;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.IEventBus;

import org.jspecify.annotations.Nullable;

public final class DtcRiverGroundAttachments {
    public static final AttachmentRegister REGISTRY = AttachmentRegister.create("b7_biomes");

    public static final AttachmentType<DtcRiverGroundData> GROUND = REGISTRY.register(
            "river_ground",
            () -> AttachmentType.builderWithHolder(holder -> {
                // Holders that are not chunks throw here, so this attachment can only live on
                // chunks.
                ChunkAccess chunk = requireChunk(holder);
                return DtcRiverGroundData.empty(chunk.m_7697_().f_45578_,
                        chunk.m_7697_().f_45579_);
            })
                    .serialize(
                            new IAttachmentSerializer<Tag, DtcRiverGroundData>() {
                                @Override
                                public DtcRiverGroundData read(Object holder, Tag tag,
                                        HolderLookup.Provider provider) {
                                    // An unparseable tag throws instead of falling back to empty
                                    // data, and a parsed value bound to another chunk is rejected
                                    // just after.
                                    DtcRiverGroundData data = DtcRiverGroundData.CODEC.codec()
                                            .parse(Port211.ops(provider, NbtOps.f_128958_), tag)
                                            .result()
                                            .orElseThrow(() -> new IllegalArgumentException(
                                                    "Invalid river ground data"));
                                    ChunkAccess chunk = requireChunk(holder);
                                    validateBinding(chunk, data);
                                    return data;
                                }

                                @Nullable
                                @Override
                                public Tag write(DtcRiverGroundData data,
                                        HolderLookup.Provider provider) {
                                    // Returning null means a chunk whose data has no entries
                                    // produces no tag.
                                    if (data.isEmpty()) {
                                        return null;
                                    }
                                    return Port211.getOrThrow(
                                            DtcRiverGroundData.CODEC.codec()
                                                    .encodeStart(Port211.ops(provider,
                                                            NbtOps.f_128958_), data));
                                }
                            })
                    .build());

    private DtcRiverGroundAttachments() {
    }

    public static void receive(LevelChunk chunk, DtcRiverGroundData data) {
        // Data built for another chunk throws before the attachment is touched.
        validateBinding(chunk, data);
        // The previous value is read before setData replaces it so the renderer can compare old
        // and new cells; it is null when the chunk had no attachment yet.
        DtcRiverGroundData oldData = Attachments.getExistingDataOrNull(chunk, GROUND);
        Attachments.setData(chunk, GROUND, data);
        // On the client, let the renderer know which cells changed.
        if (chunk.m_62953_().m_5776_()) {
            DtcRiverGroundSync.markChanged(chunk, oldData, data);
        }
    }

    public static void register(IEventBus eventBus) {
        Attachments.init("b7_cities", eventBus, null);
        REGISTRY.register(eventBus);
    }

    private static ChunkAccess requireChunk(Object holder) {
        if (holder instanceof ChunkAccess chunk) {
            return chunk;
        }
        throw new IllegalArgumentException("River ground requires a chunk");
    }

    private static void validateBinding(ChunkAccess chunk, DtcRiverGroundData data) {
        // Only the two chunk coordinates from m_7697_ are compared; entry positions are
        // chunk-local already, so they need no check here.
        if (!data.matchesChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) {
            throw new IllegalArgumentException("River ground belongs to a different chunk");
        }
    }
}
