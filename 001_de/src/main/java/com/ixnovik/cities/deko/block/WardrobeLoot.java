package com.ixnovik.cities.deko.block;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Reward filling and sounds of the old wooden wardrobe. */
public final class WardrobeLoot {
	private static final Logger LOGGER = LogUtils.getLogger();

	static final String IMMERSIVE = "b7_loot";
	private static final String PROGRESSION_API =
			"de.quavero.settlements.runtime.api.LootProgressionApi";

	private static volatile boolean resolved;
	@Nullable
	private static volatile Method rollTier;
	@Nullable
	private static volatile Method applyTiers;

	private WardrobeLoot() {
	}

	/** The mod's own container table of the given content. */
	static ResourceKey<LootTable> ownTable(WardrobeContent content) {
		return ResourceKey.m_135785_(Port211.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(
				"b7_cities", content.ownTable()));
	}

	/** The matching Immersive Loot furniture table of the given tier. */
	static ResourceKey<LootTable> furnitureTable(WardrobeContent content, int tier) {
		return ResourceKey.m_135785_(Port211.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(
				IMMERSIVE, "furniture/" + content.profile() + "_tier_" + tier));
	}

	/** Highest loot tier of the content's profile. */
	static int maximumTier(WardrobeContent content) {
		return "travel".equals(content.profile()) ? 6 : 5;
	}

