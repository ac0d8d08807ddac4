/*
 * Wraps a baked block model so that getModelData picks a visual biome and a surface variant for
 * the block. It remaps the wrapped model's source part through DtcBiomeSpriteRemapper and stores
 * that part, plus optional debris and ember parts, in an immutable Meshed value under MESHED.
 * getRenderTypes, getQuads and getParticleIcon read that value back from the model data and defer
 * to the wrapped model when it is absent. When the getter is a Level, only the particle sprite is
 * remapped, and it is stored under PARTICLE. Remapped base parts sit in a bounded,
 * insertion-ordered cache shared by every thread using the wrapper, and the noise-based variants
 * depend only on block x and z and fixed seeds.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.Material;
import de.quavero.dtc.biomes.client.render.port211.VanillaParts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.jspecify.annotations.Nullable;

/**
 * Render-time wrapper of a {@link BakedModel} that attaches immutable {@link Meshed} model data.
 */
final class DtcBiomeAwareBlockStateModel extends BakedModelWrapper<BakedModel> {

	/**
	 * Upper bound on remappedParts; cachedRemap evicts the oldest keys before each insert, so the
	 * map holds at most this many entries.
	 */
	static final int MAX_CACHED_PARTS = 64;
	/**
	 * Key under which getModelData stores the Meshed result; getRenderTypes, getQuads and
	 * getParticleIcon check it before anything else.
	 */
	static final ModelProperty<Meshed> MESHED = new ModelProperty<>();
	/**
	 * Particle sprite set only by the Level branch of getModelData; getParticleIcon reads it only
	 * when no Meshed value is present.
	 */
	private static final ModelProperty<TextureAtlasSprite> PARTICLE = new ModelProperty<>();
	private final DtcBiomeSpriteRemapper remapper;
	/**
	 * Passed through to DtcCornerGround.capture; the two-argument constructor sets it to false.
	 */
	private final boolean nativeModelContract;
	/**
	 * Remapped base parts keyed by source part, biome and selection values; reads take no lock,
	 * and writes happen only under cacheMissLock.
	 */
	private final Map<PartKey, BlockStateModelPart> remappedParts =
			new ConcurrentHashMap<>();
	/**
	 * Keys in insertion order, used for first-in-first-out eviction; ArrayDeque has no thread
	 * safety of its own, so it is touched only while cacheMissLock is held.
	 */
	private final ArrayDeque<PartKey> insertionOrder =
			new ArrayDeque<>();
	/**
	 * Serialises cache misses, so a key is remapped once while it stays cached and the map and
	 * deque stay in step.
	 */
	private final ReentrantLock cacheMissLock = new ReentrantLock();
	/**
	 * Collects the wrapped model's quads into a source part; PartKey compares parts by identity,
	 * so cache hits need this to hand back the same instance for repeated input.
	 */
	private final VanillaParts.Interner sourceParts =
			new VanillaParts.Interner();

	DtcBiomeAwareBlockStateModel(BakedModel original, DtcBiomeSpriteRemapper remapper) {
		this(original, remapper, false);
	}

	DtcBiomeAwareBlockStateModel(
			BakedModel original,
			DtcBiomeSpriteRemapper remapper,
			boolean nativeModelContract) {
		super(original);
		this.remapper = remapper;
		this.nativeModelContract = nativeModelContract;
	}

	@Override
	public ModelData getModelData(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state,
			ModelData data) {
		// The wrapped model's data is computed first, so every return path, including the early
		// ones, carries it.
		ModelData md = originalModel.getModelData(getter, position, state, data);
		// Without a getter or a position no biome lookup can run, so only the wrapped data is
		// returned.
		if (getter == null || position == null) return md;
		if (getter instanceof Level) {
			TextureAtlasSprite original = originalModel.getParticleIcon(md);
			DtcVisualBiome biome = groundVisualBiome(getter, position, state);
			if (!biome.hasCustomTextures()) {
				return md;
			}
			TextureAtlasSprite sprite = remapper.remapParticle(
					new Material.Baked(original, false),
					biome).sprite();
			// New data is derived only when the sprite actually changed; otherwise md is returned
			// as is.
			return sprite == original
					? md
					: md.derive().with(PARTICLE, sprite).build();
		}
		// Any getter other than a Level gets the full selection and a Meshed value, provided the
		// biome has custom textures.
		VisualSelection selection = visualSelection(getter, position, state);
		DtcVisualBiome biome = selection.biome();
		if (!biome.hasCustomTextures()) return md;
		// The seed comes from the state and position, so the randomness stays stable for a given
		// block at a given position.
		long seed = state.m_60726_(position);
		RandomSource random = RandomSource.m_216335_(seed);
		ChunkRenderTypeSet types = originalModel.getRenderTypes(
				state,
				random,
				md);
		// The supplier feeds the seed back into the random before each hand-out, so draws inside
		// collect start again from the seed rather than from wherever getRenderTypes left the
		// random.
		VanillaParts.SourcePart sourcePart = sourceParts.collect(
				originalModel,
				state,
				() -> {
					random.m_188584_(seed);
					return random;
				},
				md,
				types);
		// Capacity three covers the base part plus the optional debris and ember parts.
		List<BlockStateModelPart> parts = new ArrayList<>(3);
		// The key repeats the remap inputs, so any difference in the selection values produces a
		// separate cache entry.
		BlockStateModelPart base = cachedRemap(
				new PartKey(
						sourcePart,
						biome,
						selection.surfaceVariant(),
						selection.connectedMask(),
						selection.baseSideExposed(),
						selection.nativeEdges()),
				sourcePart,
				biome,
				selection.surfaceVariant(),
				selection.connectedMask(),
				selection.baseSideExposed(),
				selection.nativeEdges());
		parts.add(base);
		// A debris variant of 0 means no debris; visualSelection forces it to 0 whenever embers
		// apply, so the two extra parts never appear together.
		if (selection.debrisVariant() != 0) {
			parts.add(remapper.debrisPart(
					biome,
					selection.debrisVariant(),
					selection.detailHeight()));
		}
		if (selection.embers()) {
			parts.add(remapper.emberPart());
		}
		// The particle is remapped from the source part's particle material, not from the remapped
		// base part.
		TextureAtlasSprite sprite = remapper.remapParticle(
				sourcePart.particleMaterial(),
				biome).sprite();
		// remapped is false when the remap failed or gave back the source part itself; render
		// types come from all parts, so the types of any debris or ember part are included.
		Meshed meshed = new Meshed(
				List.copyOf(parts),
				base != sourcePart,
				VanillaParts.renderTypes(parts),
				sprite);
		return md.derive().with(MESHED, meshed).build();
	}

