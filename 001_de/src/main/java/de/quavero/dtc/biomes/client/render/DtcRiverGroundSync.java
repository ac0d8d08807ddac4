/*
 * Calls m_104793_ on the client level for the sections touched by a change to a chunk's river
 * ground data. Nothing happens off a ClientLevel or when the old and new entry lists are equal.
 * Otherwise each distinct section of an old or new entry's y gets one call, so sections whose
 * entries were removed are included too.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.HashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public final class DtcRiverGroundSync {
  private DtcRiverGroundSync() {}

  public static void markChanged(
    LevelChunk chunk,
    @Nullable DtcRiverGroundData oldData,
    DtcRiverGroundData newData
  ) {
    if (!(chunk.m_62953_() instanceof ClientLevel level)) return;
    if (oldData != null && oldData.entries().equals(newData.entries())) return;
    var sections = new HashSet<Integer>();
    if (oldData != null) {
      for (var entry : oldData.entries()) {
        sections.add(SectionPos.m_123171_(entry.y()));
      }
    }
    for (var entry : newData.entries()) {
      sections.add(SectionPos.m_123171_(entry.y()));
    }
    for (var sectionY : sections) {
      level.m_104793_(chunk.m_7697_().f_45578_, sectionY, chunk.m_7697_().f_45579_);
    }
  }
}