	/** Rolls the loot of the content into free slots of the row and applies quality tiers. */
	static void fill(OldWardrobeBlockEntity furniture, ServerLevel level, ServerPlayer player,
			WardrobeContent content) {
		BlockPos position = furniture.m_58899_();
		// The seed depends only on a level value, the position and the content id, so the same
		// wardrobe at the same place always rolls the same stacks.
		long seed = level.m_7328_()
				^ position.m_121878_() * -7046029254386353131L
				^ content.m_7912_().hashCode();
		LootParams params = new LootParams.Builder(level)
				.m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(position))
				.m_287239_(player.m_36336_())
				.m_287286_(LootContextParams.f_81455_, player)
				.m_287235_(LootContextParamSets.f_81411_);
		List<ItemStack> rolled = new ArrayList<>(Port211.lootTable(level.m_7654_(), ownTable(content))
				.m_287214_(params, seed));
		String luckArgument =
				"b7_cities/wardrobe/" + content.m_7912_() + "/" + content.profile();
		// The tier roll and the furniture table both happen only while Immersive Loot is loaded;
		// without it only the mod's own table fills the row.
		if (ModList.get().isLoaded(IMMERSIVE)) {
			int tier = tier(player, position, content, luckArgument);
			rolled.addAll(Port211.lootTable(level.m_7654_(), furnitureTable(content, tier))
					.m_287214_(params, seed * 31L + tier));
		}
		// The xor constant keeps slot order apart from both roll streams while staying
		// reproducible from the same seed.
		int overflow = place(rolled, furniture, RandomSource.m_216335_(seed ^ 0x5DEECE66DL));
		if (overflow > 0) {
			LOGGER.debug("DTC old wardrobe {} at {}: {} rolled stacks did not fit the row",
					content.m_7912_(), position, overflow);
		}
		// Runs after placement and collects every non-empty slot, so stacks that were already in
		// the row also get quality tiers.
		applyQuality(player, position, furniture, content, luckArgument);
	}

	/**
	 * Places the rolled stacks on distinct free slots in a random permutation and returns how
	 * many did not fit.
	 */
	static int place(List<ItemStack> stacks, Container container, RandomSource random) {
		// Slots that already hold items are never overwritten; only empty slots receive stacks.
		boolean[] occupied = new boolean[container.m_6643_()];
		for (int slot = 0; slot < occupied.length; slot++) {
			occupied[slot] = !container.m_8020_(slot).m_41619_();
		}
		List<ItemStack> burden = new ArrayList<>();
		for (ItemStack stack : stacks) {
			// Empty rolled stacks are dropped here so they never take up a slot.
			if (!stack.m_41619_()) {
				burden.add(stack);
			}
		}
		int[] target = assign(occupied, burden.size(), random);
		int overflow = 0;
		for (int index = 0; index < target.length; index++) {
			if (target[index] < 0) {
				overflow++;
				continue;
			}
			container.m_6836_(target[index], burden.get(index).m_41777_());
		}
		return overflow;
	}

	/**
	 * The slot of every rolled stack, in roll order, as a uniformly random permutation over the
	 * free slots. Stacks beyond the free slots get minus one.
	 */
	static int[] assign(boolean[] occupied, int stacks, RandomSource random) {
		List<Integer> free = new ArrayList<>();
		for (int slot = 0; slot < occupied.length; slot++) {
			if (!occupied[slot]) {
				free.add(slot);
			}
		}
		int[] target = new int[stacks];
		for (int index = 0; index < stacks; index++) {
			// Removing each chosen slot keeps targets distinct. With 3 free slots and 5 stacks,
			// the last two get -1 and count as overflow.
			target[index] = free.isEmpty() ? -1 : free.remove(random.m_188503_(free.size()));
		}
		return target;
	}

	/** DTC Settlements loot tier of the opening player, two without the system. */
	private static int tier(ServerPlayer player, BlockPos position, WardrobeContent content,
			String luckArgument) {
		int cap = maximumTier(content);
		resolve();
		Method method = rollTier;
		if (method == null) {
			return 2;
		}
		try {
			// The result is clamped to 1..cap. With a travel cap of 6, a roll of 9 gives 6 and a
			// roll of 0 gives 1. A null result fails the cast and falls back to tier 2.
			return Math.max(1, Math.min(cap, (Integer) method.invoke(null, player, position, cap, 1,
					luckArgument)));
		} catch (RuntimeException | ReflectiveOperationException exception) {
			LOGGER.error("DTC old wardrobe: DTC Settlements loot tier roll failed at {}",
					position, exception);
			// Clearing the method stops later calls from retrying; resolve never sets it again
			// because resolved stays true.
			rollTier = null;
			return 2;
		}
	}

	/** Lets an installed DTC Settlements roll quality tiers over the stacks. */
	private static void applyQuality(ServerPlayer player, BlockPos position,
			OldWardrobeBlockEntity furniture, WardrobeContent content, String luckArgument) {
		resolve();
		Method method = applyTiers;
		if (method == null) {
			return;
		}
		List<ItemStack> stacks = new ArrayList<>();
		for (int slot = 0; slot < furniture.m_6643_(); slot++) {
			ItemStack stack = furniture.m_8020_(slot);
			if (!stack.m_41619_()) {
				stacks.add(stack);
			}
		}
		if (stacks.isEmpty()) {
			return;
		}
		try {
			method.invoke(null, player, position, maximumTier(content),
					luckArgument + "/quality", stacks);
		} catch (RuntimeException | ReflectiveOperationException exception) {
			LOGGER.error("DTC old wardrobe: DTC Settlements loot quality failed at {}", position,
					exception);
			// As with rollTier, one failure switches quality tiers off for the rest of the run.
			applyTiers = null;
		}
	}

	/**
	 * Resolves the DTC Settlements API once, by reflection, so the mod runs without it. An
	 * absent system is logged as info, an incompatible API as an error.
	 */
	private static void resolve() {
		// Double-checked on the volatile flag. The methods are written before resolved becomes
		// true, so a caller that sees true also sees them.
		if (resolved) {
			return;
		}
		synchronized (WardrobeLoot.class) {
			if (resolved) {
				return;
			}
			try {
				Class<?> api = Class.forName(PROGRESSION_API);
				rollTier = api.getMethod("rollTier", ServerPlayer.class, BlockPos.class, int.class,
						int.class, String.class);
				applyTiers = api.getMethod("applyFurnitureTiers", ServerPlayer.class,
						BlockPos.class, int.class, String.class, List.class);
			} catch (ClassNotFoundException missing) {
				LOGGER.info("DTC old wardrobe: DTC Settlements absent, suitcases and boxes "
						+ "use loot tier 2");
			} catch (LinkageError | ReflectiveOperationException broken) {
				LOGGER.error("DTC old wardrobe: incompatible DTC Settlements loot progression API",
						broken);
			} finally {
				// Set in finally, so a failed lookup is never attempted again.
				resolved = true;
			}
		}
	}

	/** Immersive Loot sounds when it is installed, vanilla sounds otherwise. */
	static SoundEvent sound(WardrobeContent content, boolean open) {
		String name = content.sound() + (open ? "_open" : "_close");
		if (ModList.get().isLoaded(IMMERSIVE)) {
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath(IMMERSIVE, name);
			// A sound id missing from the registry still yields a sound event built from that id.
			return BuiltInRegistries.f_256894_.m_6612_(id)
					.orElseGet(() -> SoundEvent.m_262824_(id));
		}
		if (content == WardrobeContent.SUITCASE) {
			return open ? SoundEvents.f_12012_ : SoundEvents.f_12011_;
		}
		return open ? SoundEvents.f_11725_ : SoundEvents.f_11724_;
	}
}