	@Override
	public ChunkRenderTypeSet getRenderTypes(
			BlockState state,
			RandomSource random,
			ModelData data) {
		// A Meshed value exists only when getModelData took the non-Level path with a biome that
		// has custom textures.
		Meshed meshed = data.get(MESHED);
		return meshed != null
				? meshed.renderTypes()
				: super.getRenderTypes(state, random, data);
	}

	@Override
	public List<BakedQuad> getQuads(
			@Nullable BlockState state,
			@Nullable Direction side,
			RandomSource random,
			ModelData data,
			@Nullable RenderType renderType) {
		// On the Meshed path, quads come only from the stored parts, and the random argument is
		// not used.
		Meshed meshed = data.get(MESHED);
		return meshed != null
				? VanillaParts.quads(
						meshed.parts(),
						side,
						renderType)
				: super.getQuads(
						state,
						side,
						random,
						data,
						renderType);
	}

	@Override
	public TextureAtlasSprite getParticleIcon(ModelData data) {
		// Order of preference: the Meshed particle, then PARTICLE from the Level path, then the
		// wrapped model.
		Meshed meshed = data.get(MESHED);
		if (meshed != null) return meshed.particle();
		TextureAtlasSprite particle = data.get(PARTICLE);
		return particle != null ? particle : super.getParticleIcon(data);
	}

	private BlockStateModelPart safelyRemap(
			BlockStateModelPart source,
			DtcVisualBiome biome,
			int surfaceVariant,
			long connectedMask,
			boolean baseSideExposed,
			int nativeEdges) {
		// Any RuntimeException from the remapper falls back to the unmodified source, which
		// getModelData then reports as not remapped. cachedRemap caches this fallback like a
		// success, so the remap is not retried until the key is evicted.
		try {
			return remapper.remapPart(
					source,
					biome,
					surfaceVariant,
					connectedMask,
					baseSideExposed,
					nativeEdges).part();
		} catch (RuntimeException ignored) {
			return source;
		}
	}

	private BlockStateModelPart cachedRemap(
			PartKey key,
			BlockStateModelPart source,
			DtcVisualBiome biome,
			int surfaceVariant,
			long connectedMask,
			boolean baseSideExposed,
			int nativeEdges) {
		// The fast path reads the concurrent map without locking.
		BlockStateModelPart cached = remappedParts.get(key);
		if (cached != null) return cached;
		cacheMissLock.lock();
		try {
			// Re-checks under the lock, because another thread may have filled this key between
			// the first read and taking the lock.
			cached = remappedParts.get(key);
			if (cached != null) return cached;
			BlockStateModelPart remapped = safelyRemap(
					source,
					biome,
					surfaceVariant,
					connectedMask,
					baseSideExposed,
					nativeEdges);
			// The map and deque always hold the same keys, so removeFirst never meets an empty
			// deque here. Example: at 64 entries the oldest key goes, leaving 63, and the new key
			// brings the count back to 64.
			while (remappedParts.size() >= MAX_CACHED_PARTS) {
				PartKey evicted = insertionOrder.removeFirst();
				remappedParts.remove(evicted);
			}
			remappedParts.put(key, remapped);
			insertionOrder.addLast(key);
			return remapped;
		} finally {
			cacheMissLock.unlock();
		}
	}

	/**
	 * Current cache size, never above MAX_CACHED_PARTS.
	 */
	int cachedPartCount() {
		return remappedParts.size();
	}

