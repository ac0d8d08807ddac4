/*
 * Hooks the city chunk generator so that terrain between a city's footprint and its surroundings
 * follows Rand, and columns it builds get finished by Boden. The seed captured from bindSeed feeds
 * both environmentGroundY overloads. Those overloads replace the height only inside the blend
 * ring. While constructEnvironmentChunk or constructRoadCorridorChunk runs, each touched column is
 * flagged in the chunk's Boden mark array. When the method returns, abschliessen walks the 256
 * entries and finishes the flagged ones. The carving filter then reads the same array to keep
 * caves below the recorded marks.
 */
package de.calsator.stadtbild.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.Boden;
import de.calsator.stadtbild.Boeschung;
import de.calsator.stadtbild.Marke;
import de.calsator.stadtbild.Rand;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import de.quavero.dtc.biomes.worldgen.DtcV4TerrainAccess;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Der Rand der Stadt (Umgebung und Strassenkorridor): Hoehen im Mischring
 * kommen aus {@link Rand}, bearbeitete Spalten werden markiert und danach
 * von {@link Boden} abgeschlossen und vor dem Aushoehlen geschuetzt.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class UmgebungMixin {

    /** Marke fuer eine Spalte, die noch abgeschlossen werden muss. */
    @Unique
    private static final int b7stadtbild$MARKIERT = -2147483647;

    /**
     * Mixin binds this to the target's own method, so the body never runs once applied.
     */
    @Shadow
    private int naturalBaseHeight(int x, int z, Heightmap.Types heightmap, LevelHeightAccessor heightAccessor, RandomState random) {
        throw new AssertionError();
    }

    /**
     * Written by bindSeed and read only after hatSeed has been seen true.
     */
    @Unique
    private volatile long b7stadtbild$seed;
    /**
     * Until bindSeed has run, both height hooks leave the original result alone.
     */
    @Unique
    private volatile boolean b7stadtbild$hatSeed;

    @Inject(method = "bindSeed", at = @At("RETURN"), require = 0)
    private void b7stadtbild$seed(long seed, CallbackInfo ci) {
        // The seed is stored before the flag; with both fields volatile, a thread that reads
        // hatSeed as true also sees this seed.
        this.b7stadtbild$seed = seed;
        this.b7stadtbild$hatSeed = true;
    }

    /** Hoehe im Mischring; die natuerliche Hoehe wird hier selbst abgefragt. */
    @Inject(method = "environmentGroundY(Lde/quavero/dtc/biomes/worldgen/DtcV4CityTerrainPlan;IILnet/minecraft/world/level/LevelHeightAccessor;Lnet/minecraft/world/level/levelgen/RandomState;)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7stadtbild$ringAbfrage(DtcV4CityTerrainPlan plan, int x, int z, LevelHeightAccessor heightAccessor, RandomState random, CallbackInfoReturnable<Integer> cir) {
        // Falls back to the original method when Rand is off or no seed has been bound yet.
        if (!Rand.an() || !this.b7stadtbild$hatSeed) {
            return;
        }
        double d = plan.horizontalDistanceFromFootprints(x, z);
        int cover = plan.reliefBufferBlocks();
        int ring = plan.environmentBlendBlocks();
        // Inside the relief buffer (d at most cover) or with no ring, the original height stands.
        if (d <= cover || ring <= 0) {
            return;
        }
        // u is the position across the ring, 0 at its inner edge: with cover 4 and ring 16, d = 12
        // gives u = 0.5, and any d from 20 on gives u >= 1 and keeps the original result.
        double u = (d - cover) / ring;
        if (u >= 1.0) {
            return;
        }
        long seed = this.b7stadtbild$seed;
        // Rand.hoehe gets the exterior ground from DtcV4TerrainAccess and, as natural height, the
        // column's OCEAN_FLOOR_WG height minus one, taken from the shadowed naturalBaseHeight.
        cir.setReturnValue(Rand.hoehe(seed, x, z, DtcV4TerrainAccess.exteriorGroundY(seed, x, z, d), this.naturalBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, random) - 1, u, ring));
    }

    /** Hoehe im Mischring mit der natuerlichen Hoehe des Aufrufers. */
    @Inject(method = "environmentGroundY(Lde/quavero/dtc/biomes/worldgen/DtcV4CityTerrainPlan;III)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7stadtbild$ring(DtcV4CityTerrainPlan plan, int x, int z, int fallbackY, CallbackInfoReturnable<Integer> cir) {
        // Same checks and ring position as the overload above; only the natural height differs,
        // coming from the caller's fallbackY.
        if (!Rand.an() || !this.b7stadtbild$hatSeed) {
            return;
        }
        double d = plan.horizontalDistanceFromFootprints(x, z);
        int cover = plan.reliefBufferBlocks();
        int ring = plan.environmentBlendBlocks();
        if (d <= cover || ring <= 0) {
            return;
        }
        double u = (d - cover) / ring;
        if (u >= 1.0) {
            return;
        }
        long seed = this.b7stadtbild$seed;
        cir.setReturnValue(Rand.hoehe(seed, x, z, DtcV4TerrainAccess.exteriorGroundY(seed, x, z, d), fallbackY, u, ring));
    }

    /** Jede Spalte der Umgebung wird zum Abschliessen markiert. */
    @WrapOperation(method = "constructEnvironmentChunk", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;m_5885_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"), require = 0)
    private int b7stadtbild$umgebungSpalte(ChunkAccess chunk, Heightmap.Types heightmap, int x, int z, Operation<Integer> original) {
        // Boden.marke may still return null, and then the column stays unflagged; the height query
        // itself always runs unchanged.
        if (Boden.an()) {
            int[] marke = Boden.marke(chunk, true);
            if (marke != null) {
                // The index is local z times 16 plus local x, both reduced to 0..15: x = -3, z =
                // 17 gives 1 * 16 + 13 = 29. abschliessen decodes it with i & 0xF and i >> 4.
                marke[(z & 15) << 4 | (x & 15)] = b7stadtbild$MARKIERT;
            }
        }
        return original.call(chunk, heightmap, x, z);
    }

    /**
     * Runs once the environment chunk is built, so the flagged columns are finished on its final
     * blocks.
     */
    @Inject(method = "constructEnvironmentChunk", at = @At("RETURN"), require = 0)
    private void b7stadtbild$umgebungFertig(DtcV4CityTerrainPlan plan, RandomState random, ChunkAccess chunk, CallbackInfo ci) {
        b7stadtbild$abschliessen(chunk);
    }

    /** Jede Korridorspalte mit Zielhoehe wird zum Abschliessen markiert. */
    @WrapOperation(method = "constructRoadCorridorChunk", at = @At(value = "INVOKE", target = "Lde/quavero/dtc/biomes/worldgen/DtcV4RoadCorridorContract;targetGroundY(Ljava/util/List;III)Ljava/util/OptionalInt;"), require = 0)
    private OptionalInt b7stadtbild$korridorSpalte(List<DtcV4RoadCorridorContract.Piece> pieces, int x, int z, int minY, Operation<OptionalInt> original) {
        // The original target is computed first; only columns that get a target height are
        // flagged.
        OptionalInt ziel = original.call(pieces, x, z, minY);
        // targetGroundY receives no chunk, so it comes from the thread-local set at the start of
        // constructRoadCorridorChunk; outside that call it is null and nothing is flagged.
        ChunkAccess chunk = b7stadtbild$korridorChunk.get();
        if (Boden.an() && ziel.isPresent() && chunk != null) {
            int[] marke = Boden.marke(chunk, true);
            if (marke != null) {
                marke[(z & 15) << 4 | (x & 15)] = b7stadtbild$MARKIERT;
            }
        }
        return ziel;
    }

    /** Der Chunk, dessen Korridor dieser Thread gerade baut. */
    @Unique
    private static final ThreadLocal<ChunkAccess> b7stadtbild$korridorChunk = new ThreadLocal<>();

    /**
     * Publishes the chunk for korridorSpalte; the ThreadLocal keeps chunks built at the same time
     * on different threads apart.
     */
    @Inject(method = "constructRoadCorridorChunk", at = @At("HEAD"), require = 0)
    private void b7stadtbild$korridorStart(List<DtcV4RoadCorridorContract.Piece> pieces, List<DtcV4CityTerrainPlan> roots, ChunkAccess chunk, CallbackInfo ci) {
        b7stadtbild$korridorChunk.set(chunk);
    }

    /** Mit Boeschung liegt die natuerliche Hoehe im Korridor einen Block hoeher. */
    @ModifyExpressionValue(method = "constructRoadCorridorChunk", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;m_5885_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"), require = 0)
    private int b7stadtbild$korridorNatuerlich(int y) {
        // Raises every heightmap read inside constructRoadCorridorChunk by one while Boeschung is
        // on; reads in the environment chunk are not affected.
        return Boeschung.an() ? y + 1 : y;
    }

    @Inject(method = "constructRoadCorridorChunk", at = @At("RETURN"), require = 0)
    private void b7stadtbild$korridorFertig(List<DtcV4RoadCorridorContract.Piece> pieces, List<DtcV4CityTerrainPlan> roots, ChunkAccess chunk, CallbackInfo ci) {
        // Cleared before finishing the columns, so the thread no longer holds the chunk
        // afterwards.
        b7stadtbild$korridorChunk.remove();
        b7stadtbild$abschliessen(chunk);
    }

    /** Schliesst alle markierten Spalten des Chunks ab und zaehlt das Ergebnis. */
    @Unique
    private void b7stadtbild$abschliessen(ChunkAccess chunk) {
        // With Boden off or no mark array for the chunk, nothing is finished and nothing is
        // counted.
        if (!Boden.an()) {
            return;
        }
        int[] marke = Boden.marke(chunk, false);
        if (marke == null) {
            return;
        }
        // The default block of the generator settings is handed to Boden as background; the cast
        // goes through Object because the mixin class is not declared as the generator's subtype.
        BlockState hintergrund = ((NoiseBasedChunkGenerator) (Object) this).generatorSettings().value().defaultBlock();
        int ymin = chunk.getMinY();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Three counters filled by every Boden.abschliessen call and reported once per chunk
        // through Boden.zaehlen.
        int[] zaehlung = new int[3];
        for (int i = 0; i < 256; i++) {
            if (marke[i] == b7stadtbild$MARKIERT) {
                // The flag becomes Integer.MIN_VALUE before Boden.abschliessen sees the array, so
                // the column is no longer pending and a later call on the same chunk skips it.
                marke[i] = Integer.MIN_VALUE;
                Boden.abschliessen(chunk, marke, i & 0xF, i >> 4, hintergrund, cursor, ymin, zaehlung);
            }
        }
        Boden.zaehlen(zaehlung);
    }

    // Hoehlen duerfen in Spalten mit Bodenmarke nur mehr als acht Bloecke
    // unter der Marke graben; Spalten ohne Marke bleiben frei.
    @ModifyReturnValue(method = "portCarvingFilter", at = @At("RETURN"))
    private CarvingMask.Filter b7stadtbild$protectGround(
            CarvingMask.Filter filter,
            ChunkAccess chunk,
            CarvingMask.Filter vanillaFilter) {
        // Only chunks implementing Marke carry a mark array; other chunks, or Boden being off,
        // keep the original filter.
        if (!Boden.an() || !(chunk instanceof Marke marke)) {
            return filter;
        }
        int[] boden = marke.b7stadtbild$boden();
        if (boden == null) {
            return filter;
        }
        return (lx, y, lz) -> {
            // The original filter, if there is one, is asked first; a position it refuses stays
            // refused.
            if (filter != null && !filter.test(lx, y, lz)) {
                return false;
            }
            int marke2 = boden[(lz & 15) << 4 | (lx & 15)];
            if (marke2 == Integer.MIN_VALUE) {
                // Integer.MIN_VALUE entries set no limit.
                return true;
            }
            // Otherwise only y strictly more than eight below the mark may be carved: with a mark
            // of 64, y 55 passes and y 56 does not.
            return y < marke2 - 8;
        };
    }
}
