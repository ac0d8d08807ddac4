/*
 * Carries a sit request from client to server as a block position and a hit point. The codec
 * writes the position and then x, y and z as floats, and read takes them back in the same order.
 * Changing either order alone breaks decoding.
 */
package com.ixnovik.cities.leisure.network;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record SitRequestPayload(BlockPos pos, float hitX, float hitY, float hitZ) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<SitRequestPayload> TYPE = new CustomPacketPayload.Type<>(
      ResourceLocation.fromNamespaceAndPath("b7_cities", "sit_request")
  );
  public static final StreamCodec<RegistryFriendlyByteBuf, SitRequestPayload> STREAM_CODEC = StreamCodec.ofMember(
      SitRequestPayload::write,
      SitRequestPayload::read
  );

  private static SitRequestPayload read(RegistryFriendlyByteBuf buf) {
    // Arguments are evaluated left to right, so the reads follow write's field order.
    return new SitRequestPayload(buf.m_130135_(), buf.readFloat(), buf.readFloat(), buf.readFloat());
  }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.m_130064_(this.pos);
    buf.writeFloat(this.hitX);
    buf.writeFloat(this.hitY);
    buf.writeFloat(this.hitZ);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