	private VisualSelection visualSelection(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state) {
		// The biome is resolved first; the surface selection then uses the ground state from
		// DtcConnectedGround, and the connection, debris and ember choices all depend on both.
		DtcVisualBiome biome = groundVisualBiome(getter, position, state);
		BlockState groundState = DtcConnectedGround.groundState(state);
		int selection = surfaceSelection(getter, position, groundState, biome);
		// When the remapper has no connections for this biome and selection, the neighbourhood is
		// not sampled and the capture is -1 (all bits set) with zero native edges.
		DtcCornerGround.Capture cornerCapture = remapper.hasConnections(biome, selection)
				? DtcCornerGround.capture(getter, position, biome, selection, nativeModelContract)
				: new DtcCornerGround.Capture(-1L, 0);
		long connections = cornerCapture.neighborhood();
		// Ember remnants need all five conditions; isEmberPosition passes only when the mixed
		// position value has its low eight bits at zero.
		boolean burntRemnants = biome == DtcVisualBiome.BURNT_FOREST
				&& remapper.hasEmberPart()
				&& state.m_60713_(Blocks.f_50546_)
				&& isEmberPosition(position)
				&& isAirExposedSurface(getter, position);
		// When embers apply, debris is not even computed, which keeps the two mutually exclusive.
		int debrisVariant = burntRemnants
				? 0
				: debrisVariant(getter, position, state, biome);
		// The detail height is the SnowLayerBlock.f_56581_ value for Blocks.f_50125_ states, and 8
		// for every other state.
		int detailHeight = state.m_60713_(Blocks.f_50125_)
				? state.m_61143_(SnowLayerBlock.f_56581_)
				: 8;
		return new VisualSelection(
				biome,
				selection,
				connections,
				debrisVariant,
				detailHeight,
				burntRemnants,
				baseSideExposed(getter, position, state, groundState, biome),
				cornerCapture.nativeEdges());
	}

	/**
	 * Overload that derives the ground state itself before delegating.
	 */
	static boolean baseSideExposed(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state,
			DtcVisualBiome biome) {
		return baseSideExposed(
				getter,
				position,
				state,
				DtcConnectedGround.groundState(state),
				biome);
	}

	static boolean baseSideExposed(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state,
			BlockState groundState,
			DtcVisualBiome biome) {
		// Exposure is reported only for DtcRenderBiomeView getters, for biomes with base ground
		// sides, and for ground states of Blocks.f_50440_ or Blocks.f_50599_.
		if (!(getter instanceof DtcRenderBiomeView view)
				|| !DtcBiomeSpriteRemapper.hasBaseGroundSides(biome)
				|| !(groundState.m_60713_(Blocks.f_50440_)
						|| groundState.m_60713_(Blocks.f_50599_))) {
			return false;
		}
		try {
			// Operator precedence groups this as (biome KNOWN_DTC, or ground data present and
			// ground KNOWN_DTC) and exposed, so the exposure test runs only after availability
			// passes.
			return (view.dtc$getBiomeAvailability(position) == DtcRenderBiomeView.Availability.KNOWN_DTC
					|| view.dtc$hasGroundData(position)
							&& view.dtc$getGroundAvailability(position, state)
									== DtcRenderBiomeView.Availability.KNOWN_DTC)
					&& DtcConnectedGround.exposed(
							getter,
							position,
							state,
							new BlockPos.MutableBlockPos());
		} catch (RuntimeException ignored) {
			// Any failure while querying the view counts as not exposed.
			return false;
		}
	}

	/**
	 * Returns a positive surface slot, or 0 for none. Most branches require
	 * DtcConnectedGround.exposed, but pineSurfaceSelection skips that check for some states.
	 */
	static int surfaceSelection(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state,
			DtcVisualBiome biome) {
		// Additional slots take precedence over the biome switch and are gated only by exposure.
		int additional = additionalGroundSlot(state, biome);
		if (additional > 0) {
			return DtcConnectedGround.exposed(getter, position) ? additional : 0;
		}
		return switch (biome) {
			case PINE_FOREST -> pineSurfaceSelection(getter, position, state);
			case BURNT_FOREST -> {
				// Burnt forest also accepts Blocks.f_50493_ and Blocks.f_50599_ alongside its
				// surface states, and delegates once exposure is verified.
				if (!(isBurntSurfaceState(state) || state.m_60713_(Blocks.f_50493_)
						|| state.m_60713_(Blocks.f_50599_))
						|| !DtcConnectedGround.exposed(getter, position)) {
					yield 0;
				}
				yield surfaceSelectionOnVerifiedExposedState(
						position,
						state,
						biome);
			}
			case RADIOACTIVE_WASTELAND -> {
				if (!(isWastelandSurfaceState(state) || state.m_60713_(Blocks.f_50599_))
						|| !DtcConnectedGround.exposed(getter, position)) {
					yield 0;
				}
				yield surfaceSelectionOnVerifiedExposedState(
						position,
						state,
						biome);
			}
			// Example: an exposed Blocks.f_49994_ in DESERT yields slot 2, and an unexposed one
			// yields 0.
			case DESERT ->
					isDesertSurfaceState(state)
							&& DtcConnectedGround.exposed(getter, position)
									? desertSurfaceSelection(position, state)
									: 0;
			// Snow accepts any exposed state and relies on snowSurfaceSlot to return 0 for
			// unlisted blocks.
			case SNOW ->
					DtcConnectedGround.exposed(getter, position)
							? snowSurfaceSlot(state)
							: 0;
			default -> 0;
		};
	}

