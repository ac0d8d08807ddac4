/*
 * Draws a ride entity in two steps. extract snapshots the ride's kind, facing, per-frame value,
 * swing pivot and its anchor block's rider figure into a State. The draw method hands those values
 * to DeviceDraw.drawMoving, together with a Geo built from the current pose and a buffer bound to
 * the shared playground texture. The visibility test checks a box derived from the whole device's
 * bounds instead of only the entity's own box.
 */
package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.ixnovik.cities.leisure.ride.SpringRiderEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// Draws the moving part of the playground devices.
public class RideEntityRenderer extends EntityRenderer<RideEntity> {

  public static final ResourceLocation TEXTURE =
      ResourceLocation.fromNamespaceAndPath(
          "b7_cities", "textures/entity/playground.png");

  public RideEntityRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.f_114477_ = 0.0F; // no shadow
  }

  // The part of the device's state in the current frame.
  public static class State {
    /**
     * The defaults are what a State keeps when extract finds no better value. The SWING kind and
     * the 3.0 pivot match extract's own fallbacks, and HORSE stays when the anchor block has no
     * FIGURE property.
     */
    public DeviceDraw.Kind kind = DeviceDraw.Kind.SWING;
    public Direction facing = Direction.NORTH;
    public double value;
    public double pivot = 3.0;
    public LeisureProperties.RiderFigure figure =
        LeisureProperties.RiderFigure.HORSE;
  }

  // Collects what the drawing needs from the entity and its anchor block.
  private static State extract(RideEntity ride, float partialTick) {
    State state = new State();
    // Only the three listed subclasses get their own kind; any other ride falls through to SWING.
    state.kind =
        ride instanceof SeesawEntity ? DeviceDraw.Kind.SEESAW
            : ride instanceof CarouselEntity
                ? DeviceDraw.Kind.CAROUSEL
            : ride instanceof SpringRiderEntity
                ? DeviceDraw.Kind.SPRING_RIDER
            : DeviceDraw.Kind.SWING;
    state.facing = ride.facing();
    state.value = ride.renderValue(partialTick);
    // Only a SwingEntity supplies its own pivot; every other ride is given 3.0.
    state.pivot =
        ride instanceof SwingEntity swing ? swing.pivot() : 3.0;

    BlockState anchor = ride.m_9236_().m_8055_(ride.anchor());
    // The figure is read only when the block at the anchor position carries the FIGURE property,
    // so any other block there leaves the HORSE default.
    if (anchor.m_61138_(LeisureProperties.FIGURE)) {
      state.figure = anchor.m_61143_(LeisureProperties.FIGURE);
    }
    return state;
  }

  @Override
  public void m_7392_(RideEntity ride, float entityYaw, float partialTick,
      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    State state = extract(ride, partialTick);
    Geo geo = new Geo(poseStack.m_85850_(),
        buffer.m_6299_(RenderType.m_110452_(TEXTURE)), packedLight);

    DeviceDraw.drawMoving(geo, state.kind, state.facing, state.value,
        state.pivot, state.figure, false);

    super.m_7392_(ride, entityYaw, partialTick, poseStack, buffer,
        packedLight);
  }

  @Override
  public ResourceLocation m_5478_(RideEntity ride) {
    return TEXTURE;
  }

  @Override
  public boolean m_5523_(RideEntity ride, Frustum frustum, double camX,
      double camY, double camZ) {
    // Culled by the whole device's bounds, not only the entity's own box
    boolean tracked = ride.m_6000_(camX, camY, camZ);
    if (!tracked) {
      return false;
    }
    // When f_19811_ is set, the ride counts as visible without any frustum test.
    if (ride.f_19811_) {
      return true;
    }
    AABB box = ride.deviceBounds().m_82400_(0.5);
    // The fallback reaches 2 blocks sideways and 3 vertically from the entity's position, so an
    // entity at (10, 64, 10) gets the box (8, 61, 8) to (12, 67, 12).
    if (box.m_82392_() || box.m_82309_() == 0.0) {
      // Unusable device bounds: fall back to a box around the entity.
      box = new AABB(
          ride.m_20185_() - 2, ride.m_20186_() - 3, ride.m_20189_() - 2,
          ride.m_20185_() + 2, ride.m_20186_() + 3, ride.m_20189_() + 2);
    }
    // The ride is drawn when either the device box or the base class's own test puts it in view.
    return frustum.m_113029_(box)
        || super.m_5523_(ride, frustum, camX, camY, camZ);
  }
}
