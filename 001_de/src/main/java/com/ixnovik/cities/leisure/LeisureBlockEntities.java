/*
 * Declares the sleeping bag and grill block entity types on one deferred register, which register
 * attaches to the mod bus.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block entities for the leisure blocks: the sleeping bags and the grill.
 */
public final class LeisureBlockEntities {

  /**
   * Declared before the type fields because they call TYPES during static initialization, which
   * runs in textual order.
   */
  private static final DeferredRegister<BlockEntityType<?>> TYPES =
      DeferredRegister.create(Registries.f_256922_, "b7_cities");

  private LeisureBlockEntities() {}

  // Valid on every sleeping bag color.
  public static final RegistryObject<BlockEntityType<SleepingBagBlockEntity>> SLEEPING_BAG =
      TYPES.register("sleeping_bag", () -> {
        // Built inside the supplier so the bag blocks are resolved only when the type registers;
        // it accepts every entry of LeisureBlocks.SLEEPING_BAGS, the four bags registered there.
        Set<Block> bags = new HashSet<>();
        LeisureBlocks.SLEEPING_BAGS.values().forEach(b -> bags.add(b.get()));
        return new BlockEntityType<>(SleepingBagBlockEntity::new, bags, null);
      });

  public static final RegistryObject<BlockEntityType<GrillBlockEntity>> GRILL =
      TYPES.register("bbq_grill", () -> new BlockEntityType<>(
          GrillBlockEntity::new, Set.of(LeisureBlocks.BBQ_GRILL.get()), null));

  static void register(IEventBus modBus) {
    TYPES.register(modBus);
  }
}