	/**
	 * Slots for three block groups that override the biome-specific choice; 0 means none. Example:
	 * Blocks.f_49992_ yields 9 in SNOW, but 0 in DESERT, so it falls through to the desert noise.
	 */
	private static int additionalGroundSlot(BlockState state, DtcVisualBiome biome) {
		if (state.m_60713_(Blocks.f_49992_)) {
			return switch (biome) {
				case PINE_FOREST -> 8;
				case BURNT_FOREST, RADIOACTIVE_WASTELAND -> 7;
				case SNOW -> 9;
				default -> 0;
			};
		}
		if (state.m_60713_(Blocks.f_50127_)
				|| state.m_60713_(Blocks.f_50125_)) {
			return switch (biome) {
				case PINE_FOREST -> 9;
				case BURNT_FOREST, RADIOACTIVE_WASTELAND -> 8;
				case DESERT -> 5;
				case SNOW -> 1;
				default -> 0;
			};
		}
		if (state.m_60713_(Blocks.f_50440_)) {
			return switch (biome) {
				case BURNT_FOREST -> 3;
				case RADIOACTIVE_WASTELAND -> 9;
				case DESERT -> 6;
				default -> 0;
			};
		}
		return 0;
	}

	/**
	 * Fixed slot per block for the snow biome, tested in this order; unlisted blocks give 0.
	 */
	private static int snowSurfaceSlot(BlockState state) {
		if (state.m_60713_(Blocks.f_50127_)) return 1;
		if (state.m_60713_(Blocks.f_50493_)) return 2;
		if (state.m_60713_(Blocks.f_50546_)) return 3;
		if (state.m_60713_(Blocks.f_49994_)) return 4;
		if (state.m_60713_(Blocks.f_50069_)
				|| state.m_60713_(Blocks.f_152496_)) {
			return 5;
		}
		if (state.m_60713_(Blocks.f_152544_)) return 6;
		if (state.m_60713_(Blocks.f_50599_)) return 7;
		if (state.m_60713_(Blocks.f_50440_)) return 8;
		return 0;
	}

	/**
	 * Ground-state selection for a state whose exposure the caller has already verified.
	 */
	static int surfaceSelectionOnVerifiedExposedState(
			BlockPos position,
			BlockState state,
			DtcVisualBiome biome) {
		// Same precedence as surfaceSelection: additional slots come first, but no exposure test
		// happens here.
		int additional = additionalGroundSlot(state, biome);
		if (additional > 0) return additional;
		return switch (biome) {
			// The fixed slots for Blocks.f_50493_, Blocks.f_49994_ and Blocks.f_152496_ are tested
			// before the pine-surface check, so these blocks get a slot even though
			// isPineSurfaceState excludes them.
			case PINE_FOREST -> state.m_60713_(Blocks.f_50493_)
					? 4
					: state.m_60713_(Blocks.f_49994_)
							? 6
							: state.m_60713_(Blocks.f_152496_)
									? 7
									: !isPineSurfaceState(state)
											? 0
									: state.m_60713_(Blocks.f_50069_)
											? pineRockSurfaceVariant(
													position.m_123341_(),
													position.m_123343_())
											: pineSurfaceVariant(
													position.m_123341_(),
													position.m_123343_());
			// Burnt forest maps Blocks.f_50493_ to 4 and Blocks.f_50599_ to 2 before falling back
			// to noise.
			case BURNT_FOREST -> state.m_60713_(Blocks.f_50493_)
					? 4
					: state.m_60713_(Blocks.f_50599_)
							? 2
							: isBurntSurfaceState(state)
									? burntSurfaceVariant(
											position.m_123341_(),
											position.m_123343_())
									: 0;
			// The wasteland maps Blocks.f_50599_ to 6; its other surface states use noise, and all
			// remaining states give 0.
			case RADIOACTIVE_WASTELAND -> state.m_60713_(Blocks.f_50599_)
					? 6
					: isWastelandSurfaceState(state)
							? wastelandSurfaceVariant(
									position.m_123341_(),
									position.m_123343_())
							: 0;
			case DESERT -> desertSurfaceSelection(position, state);
			case SNOW -> snowSurfaceSlot(state);
			default -> 0;
		};
	}

	private static int pineSurfaceSelection(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state) {
		// isPineSurfaceState excludes these three blocks, so they are handled first and must be
		// exposed to get a slot.
		if (state.m_60713_(Blocks.f_50493_)
				|| state.m_60713_(Blocks.f_49994_)
				|| state.m_60713_(Blocks.f_152496_)) {
			return DtcConnectedGround.exposed(getter, position)
					? surfaceSelectionOnVerifiedExposedState(
							position,
							state,
							DtcVisualBiome.PINE_FOREST)
					: 0;
		}
		// Blocks.f_50069_ and Blocks.f_50546_ must be exposed; the remaining pine surface states
		// are selected without any exposure check.
		if (!isPineSurfaceState(state)
				|| ((state.m_60713_(Blocks.f_50069_)
						|| state.m_60713_(Blocks.f_50546_))
						&& !DtcConnectedGround.exposed(
								getter,
								position))) {
			return 0;
		}
		if (state.m_60713_(Blocks.f_50069_)) {
			return pineRockSurfaceVariant(
					position.m_123341_(),
					position.m_123343_());
		}
		return pineSurfaceVariant(
				position.m_123341_(),
				position.m_123343_());
	}

