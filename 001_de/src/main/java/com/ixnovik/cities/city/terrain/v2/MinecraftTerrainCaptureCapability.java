/*
 * Decides, for a generator class or a structure-manager class, whether the stage methods that
 * detached terrain capture depends on are still the ones declared by NoiseBasedChunkGenerator or
 * StructureManager themselves. For generators, a ClassValue caches one Boolean per class.
 * Computing it resolves five native methods: four by name and parameter types, one by its
 * parameter signature alone. For each of these it then walks the class's superclass chain to find
 * which class declares that method first. requireGenerator turns a negative answer into an
 * IllegalArgumentException and otherwise casts. The structure-manager check is not cached and uses
 * a public-method lookup instead.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Executor;

import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Checks whether a generator class keeps the native NoiseBasedChunkGenerator stage methods without overriding them.
 */
public final class MinecraftTerrainCaptureCapability {
    /**
     * Reflection runs only when a class is first looked up; later checks for the same class return
     * the stored answer.
     */
    private static final ClassValue<Boolean> NATIVE_NOISE_PIPELINE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> generatorClass) {
            // Classes outside the NoiseBasedChunkGenerator hierarchy are rejected before any
            // reflection, so the cast in requireGenerator can rely on this.
            if (!NoiseBasedChunkGenerator.class.isAssignableFrom(generatorClass)) {
                return false;
            }
            try {
                // All five methods must still be declared by NoiseBasedChunkGenerator, and the &&
                // chain stops at the first one that is overridden or missing.
                return declaredByNative(generatorClass, NoiseBasedChunkGenerator.class.getDeclaredMethod("m_213908_",
                        Executor.class, RandomState.class, Blender.class, StructureManager.class, ChunkAccess.class))
                        && declaredByNative(generatorClass, NoiseBasedChunkGenerator.class.getDeclaredMethod(
                        "m_213974_", Executor.class, Blender.class, RandomState.class, StructureManager.class,
                        ChunkAccess.class))
                        && declaredByNative(generatorClass, nativeBySignature(ChunkAccess.class,
                        WorldGenerationContext.class, RandomState.class, StructureManager.class, BiomeManager.class,
                        Registry.class, Blender.class))
                        && declaredByNative(generatorClass, NoiseBasedChunkGenerator.class.getDeclaredMethod(
                        "m_213679_", WorldGenRegion.class, long.class, RandomState.class, BiomeManager.class,
                        StructureManager.class, ChunkAccess.class, GenerationStep.Carving.class))
                        && declaredByNative(generatorClass,
                        NoiseBasedChunkGenerator.class.getDeclaredMethod("m_224341_"));
            } catch (NoSuchMethodException ignored) {
                // If any expected native method cannot be resolved, no generator class can
                // qualify, so the cached answer is false.
                return false;
            } catch (SecurityException | LinkageError ignored) {
                // Reflection failures are treated as unsupported.
                return false;
            }
        }
    };

    private MinecraftTerrainCaptureCapability() {}

    public static boolean supportsGeneratorClass(Class<?> generatorClass) {
        // A null class fails with a NullPointerException naming the parameter before the cache is
        // touched.
        return NATIVE_NOISE_PIPELINE.get(Objects.requireNonNull(generatorClass, "generatorClass"));
    }

    public static NoiseBasedChunkGenerator requireGenerator(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "generator");
        if (!supportsGeneratorClass(generator.getClass())) {
            throw new IllegalArgumentException(
                    "Detached terrain capture requires unmodified Minecraft 1.20.1 NoiseBasedChunkGenerator stage methods");
        }
        // This cast cannot fail, because a true answer above requires the class to be assignable
        // to NoiseBasedChunkGenerator.
        return (NoiseBasedChunkGenerator) generator;
    }

    public static void requireStructureManager(StructureManager structureManager) {
        Objects.requireNonNull(structureManager, "structureManager");
        if (!supportsStructureManagerClass(structureManager.getClass())) {
            throw new IllegalArgumentException(
                    "Detached terrain capture rejects an overridden structure manager");
        }
    }

    public static boolean supportsStructureManagerClass(Class<?> structureManagerClass) {
        Objects.requireNonNull(structureManagerClass, "structureManagerClass");
        if (!StructureManager.class.isAssignableFrom(structureManagerClass)) {
            return false;
        }
        try {
            // Subclasses that override this method are rejected.
            Method beginning = structureManagerClass.getMethod("m_220468_", WorldGenRegion.class);
            return beginning.getDeclaringClass() == StructureManager.class;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (SecurityException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Finds the one non-synthetic method that NoiseBasedChunkGenerator itself declares with
     * exactly these parameter types, ignoring the name. Zero matches and two or more matches both
     * raise NoSuchMethodException, so the ClassValue stores false instead of choosing a method by
     * guesswork.
     */
    private static Method nativeBySignature(Class<?>... parameterTypes) throws NoSuchMethodException {
        Method found = null;
        for (Method candidate : NoiseBasedChunkGenerator.class.getDeclaredMethods()) {
            if (!candidate.isSynthetic() && Arrays.equals(candidate.getParameterTypes(), parameterTypes)) {
                if (found != null) {
                    throw new NoSuchMethodException("ambiguous native stage signature");
                }
                found = candidate;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException("native stage signature missing");
        }
        return found;
    }

    /**
     * Starts at the generator class and climbs until some class declares the same name and
     * parameter list; the answer is true only when that class is NoiseBasedChunkGenerator. For
     * example, a subclass with its own copy of the method stops the walk at the subclass and
     * yields false. Reaching the top of the chain yields false.
     */
    private static boolean declaredByNative(Class<?> generatorClass, Method nativeMethod) {
        Class<?> inspectedClass = generatorClass;
        while (inspectedClass != null) {
            try {
                Method selected = inspectedClass.getDeclaredMethod(nativeMethod.getName(),
                        nativeMethod.getParameterTypes());
                return selected.getDeclaringClass() == NoiseBasedChunkGenerator.class;
            } catch (NoSuchMethodException ignored) {
                inspectedClass = inspectedClass.getSuperclass();
            }
        }
        return false;
    }

}
