/*
 * Holds the content, yaw and post drops of a master road sign cell, and derives from them the set
 * of positions the sign occupies. boardParts turns width, height, yaw and drops into positions
 * through RoadSignGeometry. preRemoveSideEffects passes that set to RoadSignBlock.removeParts, and
 * RoadSignBlock.breakOwningBoard uses it to find the owner of a subordinate cell. Values from
 * generation code and from saved data pass through the same clamps, and the localized content
 * cache is cleared whenever content changes.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.ixnovik.roadnetwork.roadsign.client.RoadSignRenderer;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class RoadSignBlockEntity extends BlockEntity implements Port211.PreRemove {
    private static final String CONTENT = "DtcRoadSign", YAW = "DtcRoadSignYaw", DROPS = "DtcRoadSignDrops";
    public static final int MAX_DROP = 12;
    private static final int[] NO_DROPS = new int[0];
    @Nullable private RoadSignContent content;
    private float yaw;
    private int[] drops = NO_DROPS;
    /**
     * Cache of content localized for the language in shownGerman; null means it must be rebuilt.
     */
    @Nullable private RoadSignContent shown; private boolean shownGerman;

    public RoadSignBlockEntity(BlockPos position, BlockState state) { super((BlockEntityType<?>) RoadSignBlocks.ROAD_SIGN_TYPE.get(), position, state); }
    @Nullable public RoadSignContent content() { return content; }
    @Nullable public RoadSignContent content(boolean german) {
        RoadSignContent original = content; if (original == null) return null;
        // Rebuilds only when the cache is empty or was built for the other language, so
        // alternating languages recomputes on every call.
        if (shown == null || shownGerman != german) { shown = original.localized(german); shownGerman = german; }
        return shown;
    }
    public float yaw() { return yaw; }
    /**
     * Indices outside the stored drops give 0, so a post with no recorded drop gets no cells below
     * it.
     */
    public int drop(int column) { return column >= 0 && column < drops.length ? drops[column] : 0; }

    public void setContentForGeneration(RoadSignContent value) { setContentForGeneration(value, 0F, NO_DROPS); }
    public void setContentForGeneration(RoadSignContent value, float requestedYaw, int[] requestedDrops) {
        // Clears the localization cache so the next content(german) call reflects the new value.
        content = value; yaw = clampYaw(requestedYaw); drops = clampDrops(requestedDrops); shown = null;
    }

    public Set<BlockPos> boardParts() {
        Set<BlockPos> parts = new LinkedHashSet<>(); RoadSignContent value = content; BlockPos origin = m_58899_();
        // Without content, or with a state lacking FACING, the sign occupies only its own
        // position.
        if (value == null || !m_58900_().m_61138_(RoadSignBlock.FACING)) { parts.add(origin); return parts; }
        Direction facing = m_58900_().m_61143_(RoadSignBlock.FACING);
        // Small signs are two rows high regardless of height; for example, width 3 and height 4,
        // not small, gives 12 cells, and when small gives 6 cells.
        int height = value.small() ? 2 : value.height();
        for (int column = 0; column < value.width(); column++) {
            int[] cell = RoadSignGeometry.cell(origin.m_123341_(), origin.m_123343_(), facing, yaw, column);
            for (int row = 0; row < height; row++)
                parts.add(new BlockPos(cell[0], origin.m_123342_() + row, cell[1]));
        }
        // Post cells are added only for angled yaw. Post number i extends drop(i) blocks below the
        // origin row at the column given by postColumns()[i]; for example, a drop of 3 adds y-1,
        // y-2 and y-3.
        if (RoadSignGeometry.angled(yaw)) {
            int[] posts = value.postColumns();
            for (int index = 0; index < posts.length; index++) {
                int[] cell = RoadSignGeometry.cell(origin.m_123341_(), origin.m_123343_(), facing, yaw, posts[index]);
                for (int down = 1; down <= drop(index); down++)
                    parts.add(new BlockPos(cell[0], origin.m_123342_() - down, cell[1]));
            }
        }
        return parts;
    }

    @Override public void preRemoveSideEffects(BlockPos position, BlockState state) {
        Port211.vanillaPreRemove(this, position);
        // Parts are removed only when a level is attached and its m_5776_() is false.
        if (f_58857_ != null && !f_58857_.m_5776_()) RoadSignBlock.removeParts(f_58857_, position, state, boardParts());
    }

    /**
     * Non-finite yaw becomes 0; finite yaw is limited to the range -45 to 45, so 60 becomes 45.
     */
    private static float clampYaw(float value) { return Float.isFinite(value) ? Math.max(-45.0F, Math.min(45.0F, value)) : 0F; }
    private static int[] clampDrops(int[] value) {
        if (value == null || value.length == 0) return NO_DROPS;
        // Keeps at most two entries, each limited to the range 0 to MAX_DROP; for example, {-3,
        // 20, 5} becomes {0, 12}.
        int[] result = new int[Math.min(value.length, 2)];
        for (int index = 0; index < result.length; index++) result[index] = Math.max(0, Math.min(MAX_DROP, value[index]));
        return result;
    }

    /**
     * Default values are left out of the saved data: no content, yaw 0 and no drops; loading
     * restores the same defaults when a key is missing.
     */
    @Override protected void m_183515_(CompoundTag data) { ValueOutput output=ValueOutput.of(data,Port211.registries()); super.m_183515_(output.tag()); if (content != null) output.putString(CONTENT, content.encode()); if (yaw != 0F) output.putFloat(YAW, yaw); if (drops.length>0) output.putIntArray(DROPS,drops); }
    /**
     * Loaded yaw and drops go through the same clamps as generation input, and the localization
     * cache is reset.
     */
    @Override public void m_142466_(CompoundTag data) { ValueInput input=ValueInput.of(data,Port211.registries()); super.m_142466_(input.tag()); content = RoadSignContent.decode(input.getStringOr(CONTENT, "")); yaw=clampYaw(input.getFloatOr(YAW,0F)); drops=clampDrops(input.getIntArray(DROPS).orElse(NO_DROPS)); shown=null; }
    @Override public CompoundTag m_5995_() { Port211.registries(); return m_187482_(); }
    @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    @Override public AABB getRenderBoundingBox() {
        return f_58857_ != null && f_58857_.m_5776_() ? RoadSignRenderer.renderBoundingBox(this) : super.getRenderBoundingBox();
    }
}