	/**
	 * Scores six candidates from three noise samples taken at offset positions, each channel
	 * biased by a fixed amount. A strict comparison means ties keep the earlier variant. Example:
	 * if c0 has a high channel of 30000 and a low channel of 20000, the scores are 39000 and
	 * 31000, so variant 1 leads.
	 */
	static int pineSurfaceVariant(int blockX, int blockZ) {
		long c0 = surfaceNoiseChannels(
				blockX,
				blockZ,
				1609587929392839161L,
				2);
		long c1 = surfaceNoiseChannels(
				blockX + 3,
				blockZ - 5,
				-6884282663029611473L,
				2);
		long c2 = surfaceNoiseChannels(
				blockX - 7,
				blockZ + 3,
				-1800455987208640293L,
				2);
		int best = 1;
		int bestScore = (int) (c0 >>> 32) + 9_000;
		int candidate = (int) c0 + 11_000;
		if (candidate > bestScore) {
			bestScore = candidate;
			best = 2;
		}
		candidate = (int) (c1 >>> 32) + 3_000;
		if (candidate > bestScore) {
			bestScore = candidate;
			best = 3;
		}
		candidate = (int) c1 - 9_000;
		if (candidate > bestScore) {
			bestScore = candidate;
			best = 4;
		}
		candidate = (int) (c2 >>> 32) - 7_000;
		if (candidate > bestScore) {
			bestScore = candidate;
			best = 5;
		}
		if ((int) c2 - 12_000 > bestScore) best = 6;
		// A separate per-block noise overrides the result with 7 only when its low sixteen bits
		// fall below 420, which is 420 of 65536 values.
		long sparse = surfaceNoise(blockX, blockZ, -8161530843051276573L);
		return (sparse & 0xffffL) < 420L ? 7 : best;
	}

	/**
	 * Centres both channels to -32768..32767 and derives six scores, with ties keeping the earlier
	 * variant. Example: with both raw channels at 32768, c0 and c1 are 0, the scores are 4000,
	 * 4500, 0, -10000, -10000 and -22000, and variant 2 wins.
	 */
	static int burntSurfaceVariant(int blockX, int blockZ) {
		long channels = surfaceNoiseChannels(
				blockX,
				blockZ,
				-3335678366873096957L,
				2);
		int c0 = (int) (channels >>> 32) - 32_768;
		int c1 = (int) channels - 32_768;
		int c2 = -c0;
		int c3 = -c1 - 10_000;
		int c4 = c0 + c1 - 10_000;
		int c5 = c0 - c1 - 22_000;
		int best = 1;
		int score = c0 + 4_000;
		int candidate = c1 + 4_500;
		if (candidate > score) {
			score = candidate;
			best = 2;
		}
		if (c2 > score) {
			score = c2;
			best = 3;
		}
		if (c3 > score) {
			score = c3;
			best = 4;
		}
		if (c4 > score) {
			score = c4;
			best = 5;
		}
		if (c5 > score) {
			best = 6;
		}
		return best;
	}

	/**
	 * Example: with radiation and stress both 0, the first four scores are 0 and the fifth is
	 * 3000, so variant 5 wins. The sixth also scores 3000, but a tie does not replace the leader.
	 */
	static int wastelandSurfaceVariant(int blockX, int blockZ) {
		long channels = surfaceNoiseChannels(
				blockX,
				blockZ,
				-8306560040656073257L,
				2);
		int radiation = (int) (channels >>> 32) - 32_768;
		int stress = (int) channels - 32_768;
		int best = 1;
		int score = 2 * stress;
		int candidate = 2 * radiation;
		if (candidate > score) {
			score = candidate;
			best = 2;
		}
		candidate = -2 * radiation;
		if (candidate > score) {
			score = candidate;
			best = 3;
		}
		candidate = -2 * stress;
		if (candidate > score) {
			score = candidate;
			best = 4;
		}
		candidate = radiation + stress + 3_000;
		if (candidate > score) {
			score = candidate;
			best = 5;
		}
		candidate = -radiation - stress + 3_000;
		if (candidate > score) best = 6;
		return best;
	}

	/**
	 * Variant 1 is the default, with a score of 0. Each later variant needs a positive margin
	 * (wear plus influence above 23000, influence minus wear above 14000, or wear minus influence
	 * above 25000), and the largest margin wins.
	 */
	static int desertSurfaceVariant(int blockX, int blockZ) {
		long channels = surfaceNoiseChannels(
				blockX,
				blockZ,
				-4126379630918253789L,
				2);
		int wear = (int) (channels >>> 32) - 32_768;
		int artificialInfluence = (int) channels - 32_768;
		int best = 1;
		int score = 0;
		int candidate = wear + artificialInfluence - 23_000;
		if (candidate > score) {
			score = candidate;
			best = 2;
		}
		candidate =
				-wear + artificialInfluence - 14_000;
		if (candidate > score) {
			score = candidate;
			best = 3;
		}
		if (wear - artificialInfluence - 25_000 > score) best = 4;
		return best;
	}

	private static boolean isDesertSurfaceState(BlockState state) {
		return state.m_60713_(Blocks.f_49992_)
				|| state.m_60713_(Blocks.f_49993_)
				|| state.m_60713_(Blocks.f_49994_)
				|| state.m_60713_(Blocks.f_50546_)
				|| state.m_60713_(Blocks.f_50352_)
				|| state.m_60713_(Blocks.f_50288_);
	}

	/**
	 * Only Blocks.f_49992_ and Blocks.f_49993_ use noise; the other desert surface states get
	 * fixed slots.
	 */
	private static int desertSurfaceSelection(BlockPos position, BlockState state) {
		if (state.m_60713_(Blocks.f_49992_)
				|| state.m_60713_(Blocks.f_49993_)) {
			return desertSurfaceVariant(
					position.m_123341_(),
					position.m_123343_());
		}
		if (state.m_60713_(Blocks.f_49994_)) return 2;
		if (state.m_60713_(Blocks.f_50352_)
				|| state.m_60713_(Blocks.f_50546_)) return 3;
		if (state.m_60713_(Blocks.f_50288_)) return 4;
		return 0;
	}

	/**
	 * Uses eight-block cells and only the high channel, 0..65535, bucketed by thresholds. Example:
	 * a sample of 47000 is below 50500 but not below 44000, so it gives 2.
	 */
	static int pineRockSurfaceVariant(int blockX, int blockZ) {
		int sample = (int) (surfaceNoiseChannels(
				blockX,
				blockZ,
				-2643881736870682267L) >>> 32);
		if (sample < 35_000) return 7;
		if (sample < 44_000) return 6;
		if (sample < 50_500) return 2;
		if (sample < 56_500) return 3;
		return 4;
	}

	private static long surfaceNoiseChannels(int x, int z, long seed) {
		return surfaceNoiseChannels(x, z, seed, 3);
	}

	/**
	 * Bilinearly blends hashed values at the four corners of the cell containing (x, z), each cell
	 * being 2^granularityLog2 blocks wide, and packs two 16-bit channels into the high and low int
	 * halves. granularityLog2 is expected in 0..3, so the fraction lands on smoothWeight's 0..8
	 * scale.
	 */
	private static long surfaceNoiseChannels(
			int x,
			int z,
			long seed,
			int granularityLog2) {
		// The arithmetic shift floors negative values. Example: x = -1 at granularity 2 gives cell
		// -1 and in-cell offset 3, which scales to fraction 6.
		int a = x >> granularityLog2;
		int b = z >> granularityLog2;
		int mask = (1 << granularityLog2) - 1;
		int fx = ((x & mask) << (3 - granularityLog2));
		int fz = ((z & mask) << (3 - granularityLog2));
		// Example: at granularity 2, x = 5 gives cell 1, fraction 2 and weight 2*2*(24-4) = 80 out
		// of 512.
		int wx = smoothWeight(fx);
		int wz = smoothWeight(fz);
		long n00 = surfaceNoise(a, b, seed);
		long n10 = surfaceNoise(a + 1, b, seed);
		long n01 = surfaceNoise(a, b + 1, seed);
		long n11 = surfaceNoise(a + 1, b + 1, seed);
		// The high channel reads bits 48..63 of each corner hash, and the low channel reads bits
		// 16..31.
		int high = interpolateNoiseChannel(
				n00,
				n10,
				n01,
				n11,
				wx,
				wz,
				48);
		int low = interpolateNoiseChannel(
				n00,
				n10,
				n01,
				n11,
				wx,
				wz,
				16);
		// Masking keeps low from sign-extending into the high half. Each channel stays within
		// 0..65535, because blending 16-bit values with weights that sum to 512 cannot exceed
		// either input.
		return (long) high << 32 | low & 0xffff_ffffL;
	}

	private static boolean isPineSurfaceState(BlockState state) {
		return state.m_60713_(Blocks.f_50440_)
				|| state.m_60713_(Blocks.f_50599_)
				|| state.m_60713_(Blocks.f_152544_)
				|| state.m_60713_(Blocks.f_50546_)
				|| state.m_60713_(Blocks.f_50069_);
	}

	private static boolean isBurntSurfaceState(BlockState state) {
		return state.m_60713_(Blocks.f_50546_)
				|| state.m_60713_(Blocks.f_49994_)
				|| state.m_60713_(Blocks.f_50069_)
				|| state.m_60713_(Blocks.f_50730_)
				|| state.m_60713_(Blocks.f_152550_)
				|| state.m_60713_(Blocks.f_152496_)
				|| state.m_60713_(Blocks.f_50137_)
				|| state.m_60713_(Blocks.f_50294_)
				|| state.m_60713_(Blocks.f_50299_);
	}

	private static boolean isWastelandSurfaceState(BlockState state) {
		return state.m_60713_(Blocks.f_50546_)
				|| state.m_60713_(Blocks.f_50493_)
				|| state.m_60713_(Blocks.f_49994_)
				|| state.m_60713_(Blocks.f_50069_)
				|| state.m_60713_(Blocks.f_152496_)
				|| state.m_60713_(Blocks.f_152550_)
				|| state.m_60713_(Blocks.f_50352_)
				|| state.m_60713_(Blocks.f_50294_)
				|| state.m_60713_(Blocks.f_50299_)
				|| state.m_60713_(Blocks.f_50288_)
				|| state.m_60713_(Blocks.f_50730_)
				|| state.m_60713_(Blocks.f_49993_);
	}

	private int debrisVariant(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state,
			DtcVisualBiome biome) {
		// Debris needs remapper parts for the biome, a matching surface state and a noise hit at
		// this column; the world lookup for an air-exposed block above runs last.
		if (!remapper.hasDebrisParts(biome)
				|| !isDebrisSurfaceState(state, biome)) {
			return 0;
		}
		int variant = debrisVariantAt(
				position.m_123341_(),
				position.m_123343_(),
				biome);
		if (variant == 0) return 0;
		return isAirExposedSurface(getter, position) ? variant : 0;
	}

	private static boolean isAirExposedSurface(
			BlockAndTintGetter getter,
			BlockPos position) {
		// All three tests look at the block above; any RuntimeException counts as not exposed.
		try {
			BlockPos above = position.m_7494_();
			return getter.m_6425_(above).m_76178_()
					&& getter.m_8055_(above).m_60795_()
					&& getter.m_45517_(LightLayer.SKY, above) > 0;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Places at most one debris spot in each size-by-size cell of columns, at a hashed centre kept
	 * one block away from the cell edges. Example: PINE_FOREST uses size 7, so centres fall in
	 * 1..5 within the cell.
	 */
	static int debrisVariantAt(int blockX, int blockZ, DtcVisualBiome biome) {
		int size = switch (biome) {
			case PINE_FOREST -> 7;
			case BURNT_FOREST, RADIOACTIVE_WASTELAND -> 6;
			case DESERT -> 9;
			case SNOW -> 8;
			default -> 0;
		};
		if (size == 0) return 0;
		long seed = switch (biome) {
			case PINE_FOREST -> -6884282663029611473L;
			case BURNT_FOREST -> -1800455987208640293L;
			case RADIOACTIVE_WASTELAND -> 2129725606500045391L;
			case DESERT -> -8161530843051276573L;
			case SNOW -> 6384245875588680899L;
			default -> 0L;
		};
		// floorDiv and floorMod keep cells and local offsets consistent for negative coordinates.
		// Example: x = -1 with size 7 is cell -1, local offset 6.
		int cellX = Math.floorDiv(blockX, size);
		int cellZ = Math.floorDiv(blockZ, size);
		int localX = Math.floorMod(blockX, size);
		int localZ = Math.floorMod(blockZ, size);
		long noise = surfaceNoise(cellX, cellZ, seed);
		int centerX = 1 + Math.floorMod((int) noise, size - 2);
		int centerZ = 1 + Math.floorMod((int) (noise >>> 32), size - 2);
		if (localX != centerX || localZ != centerZ) return 0;
		// Pine gets variants 9..12 when noise bits 48 and 49 are both zero; otherwise every biome
		// gets 1..8 from the top three bits.
		if (biome == DtcVisualBiome.PINE_FOREST && (noise >>> 48 & 3L) == 0L) {
			return 9 + (int) (noise >>> 52 & 3L);
		}
		return 1 + (int) (noise >>> 60 & 7L);
	}

	private static boolean isDebrisSurfaceState(BlockState state, DtcVisualBiome biome) {
		// Biomes not listed here never get debris.
		return switch (biome) {
			case PINE_FOREST -> state.m_60713_(Blocks.f_50440_)
					|| state.m_60713_(Blocks.f_50599_)
					|| state.m_60713_(Blocks.f_152544_);
			case BURNT_FOREST -> state.m_60713_(Blocks.f_50546_)
					|| state.m_60713_(Blocks.f_49994_);
			case RADIOACTIVE_WASTELAND -> state.m_60713_(Blocks.f_49994_)
					|| state.m_60713_(Blocks.f_50546_);
			case DESERT -> state.m_60713_(Blocks.f_49992_)
					|| state.m_60713_(Blocks.f_49993_);
			case SNOW -> state.m_60713_(Blocks.f_50127_)
					|| state.m_60713_(Blocks.f_50125_);
			default -> false;
		};
	}

	// Smoothstep weight for a fraction on a 0..8 scale, returned on a 0..512 scale.
	private static int smoothWeight(int fraction) {
		// Example: fraction 4 gives 16*16 = 256, half of 512; fraction 8 gives 512, and 0 gives 0.
		return fraction * fraction * (24 - 2 * fraction);
	}

	private static int interpolateNoiseChannel(
			long n00,
			long n10,
			long n01,
			long n11,
			int wx,
			int wz,
			int shift) {
		// Blends the 16-bit channel at shift along x in both rows, then blends the two results
		// along z.
		return interpolate(
				interpolate(
				(int) (n00 >>> shift) & 0xffff,
				(int) (n10 >>> shift) & 0xffff,
				wx),
				interpolate(
						(int) (n01 >>> shift) & 0xffff,
				(int) (n11 >>> shift) & 0xffff,
				wx),
				wz);
	}

	private static int interpolate(int a, int b, int weight) {
		// Fixed-point blend with the weight out of 512, where >>> 9 divides by 512. Example: a =
		// 100, b = 300 and weight 256 give (25600 + 76800) >>> 9 = 200.
		return a * (512 - weight) + b * weight >>> 9;
	}

	private static long surfaceNoise(int x, int z, long seed) {
		// Mixes the cell coordinates and seed into 64 bits through multiplications and xor-shifts;
		// callers read different bit ranges as separate values.
		long value = x * -7046029288634856825L
				+ z * -4417276706812531889L
				+ seed;
		value = (value ^ (value >>> 29))
				* -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	static boolean isEmberPosition(BlockPos position) {
		// A pure function of the packed position from m_121878_, so the ember choice for a block
		// is the same on every call.
		long value = position.m_121878_() + -7046029254386353131L;
		value = (value ^ (value >>> 30))
				* -4658895280553007687L;
		value = (value ^ (value >>> 27))
				* -7723592293110705685L;
		value ^= value >>> 31;
		return (value & 0xffL) == 0L;
	}

	private static DtcVisualBiome groundVisualBiome(
			BlockAndTintGetter getter,
			BlockPos position,
			BlockState state) {
		// Non-ground blocks use the plain visual biome; ground blocks in a DtcRenderBiomeView may
		// switch to a separate ground biome.
		if (!DtcConnectedGround.isGroundId(BuiltInRegistries.f_256975_
				.m_7981_(state.m_60734_()))) {
			return visualBiome(getter, position);
		}
		try {
			if (!(getter instanceof DtcRenderBiomeView view)) {
				return visualBiome(getter, position);
			}
			DtcVisualBiome biome = view.dtc$getVisualBiome(position);
			// A position biome with custom textures wins outright; ground data is consulted only
			// when the position biome has none.
			if (biome.hasCustomTextures() || !view.dtc$hasGroundData(position)) {
				return biome;
			}
			DtcVisualBiome groundBiome =
					view.dtc$getGroundVisualBiome(position, state);
			// The ground biome replaces the position biome only if it has custom textures and the
			// block is exposed.
			return groundBiome.hasCustomTextures()
					&& DtcConnectedGround.exposed(
					getter,
					position,
					state,
					new BlockPos.MutableBlockPos())
							? groundBiome
							: biome;
		} catch (RuntimeException ignored) {
			// Any failure in the view or in the exposure check falls back to BASE.
			return DtcVisualBiome.BASE;
		}
	}

	private static DtcVisualBiome visualBiome(
			BlockAndTintGetter getter,
			BlockPos position) {
		// Prefers the view's own biome, and resolves a ClientLevel through its biome holder; other
		// getters and any failure give BASE.
		try {
			if (getter instanceof DtcRenderBiomeView view) {
				return view.dtc$getVisualBiome(position);
			}
			if (getter instanceof ClientLevel level) {
				Holder<Biome> biome = level.m_7062_()
						.m_204214_(position);
				return DtcVisualBiome.fromPublicHolder(biome);
			}
		} catch (RuntimeException ignored) {
			return DtcVisualBiome.BASE;
		}
		return DtcVisualBiome.BASE;
	}

	/**
	 * Immutable result stored under MESHED; remapped is true only when the base part differs from
	 * the collected source part.
	 */
	record Meshed(
			List<BlockStateModelPart> parts,
			boolean remapped,
			ChunkRenderTypeSet renderTypes,
			TextureAtlasSprite particle) {}

	/**
	 * Cache key that compares the source part by identity and the other fields by value.
	 */
	private static final class PartKey {
		private final BlockStateModelPart part;
		private final DtcVisualBiome biome;
		private final int surfaceVariant;
		private final long connectedMask;
		private final boolean baseSideExposed;
		private final int nativeEdges;
		private final int hash;

		private PartKey(
				BlockStateModelPart part,
				DtcVisualBiome biome,
				int surfaceVariant,
				long connectedMask,
				boolean baseSideExposed,
				int nativeEdges) {
			this.part = part;
			this.biome = biome;
			this.surfaceVariant = surfaceVariant;
			this.connectedMask = connectedMask;
			this.baseSideExposed = baseSideExposed;
			this.nativeEdges = nativeEdges;
			// The identity hash matches the == test in equals, and the hash is computed once
			// because keys are immutable.
			int value = System.identityHashCode(part);
			value = 31 * value + biome.hashCode();
			value = 31 * value + surfaceVariant;
			value = 31 * value + Long.hashCode(connectedMask);
			value = 31 * value + Boolean.hashCode(baseSideExposed);
			hash = 31 * value + nativeEdges;
		}

		@Override public boolean equals(Object other) {
			return other instanceof PartKey key
					&& part == key.part
					&& biome == key.biome
					&& surfaceVariant == key.surfaceVariant
					&& connectedMask == key.connectedMask
					&& baseSideExposed == key.baseSideExposed
					&& nativeEdges == key.nativeEdges;
		}

		@Override public int hashCode() { return hash; }
	}

	/**
	 * Per-call bundle of the choices made by visualSelection; embers holds the burnt-remnants
	 * flag, and a debrisVariant of 0 means no debris.
	 */
	private record VisualSelection(
			DtcVisualBiome biome,
			int surfaceVariant,
			long connectedMask,
			int debrisVariant,
			int detailHeight,
			boolean embers,
			boolean baseSideExposed,
			int nativeEdges) {}
}
