/*
 * Builds an immutable, identity-keyed lookup that gives every possible state of every block in the
 * block registry a terrain substrate, and every fluid state a fluid kind. Along the way it
 * fingerprints each input that shaped those answers with SHA-256. Capture starts from a completed
 * server-data load: it checks that the event's resources and registries are the active static
 * ones, walks the fluid registry, block registry and two block tags under fixed size budgets, and
 * freezes one outcome per state. It then repeats the checks, so a change made during capture
 * fails. Separate digests cover the block registry snapshot, fluid registry, tag contents, frozen
 * semantics, the class files of the implementing types and the game version, and the constructor
 * folds them with the schema and rule list into rootSha256. classify only reads the frozen tables,
 * and it requires the supplied states to be the very objects the detached terrain reports at that
 * position.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ServerDataLoad;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Freezes relationships to active block/fluid identities and current static
 * registries. It is deliberately non-authorizing for runtime materialization.
 */
public final class NativeMinecraftExactTerrainCellClassifier implements ExactTerrainCellClassifier {
    /**
     * Hashed first into rootSha256 by the constructor, so changing this label changes every
     * classifier root even when all captured inputs are identical.
     */
    public static final String SCHEMA = "dtc-cities:native-minecraft-exact-terrain-cell-classifier:v2";
    /**
     * Caps the number of fluids in the fluid registry. The same value also caps the block registry
     * walk, block tag sizes and test-bound tag sizes, so raising it loosens all of those limits
     * together.
     */
    private static final int MAX_FLUIDS = 65_536;
    /**
     * Per-definition cap on possible states, applied to each fluid and, in captureBlockSemantics,
     * to each block. A definition must also have at least one state.
     */
    private static final int MAX_STATES_PER_FLUID = 65_536;
    /**
     * Cap on a running sum of states enforced through boundedAdd. captureFluidRegistry counts
     * fluid states against it, and captureBlockSemantics keeps a separate running total of block
     * states against the same limit.
     */
    private static final long MAX_TOTAL_FLUID_STATES = 1_048_576L;
    private static final int MAX_IDENTIFIER_CHARACTERS = 256;
    private static final int MAX_CLASS_CHARACTERS = 512;
    private static final int MAX_STATE_CHARACTERS = 2_048;
    /**
     * 64 × 1024 × 1024 = 67,108,864 characters, the cap on the running length of identifiers,
     * class names and canonical state strings. The fluid pass and the block pass each keep their
     * own total against it.
     */
    private static final long MAX_TOTAL_FLUID_CHARACTERS = 64L * 1024L * 1024L;
    /**
     * Upper bound on distinct class names gathered by implementationRoot. addClass refuses to add
     * past it, and the count is checked again after the walk.
     */
    private static final int MAX_IMPLEMENTATION_CLASSES = 65_536;
    /**
     * Per-class byte limit. readClassBytes reads one byte more than this to detect an oversized
     * class file without reading all of it.
     */
    private static final int MAX_CLASS_BYTES = 1_048_576;
    /**
     * 256 MiB cap on the summed class-file bytes hashed by implementationRoot.
     */
    private static final long MAX_TOTAL_CLASS_BYTES = 256L * 1024L * 1024L;
    /**
     * Accepts a lower-case namespace and path joined by one colon, where the path may also contain
     * slashes. For example minecraft:stone matches, while Minecraft:Stone or a value without a
     * colon fails requireResourceId.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * These labels are not evaluated anywhere in this class. Their count and text, in this order,
     * are hashed into rootSha256, so editing, adding or reordering an entry changes the root. The
     * list follows the precedence that captureFluidRegistry uses for fluid kinds and that
     * freezeBlockState uses for substrates.
     */
    private static final List<String> ORDERED_RULES = List.of(
            "context:block-and-fluid-must-match-detached-view",
            "context:classification-uses-frozen-state-identity-tables",
            "fluid:registered-type-and-state-is-empty",
            "fluid:type-is-same-minecraft-water",
            "fluid:type-is-same-minecraft-lava",
            "substrate:non-empty-fluid-is-unsuitable",
            "substrate:block-state-is-air",
            "substrate:official-minecraft-logs-or-leaves-tag-is-unsuitable",
            "substrate:minecraft-leaves-implementation-is-unsuitable",
            "substrate:minecraft-falling-block-implementation-is-unsuitable",
            "substrate:block-entity-is-unsuitable",
            "substrate:dynamic-shape-is-unsuitable",
            "substrate:empty-collision-shape-is-unsuitable",
            "substrate:full-collision-and-up-full-support-is-bearing",
            "substrate:remaining-non-empty-collision-is-solid");

    /**
     * One CellFacts for each substrate and fluid kind pair, built once when the class initialises.
     * classify returns these shared instances instead of allocating a new one per cell.
     */
    private static final ExactTerrainPatch.CellFacts[][] INTERNED_CELL_FACTS =
            internedCellFacts();

    /**
     * Keyed by object identity over every possible state of every captured block. Each value pairs
     * the block state's own fluid state with its frozen substrate.
     */
    private final Map<BlockState, FrozenBlockStateOutcome> blockStateOutcomes;
    /**
     * Identity-keyed map from each possible state of each registered fluid to its kind. classify
     * rejects any fluid state that is absent from it.
     */
    private final Map<FluidState, ExactTerrainPatch.FluidKind> fluidStateOutcomes;
    /**
     * Taken from the ActiveBlockRegistrySnapshot captured alongside the registry walk rather than
     * computed in this class.
     */
    private final String blockRegistryRootSha256;
    private final String fluidRegistryRootSha256;
    private final String blockTagRootSha256;
    private final String semanticRootSha256;
    private final String implementationRootSha256;
    private final String minecraftVersionRootSha256;
    /**
     * Digest over the schema, the six component roots and the ordered rule list. It is the only
     * root exposed through the ExactTerrainCellClassifier interface.
     */
    private final String rootSha256;

    /**
     * Copies both maps into unmodifiable identity maps and checks that every component root is 64
     * lower-case hex characters before hashing. The roots enter the digest in a fixed order that
     * differs from the parameter order, with the version root first, so swapping two put calls
     * would change rootSha256 even with the same inputs.
     */
    private NativeMinecraftExactTerrainCellClassifier(
            Map<BlockState, FrozenBlockStateOutcome> blockStateOutcomes,
            Map<FluidState, ExactTerrainPatch.FluidKind> fluidStateOutcomes,
            String blockRegistryRootSha256,
            String fluidRegistryRootSha256,
            String blockTagRootSha256,
            String semanticRootSha256,
            String implementationRootSha256,
            String minecraftVersionRootSha256) {
        this.blockStateOutcomes =
                immutableIdentityMap(blockStateOutcomes);
        this.fluidStateOutcomes =
                immutableIdentityMap(fluidStateOutcomes);
        this.blockRegistryRootSha256 = root(
                blockRegistryRootSha256, "block registry");
        this.fluidRegistryRootSha256 = root(
                fluidRegistryRootSha256, "fluid registry");
        this.blockTagRootSha256 = root(
                blockTagRootSha256, "block tag");
        this.semanticRootSha256 = root(
                semanticRootSha256, "frozen semantics");
        this.implementationRootSha256 = root(
                implementationRootSha256, "Minecraft implementation");
        this.minecraftVersionRootSha256 = root(
                minecraftVersionRootSha256, "Minecraft version");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        ExactTerrainSourceDescriptor.put(digest,
                this.minecraftVersionRootSha256);
        ExactTerrainSourceDescriptor.put(digest,
                this.blockRegistryRootSha256);
        ExactTerrainSourceDescriptor.put(digest,
                this.fluidRegistryRootSha256);
        ExactTerrainSourceDescriptor.put(digest,
                this.blockTagRootSha256);
        ExactTerrainSourceDescriptor.put(digest,
                this.semanticRootSha256);
        ExactTerrainSourceDescriptor.put(digest,
                this.implementationRootSha256);
        // The rule count precedes the rule strings, so adding or dropping a rule changes the
        // digest through the count as well as through the strings.
        ExactTerrainSourceDescriptor.put(
                digest, ORDERED_RULES.size());
        ORDERED_RULES.forEach(rule ->
                ExactTerrainSourceDescriptor.put(
                        digest, rule));
        // Lower-case hex, the same form root() demands of each component root.
        rootSha256 = HexFormat.of()
                .formatHex(digest.digest());
    }

    /**
     * Entry point for a load that has no server object to check against. Only the event's own
     * resources and registries are validated; there is no server-thread or active-resource
     * comparison.
     */
    public static NativeMinecraftExactTerrainCellClassifier captureInitial(
            ServerDataLoad load) {
        return captureCompletedEvent(Objects.requireNonNull(
                load, "initial completed server-data event"));
    }

    /**
     * Checks the server context both before and after captureCompletedEvent. The event's resources
     * must be the same object as the value read from the server, and the event's registries'
     * lookups must be the ones the server returns. Running the same check afterwards makes a
     * reload that replaced any of these during capture fail, instead of returning a classifier
     * built from mixed state.
     */
    public static NativeMinecraftExactTerrainCellClassifier capture(
            MinecraftServer server, ServerDataLoad load) {
        MinecraftServer checkedServer =
                Objects.requireNonNull(server, "server");
        ServerDataLoad checkedLoad =
                Objects.requireNonNull(
                        load, "completed tag reload");
        // The registries come from the event and must be the built-in static block and fluid
        // registries themselves. Any other registry instance is rejected before the server is
        // consulted.
        RegistryAccess registries = checkedLoad.getRegistries();
        Registry<Block> blockRegistry = registries
                .m_175515_(Registries.f_256747_);
        Registry<Fluid> fluidRegistry = registries
                .m_175515_(Registries.f_256808_);
        if (blockRegistry != BuiltInRegistries.f_256975_
                || fluidRegistry
                != BuiltInRegistries.f_257020_) {
            throw new IllegalStateException(
                    "Completed tag reload does not expose the "
                            + "active static registries");
        }
        requireCompletedTagReloadContext(
                checkedServer.m_18695_(),
                checkedLoad.getServerResources(),
                checkedServer.getServerResources()
                        .f_206585_(),
                blockRegistry.m_255303_(),
                checkedServer.m_206579_()
                        .m_255025_(Registries.f_256747_),
                fluidRegistry.m_255303_(),
                checkedServer.m_206579_()
                        .m_255025_(Registries.f_256808_));
        // Captured between the two context checks. The second check re-evaluates the same
        // expressions against whatever the server reports at that moment.
        NativeMinecraftExactTerrainCellClassifier classifier =
                captureCompletedEvent(checkedLoad);
        requireCompletedTagReloadContext(
                checkedServer.m_18695_(),
                checkedLoad.getServerResources(),
                checkedServer.getServerResources()
                        .f_206585_(),
                blockRegistry.m_255303_(),
                checkedServer.m_206579_()
                        .m_255025_(Registries.f_256747_),
                fluidRegistry.m_255303_(),
                checkedServer.m_206579_()
                        .m_255025_(Registries.f_256808_));
        return classifier;
    }

    /**
     * Shared by both public entry points. Requires non-null resources and registries, checks the
     * event source, captures against the two block tags read from the event's block registry, and
     * then repeats the source check so a registry or resource swap during capture is detected.
     */
    private static NativeMinecraftExactTerrainCellClassifier captureCompletedEvent(
            ServerDataLoad load) {
        ReloadableServerResources resources = Objects.requireNonNull(
                load.getServerResources(),
                "completed server-data resources");
        RegistryAccess registries = Objects.requireNonNull(
                load.getRegistries(),
                "completed server-data registries");
        Registry<Block> blockRegistry = registries
                .m_175515_(Registries.f_256747_);
        Registry<Fluid> fluidRegistry = registries
                .m_175515_(Registries.f_256808_);
        requireCompletedEventSource(resources, registries,
                blockRegistry, fluidRegistry);
        NativeMinecraftExactTerrainCellClassifier classifier =
                capture(blockRegistry, fluidRegistry,
                        captureBlockTag(blockRegistry,
                                BlockTags
                                        .f_13106_),
                        captureBlockTag(blockRegistry,
                                BlockTags
                                        .f_13035_));
        requireCompletedEventSource(resources, registries,
                blockRegistry, fluidRegistry);
        return classifier;
    }

    /**
     * Called before and after each capture. It throws rather than returning a flag, so no capture
     * runs on a mismatched event.
     */
    private static void requireCompletedEventSource(
            ReloadableServerResources resources,
            RegistryAccess registries,
            Registry<Block> blockRegistry,
            Registry<Fluid> fluidRegistry) {
        // The resources object must be exactly ReloadableServerResources, not a subclass. Both
        // registries must be the built-in static instances, and the event's RegistryAccess must
        // return their own lookups. Every comparison is by reference.
        if (resources.getClass()
                        != ReloadableServerResources
                                .class
                || blockRegistry
                        != BuiltInRegistries
                                .f_256975_
                || fluidRegistry
                        != BuiltInRegistries
                                .f_257020_
                || registries
                                .m_255025_(
                                        Registries.f_256747_)
                        != blockRegistry.m_255303_()
                || registries
                                .m_255025_(
                                        Registries.f_256808_)
                        != fluidRegistry.m_255303_()) {
            throw new IllegalStateException(
                    "Completed server-data event differs from its "
                            + "actual native resources or static "
                            + "registries");
        }
    }

    /**
     * Package-private and typed with Object so the reference checks can be driven without a
     * running server. Nulls are rejected for the loaded resources, the active resources and both
     * loaded registries. A null active registry still fails, because a non-null loaded registry is
     * never identical to null.
     */
    static void requireCompletedTagReloadContext(
            boolean onServerThread,
            Object resources,
            Object activeResources,
            Object blockRegistry,
            Object activeBlockRegistry,
            Object fluidRegistry,
            Object activeFluidRegistry) {
        // The thread check comes first, so off-thread calls fail with this message even when the
        // resources would also mismatch.
        if (!onServerThread) {
            throw new IllegalStateException(
                    "Exact classifier capture must run on the "
                            + "Minecraft server thread");
        }
        if (resources == null
                || activeResources == null
                || resources != activeResources
                || blockRegistry == null
                || blockRegistry != activeBlockRegistry
                || fluidRegistry == null
                || fluidRegistry != activeFluidRegistry) {
            throw new IllegalStateException(
                    "Exact classifier capture requires the active "
                            + "completed tag reload");
        }
    }

    /**
     * Bypasses the event and tag lookups. The two given sets stand for the contents of the two
     * block tags, recorded under those tags' IDs, and BlockTagReceipt.bound resolves them through
     * the built-in block registry. Each set must hold between one and MAX_FLUIDS blocks.
     */
    static NativeMinecraftExactTerrainCellClassifier captureForTesting(
            Set<Block> firstTagBlocks,
            Set<Block> secondTagBlocks) {
        return capture(BuiltInRegistries.f_256975_,
                BuiltInRegistries.f_257020_,
                BlockTagReceipt.bound(
                        BlockTags.f_13106_.f_203868_()
                                .toString(),
                        firstTagBlocks),
                BlockTagReceipt.bound(
                        BlockTags.f_13035_.f_203868_()
                                .toString(),
                        secondTagBlocks));
    }

    /**
     * Order matters here. The expected block count is read before the ActiveBlockRegistrySnapshot
     * is taken and compared again inside captureRegisteredBlocks, so a registry that changes size
     * between the two fails. Fluids are frozen before block semantics because every block state's
     * fluid state must already have a kind and a canonical string.
     */
    private static NativeMinecraftExactTerrainCellClassifier capture(
            Registry<Block> blockRegistry,
            Registry<Fluid> fluidRegistry,
            BlockTagReceipt firstTagReceipt,
            BlockTagReceipt secondTagReceipt) {
        int expectedBlockCount = blockRegistry.m_13562_();
        ActiveBlockRegistrySnapshot blockSnapshot =
                ActiveBlockRegistrySnapshot.capture();
        Set<Block> registeredBlocks = captureRegisteredBlocks(
                blockRegistry, expectedBlockCount);
        FluidRegistryReceipt fluidReceipt =
                captureFluidRegistry(fluidRegistry);
        // The union of both tags, by identity, feeds freezeBlockState's tag flag, so a block in
        // either tag counts as tag-unsuitable.
        Set<Block> taggedBlocks = newIdentitySet();
        taggedBlocks.addAll(firstTagReceipt.blocks());
        taggedBlocks.addAll(secondTagReceipt.blocks());
        // Every tagged block must be one of the walked registry's blocks by identity, since only
        // walked blocks receive frozen outcomes.
        if (!registeredBlocks.containsAll(taggedBlocks)) {
            throw new IllegalStateException(
                    "Exact classifier tag contains a block outside its "
                            + "bound registry");
        }
        // The tag root digests the two tags' ID lists directly; the per-tag rootSha256 carried in
        // each receipt is not used here.
        String blockTagRootSha256 = combinedTagRoot(
                firstTagReceipt, secondTagReceipt);
        BlockSemanticReceipt semanticReceipt =
                captureBlockSemantics(
                        registeredBlocks,
                        taggedBlocks,
                        fluidReceipt.stateKinds(),
                        fluidReceipt.canonicalStates());
        // Folds the block-semantic digest with the fluid digest. For fluids the same value fills
        // both the registry root and the semantic root, so it reaches rootSha256 twice.
        String combinedSemanticRootSha256 =
                combinedSemanticRoot(
                        semanticReceipt.rootSha256(),
                        fluidReceipt.semanticRootSha256());
        // Hashes the class files of every captured block and fluid implementation plus this
        // classifier's own types. A changed implementation therefore changes the root even when
        // the registries and tags are unchanged.
        String implementationRootSha256 =
                implementationRoot(
                        registeredBlocks,
                        fluidReceipt.fluids());
        return new NativeMinecraftExactTerrainCellClassifier(
                semanticReceipt.outcomes(),
                fluidReceipt.stateKinds(),
                blockSnapshot.rootSha256(),
                fluidReceipt.rootSha256(),
                blockTagRootSha256,
                combinedSemanticRootSha256,
                implementationRootSha256,
                minecraftVersionRoot());
    }

    @Override
    public String rootSha256() {
        return rootSha256;
    }

    public String blockRegistryRootSha256() {
        return blockRegistryRootSha256;
    }

    public String fluidRegistryRootSha256() {
        return fluidRegistryRootSha256;
    }

    public String blockTagRootSha256() {
        return blockTagRootSha256;
    }

    public String semanticRootSha256() {
        return semanticRootSha256;
    }

    public String implementationRootSha256() {
        return implementationRootSha256;
    }

    public String minecraftVersionRootSha256() {
        return minecraftVersionRootSha256;
    }

    /**
     * Answers only from the frozen tables. The detached view is read at the position, and each
     * observed state must be the very object passed in. The block state and fluid state must both
     * be frozen keys, and the fluid state must be the one frozen for that block state; any
     * mismatch throws IllegalArgumentException. For example, a block state frozen as BEARING with
     * fluid kind NONE returns the shared facts at [BEARING.ordinal()][NONE.ordinal()].
     */
    @Override
    public ExactTerrainPatch.CellFacts classify(
            BlockGetter detachedTerrain,
            BlockPos position,
            BlockState blockState,
            FluidState fluidState) {
        Objects.requireNonNull(detachedTerrain, "detached terrain");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(blockState, "block state");
        Objects.requireNonNull(fluidState, "fluid state");
        BlockState observedBlock = Objects.requireNonNull(
                detachedTerrain.m_8055_(position),
                "observed detached block state");
        FluidState observedFluid = Objects.requireNonNull(
                detachedTerrain.m_6425_(position),
                "observed detached fluid state");
        // Both lookups are by identity, so an equal but separately constructed state object is
        // treated as unknown.
        FrozenBlockStateOutcome blockOutcome =
                blockStateOutcomes.get(blockState);
        ExactTerrainPatch.FluidKind kindByState =
                fluidStateOutcomes.get(fluidState);
        if (observedBlock != blockState
                || observedFluid != fluidState
                || blockOutcome == null
                || kindByState == null
                || blockOutcome.fluidState()
                        != fluidState) {
            throw new IllegalArgumentException(
                    "Exact classifier inputs differ from the detached "
                            + "terrain cell");
        }
        return INTERNED_CELL_FACTS[
                blockOutcome.substrate().ordinal()]
                [kindByState.ordinal()];
    }

    /**
     * Fills every cell of a Substrate-by-FluidKind grid indexed by enum ordinals. Each slot is
     * built from the two enum values that index it, so reordering either enum only reshuffles
     * slots.
     */
    private static ExactTerrainPatch.CellFacts[][]
            internedCellFacts() {
        ExactTerrainPatch.CellFacts[][] facts =
                new ExactTerrainPatch.CellFacts[
                        ExactTerrainPatch
                                .Substrate.values().length]
                        [ExactTerrainPatch
                                .FluidKind.values().length];
        for (ExactTerrainPatch.Substrate substrate
                : ExactTerrainPatch.Substrate.values()) {
            for (ExactTerrainPatch.FluidKind fluidKind
                    : ExactTerrainPatch.FluidKind.values()) {
                facts[substrate.ordinal()]
                        [fluidKind.ordinal()] =
                        new ExactTerrainPatch.CellFacts(
                                substrate, fluidKind);
            }
        }
        return facts;
    }

    /**
     * Fixed false regardless of what was captured, as is authorizesMaterialization below. This
     * matches the class comment's statement that the classifier does not authorize
     * materialization.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Walks the block registry once. Each entry must be non-null and must resolve to a non-null
     * identifier through m_7981_, and the walk is capped at MAX_FLUIDS entries. The size is
     * compared with the expected count before the walk and re-read after it, and the number walked
     * must equal it, so additions or removals around the walk throw. The result is an unmodifiable
     * identity set.
     */
    private static Set<Block> captureRegisteredBlocks(
            Registry<Block> blockRegistry,
            int expectedBlockCount) {
        int registrySize = blockRegistry.m_13562_();
        if (registrySize != expectedBlockCount) {
            throw new IllegalStateException(
                    "Active block registry changed before exact classifier"
                            + " capture");
        }
        Set<Block> blocks = newIdentitySet();
        int capturedCount = 0;
        for (Block block : blockRegistry) {
            // The cap is tested before counting the entry, so exactly MAX_FLUIDS blocks pass and
            // the next one throws.
            if (capturedCount >= MAX_FLUIDS) {
                throw new IllegalStateException(
                        "Active block registry exceeds the classifier "
                                + "budget");
            }
            Block checkedBlock = Objects.requireNonNull(
                    block, "registered classifier block");
            if (blockRegistry
                            .m_7981_(
                                    checkedBlock)
                    == null) {
                throw new IllegalStateException(
                        "Exact classifier encountered an unkeyed "
                                + "registered block");
            }
            blocks.add(checkedBlock);
            capturedCount++;
        }
        if (capturedCount != registrySize
                || blockRegistry
                                .m_13562_()
                        != registrySize) {
            throw new IllegalStateException(
                    "Active block registry changed during exact classifier"
                            + " capture");
        }
        return immutableIdentitySet(blocks);
    }

    /**
     * Freezes the fluid registry into two identity maps, one giving each fluid state its kind and
     * one giving its canonical string, plus a digest. It first requires the three Fluids constants
     * used for classification to be registered under minecraft:empty, minecraft:water and
     * minecraft:lava.
     */
    private static FluidRegistryReceipt captureFluidRegistry(
            Registry<Fluid> fluidRegistry) {
        ResourceLocation emptyKey =
                fluidRegistry.m_7981_(
                        Fluids.f_76191_);
        ResourceLocation waterKey =
                fluidRegistry.m_7981_(
                        Fluids.f_76193_);
        ResourceLocation lavaKey =
                fluidRegistry.m_7981_(
                        Fluids.f_76195_);
        if (emptyKey == null
                || waterKey == null
                || lavaKey == null
                || !"minecraft:empty"
                        .equals(emptyKey
                                .toString())
                || !"minecraft:water"
                        .equals(waterKey
                                .toString())
                || !"minecraft:lava"
                        .equals(lavaKey
                                .toString())) {
            throw new IllegalStateException(
                    "Minecraft fluid registry is not bootstrapped");
        }
        // The registry size must lie between 1 and MAX_FLUIDS inclusive.
        int registrySize = fluidRegistry.m_13562_();
        if (registrySize < 1
                || registrySize > MAX_FLUIDS) {
            throw new IllegalStateException(
                    "Active fluid registry exceeds the fluid budget");
        }
        // fluidsById sorts by identifier, so the digest below follows ID order rather than the
        // registry's iteration order. The two identity maps are keyed on the state objects that
        // classify will later receive.
        TreeMap<String, CapturedFluid> fluidsById =
                new TreeMap<>();
        Set<Fluid> fluids = newIdentitySet();
        Map<FluidState, ExactTerrainPatch.FluidKind>
                stateKinds =
                new IdentityHashMap<>();
        Map<FluidState, String> canonicalStates =
                new IdentityHashMap<>();
        long totalStates = 0L;
        long totalCharacters = 0L;
        int capturedCount = 0;
        for (Fluid candidate : fluidRegistry) {
            if (capturedCount >= MAX_FLUIDS) {
                throw new IllegalStateException(
                        "Actual fluid registry exceeds the fluid budget");
            }
            Fluid fluid = Objects.requireNonNull(
                    candidate, "registered fluid");
            String fluidId = Objects.requireNonNull(
                            fluidRegistry.m_7981_(
                                    fluid),
                            "registered fluid identifier")
                    .toString();
            // The identifier must match RESOURCE_ID. The implementation class name must be
            // non-empty, at most MAX_CLASS_CHARACTERS long and free of control characters.
            requireResourceId(fluidId);
            String implementationClass =
                    fluid.getClass().getName();
            requireText(implementationClass,
                    MAX_CLASS_CHARACTERS,
                    "fluid implementation class");
            List<FluidState> possibleStates =
                    fluid.m_76144_().m_61056_();
            int possibleStateCount =
                    possibleStates.size();
            if (possibleStateCount < 1
                    || possibleStateCount
                            > MAX_STATES_PER_FLUID) {
                throw new IllegalStateException(
                        "Fluid state definition exceeds its state budget: "
                                + fluidId);
            }
            // Both budgets use boundedAdd, which fails on long overflow as well as on exceeding
            // the cap. For example, 1,048,570 states so far plus a fluid with 10 states gives
            // 1,048,580, which is over MAX_TOTAL_FLUID_STATES and throws.
            totalStates = boundedAdd(
                    totalStates,
                    possibleStateCount,
                    MAX_TOTAL_FLUID_STATES,
                    "Active fluid registry exceeds the total state "
                            + "budget");
            // Each fluid charges its ID and class name lengths, and each of its states then
            // charges its canonical string length.
            totalCharacters = boundedAdd(totalCharacters,
                    (long) fluidId.length()
                            + implementationClass.length(),
                    MAX_TOTAL_FLUID_CHARACTERS,
                    "Active fluid registry exceeds the character budget");
            ArrayList<CapturedFluidState> capturedStates =
                    new ArrayList<>(possibleStateCount);
            for (FluidState state : possibleStates) {
                FluidState checkedState =
                        Objects.requireNonNull(
                                state,
                                "possible fluid state");
                // Each possible state must belong, by reference, to the fluid being walked.
                if (checkedState.m_76152_()
                        != fluid) {
                    throw new IllegalStateException(
                            "Fluid state definition contains a foreign "
                                    + "owner: "
                                    + fluidId);
                }
                String canonicalState =
                        serializeFluidState(
                                fluidId,
                                checkedState);
                requireText(canonicalState,
                        MAX_STATE_CHARACTERS,
                        "canonical fluid state");
                totalCharacters = boundedAdd(
                        totalCharacters,
                        canonicalState.length(),
                        MAX_TOTAL_FLUID_CHARACTERS,
                        "Active fluid registry exceeds the character budget");
                // Empty is tested per state, while water and lava are tested per fluid against the
                // Fluids constants. All states of one fluid therefore share their water and lava
                // flags but may differ in emptiness.
                boolean empty =
                        checkedState
                                .m_76178_();
                boolean water =
                        fluid.m_6212_(
                                Fluids.f_76193_);
                boolean lava =
                        fluid.m_6212_(
                                Fluids.f_76195_);
                // A state that is both water and lava, or empty while also water or lava, throws.
                // Otherwise the kind is chosen in the order empty, then water, then lava, and
                // anything else is OTHER.
                if (water && lava
                        || empty && (water || lava)) {
                    throw new IllegalStateException(
                            "A registered fluid has ambiguous "
                                    + "empty/water/lava semantics: "
                                    + fluidId);
                }
                ExactTerrainPatch.FluidKind kind =
                        empty
                                ? ExactTerrainPatch.FluidKind.NONE
                                : water
                                        ?
                                        ExactTerrainPatch.FluidKind
                                                .WATER
                                        : lava
                                        ?
                                        ExactTerrainPatch.FluidKind
                                                .LAVA
                                        : ExactTerrainPatch.FluidKind
                                                .OTHER;
                // A non-null return from put means the same state object appeared twice in the
                // walk.
                if (stateKinds
                                .put(
                                        checkedState,
                                        kind)
                        != null) {
                    throw new IllegalStateException(
                            "Fluid state identity occurs more than once: "
                                    + canonicalState);
                }
                canonicalStates.put(
                        checkedState,
                        canonicalState);
                capturedStates.add(
                        new CapturedFluidState(
                                canonicalState,
                                empty,
                                water,
                                lava,
                                kind));
            }
            // Sorting by canonical string means the loop only has to compare neighbours. Two
            // distinct state objects that serialize identically would hash alike, so they are
            // rejected. For example, two states that both serialize as a:b[x=1] end up adjacent
            // after sorting and throw.
            capturedStates.sort(
                    Comparator.comparing(
                            CapturedFluidState
                                    ::canonicalState));
            for (int index = 1;
                    index < capturedStates.size();
                    index++) {
                if (capturedStates
                        .get(index - 1)
                        .canonicalState()
                        .equals(capturedStates
                                .get(index)
                                .canonicalState())) {
                    throw new IllegalStateException(
                            "Fluid has duplicate canonical states: "
                                    + fluidId);
                }
            }
            // putIfAbsent rejects a second fluid under an ID already recorded. The stored state
            // list is an immutable copy in canonical order.
            if (fluidsById.putIfAbsent(
                            fluidId,
                            new CapturedFluid(
                                    implementationClass,
                                    List.copyOf(
                                            capturedStates)))
                    != null) {
                throw new IllegalStateException(
                        "Active fluid registry has a duplicate ID: "
                                + fluidId);
            }
            fluids.add(fluid);
            capturedCount++;
        }
        // Three counts must agree: entries walked, distinct IDs, and the registry size read again
        // now. A mismatch means the registry changed or two fluids shared an ID.
        if (capturedCount != registrySize
                || fluidsById.size() != registrySize
                || fluidRegistry.m_13562_()
                        != registrySize) {
            throw new IllegalStateException(
                    "Active fluid registry changed during capture");
        }
        // Digest layout: a label, the fluid count, the total state and character counts, then for
        // each fluid in ID order its ID, class name and state count, and for each of its states
        // the canonical string, three flag markers and the kind.
        MessageDigest digest =
                ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest,
                "dtc-cities:exact-terrain-fluid-registry:v1");
        ExactTerrainSourceDescriptor.put(digest,
                fluidsById.size());
        ExactTerrainSourceDescriptor.put(digest,
                totalStates);
        ExactTerrainSourceDescriptor.put(digest,
                totalCharacters);
        fluidsById.forEach((id, fluid) -> {
            ExactTerrainSourceDescriptor.put(digest, id);
            ExactTerrainSourceDescriptor.put(digest,
                    fluid.implementationClass());
            ExactTerrainSourceDescriptor.put(digest,
                    fluid.states().size());
            fluid.states().forEach(state -> {
                ExactTerrainSourceDescriptor.put(digest,
                        state.canonicalState());
                ExactTerrainSourceDescriptor.put(digest,
                        state.empty()
                                ? "EMPTY"
                                : "NON_EMPTY");
                ExactTerrainSourceDescriptor.put(digest,
                        state.water()
                                ? "WATER"
                                : "NOT_WATER");
                ExactTerrainSourceDescriptor.put(digest,
                        state.lava()
                                ? "LAVA"
                                : "NOT_LAVA");
                ExactTerrainSourceDescriptor.put(digest,
                        state.kind().name());
            });
        });
        String rootSha256 = HexFormat.of().formatHex(digest.digest());
        // The same digest is passed as both rootSha256 and semanticRootSha256.
        return new FluidRegistryReceipt(
                immutableIdentitySet(fluids),
                immutableIdentityMap(stateKinds),
                immutableIdentityMap(canonicalStates),
                rootSha256,
                rootSha256);
    }

    /**
     * Resolves identifiers through the built-in block registry, then walks blocks in ID order and
     * freezes every possible state of each one. Each state must be owned by its block, must
     * serialize through BlockStateParser, and must carry a fluid state already frozen by
     * captureFluidRegistry. classify reads the identity outcome map, while the sorted per-block
     * lists only feed the digest.
     */
    private static BlockSemanticReceipt captureBlockSemantics(
            Set<Block> registeredBlocks,
            Set<Block> taggedBlocks,
            Map<FluidState, ExactTerrainPatch.FluidKind> fluidStateKinds,
            Map<FluidState, String> canonicalFluidStates) {
        TreeMap<String, Block> registeredBlocksById = new TreeMap<>();
        for (Block block : registeredBlocks) {
            String blockId = Objects.requireNonNull(
                            BuiltInRegistries.f_256975_.m_7981_(block),
                            "semantic block identifier")
                    .toString();
            requireResourceId(blockId);
            if (registeredBlocksById.putIfAbsent(blockId, block) != null) {
                throw new IllegalStateException(
                        "Semantic block registry has a duplicate ID: " + blockId);
            }
        }
        // Distinct block objects must map to distinct IDs one for one.
        if (registeredBlocksById.size() != registeredBlocks.size()) {
            throw new IllegalStateException(
                    "Semantic block registry identity changed");
        }
        Map<BlockState, FrozenBlockStateOutcome> outcomes =
                new IdentityHashMap<>();
        TreeMap<String, List<CapturedBlockStateOutcome>> semanticsById =
                new TreeMap<>();
        long totalStates = 0L;
        long totalCharacters = 0L;
        // Walking the TreeMap's entries visits blocks in ID order, so the semantic lists and the
        // digest do not depend on registry iteration order.
        for (Map.Entry<String, Block> entry : registeredBlocksById.entrySet()) {
            String blockId = entry.getKey();
            Block block = entry.getValue();
            // Block ID lengths and each state's canonical block and fluid strings count against a
            // running total capped by MAX_TOTAL_FLUID_CHARACTERS.
            totalCharacters = boundedAdd(totalCharacters, blockId.length(),
                    MAX_TOTAL_FLUID_CHARACTERS,
                    "Semantic block states exceed the character budget");
            List<BlockState> possibleStates =
                    block.m_49965_().m_61056_();
            int possibleStateCount = possibleStates.size();
            if (possibleStateCount < 1
                    || possibleStateCount
                            > MAX_STATES_PER_FLUID) {
                throw new IllegalStateException(
                        "Semantic block state definition exceeds its budget: "
                                + blockId);
            }
            totalStates = boundedAdd(totalStates,
                    possibleStateCount, MAX_TOTAL_FLUID_STATES,
                    "Semantic block states exceed the total budget");
            ArrayList<CapturedBlockStateOutcome>
                    capturedOutcomes = new ArrayList<>(
                                    possibleStateCount);
            for (BlockState candidate : possibleStates) {
                BlockState blockState =
                        Objects.requireNonNull(
                                candidate,
                                "possible semantic block state");
                if (blockState.m_60734_()
                        != block) {
                    throw new IllegalStateException(
                            "Block state definition contains a foreign "
                                    + "owner: "
                                    + blockId);
                }
                // Any RuntimeException from serialization becomes an IllegalStateException that
                // keeps the cause.
                String canonicalState;
                try {
                    canonicalState =
                            BlockStateParser
                                    .m_116769_(
                                            blockState);
                } catch (RuntimeException exception) {
                    throw new IllegalStateException(
                            "Could not serialize semantic block state",
                            exception);
                }
                requireText(canonicalState,
                        MAX_STATE_CHARACTERS,
                        "canonical block state");
                FluidState fluidState = Objects.requireNonNull(
                        blockState.m_60819_(),
                        "block-state fluid state");
                ExactTerrainPatch.FluidKind fluidKind =
                        fluidStateKinds.get(fluidState);
                String canonicalFluidState =
                        canonicalFluidStates.get(fluidState);
                // Both lookups are by identity against the frozen fluid maps. A block state whose
                // fluid state is not one of those exact objects stops the capture.
                if (fluidKind == null || canonicalFluidState == null) {
                    throw new IllegalStateException(
                            "Block state refers to fluid outside the frozen "
                                    + "fluid registry: "
                                    + canonicalState);
                }
                totalCharacters = boundedAdd(totalCharacters,
                        (long) canonicalState.length()
                                + canonicalFluidState.length(),
                        MAX_TOTAL_FLUID_CHARACTERS,
                        "Semantic block states exceed the character budget");
                // taggedBlocks.contains works by identity, because the set comes from
                // newIdentitySet.
                CapturedBlockStateOutcome capturedOutcome =
                        freezeBlockState(canonicalState,
                                canonicalFluidState,
                                blockState, fluidKind,
                                taggedBlocks.contains(block));
                // The stored outcome keeps the block state's own fluid state object, which
                // classify later compares by reference with the caller's fluid state.
                if (outcomes.put(blockState,
                                new FrozenBlockStateOutcome(
                                        fluidState,
                                        capturedOutcome.substrate()))
                        != null) {
                    throw new IllegalStateException(
                            "Block state identity occurs more than once: "
                                    + canonicalState);
                }
                capturedOutcomes.add(capturedOutcome);
            }
            // Same adjacent-duplicate check as for fluids: after sorting, equal canonical strings
            // sit next to each other.
            capturedOutcomes.sort(
                    Comparator.comparing(
                            CapturedBlockStateOutcome
                                    ::canonicalState));
            for (int index = 1;
                    index < capturedOutcomes.size();
                    index++) {
                if (capturedOutcomes.get(index - 1)
                        .canonicalState()
                        .equals(capturedOutcomes.get(index)
                                .canonicalState())) {
                    throw new IllegalStateException(
                            "Block has duplicate canonical semantic states: "
                                    + blockId);
                }
            }
            semanticsById.put(blockId,
                    List.copyOf(capturedOutcomes));
        }
        // Compares the number of distinct state objects frozen with the number of states counted,
        // as a final completeness check.
        if (outcomes.size() != totalStates) {
            throw new IllegalStateException(
                    "Semantic block state capture is incomplete");
        }
        // Every derived flag and both shape strings are hashed for each state. A change in any
        // fact freezeBlockState reads therefore changes the semantic root, even when the resulting
        // substrate stays the same.
        MessageDigest digest =
                ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest,
                "dtc-cities:exact-terrain-block-state-semantics:v2");
        ExactTerrainSourceDescriptor.put(digest,
                semanticsById.size());
        ExactTerrainSourceDescriptor.put(digest,
                totalStates);
        ExactTerrainSourceDescriptor.put(digest,
                totalCharacters);
        semanticsById.forEach((id, blockOutcomes) -> {
            ExactTerrainSourceDescriptor.put(digest, id);
            ExactTerrainSourceDescriptor.put(digest,
                    blockOutcomes.size());
            blockOutcomes.forEach(outcome -> {
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.canonicalState());
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.canonicalFluidState());
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.fluidKind().name());
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.air()
                                ? "AIR"
                                : "NOT_AIR");
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.taggedUnsuitable()
                                ? "TAGGED_UNSUITABLE"
                                : "NOT_TAGGED_UNSUITABLE");
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.leavesImplementation()
                                ? "LEAVES_IMPLEMENTATION"
                                : "NOT_LEAVES_IMPLEMENTATION");
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.fallingImplementation()
                                ? "FALLING_IMPLEMENTATION"
                                : "NOT_FALLING_IMPLEMENTATION");
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.blockEntity()
                                ? "BLOCK_ENTITY"
                                : "NOT_BLOCK_ENTITY");
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.dynamicShape()
                                ? "DYNAMIC_SHAPE"
                                : "STATIC_SHAPE");
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.collision());
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.fullTopSupport());
                ExactTerrainSourceDescriptor.put(digest,
                        outcome.substrate().name());
            });
        });
        return new BlockSemanticReceipt(
                immutableIdentityMap(outcomes),
                HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Chooses the substrate in a fixed precedence. A state whose fluid kind is not NONE is
     * UNSUITABLE; otherwise an air state is AIR; otherwise tag membership, a LeavesBlock or
     * FallingBlock implementation, the blockEntity flag or the dynamicShape flag makes it
     * UNSUITABLE. Only after that are shapes read, against EmptyBlockGetter.INSTANCE at
     * BlockPos.f_121853_ rather than a real world. For example, a non-air state with a WATER fluid
     * kind is UNSUITABLE, with collision left as NOT_EVALUATED.
     */
    private static CapturedBlockStateOutcome freezeBlockState(
            String canonicalState,
            String canonicalFluidState,
            BlockState blockState,
            ExactTerrainPatch.FluidKind fluidKind,
            boolean unsuitableByTag) {
        boolean fluid =
                fluidKind != ExactTerrainPatch.FluidKind.NONE;
        boolean air = blockState.m_60795_();
        Block block = blockState.m_60734_();
        boolean leaves =
                block instanceof LeavesBlock;
        boolean falling =
                block instanceof FallingBlock;
        boolean blockEntity =
                blockState.m_155947_();
        boolean dynamicShape =
                block.m_49967_();
        // Both strings stay NOT_EVALUATED on every branch that decides before shapes are read, and
        // they are still recorded and hashed.
        String collision = "NOT_EVALUATED";
        String fullTopSupport = "NOT_EVALUATED";
        ExactTerrainPatch.Substrate substrate;
        if (fluid) {
            substrate =
                    ExactTerrainPatch.Substrate
                            .UNSUITABLE;
        } else if (air) {
            substrate =
                    ExactTerrainPatch.Substrate
                            .AIR;
        } else if (unsuitableByTag
                || leaves
                || falling
                || blockEntity
                || dynamicShape) {
            substrate =
                    ExactTerrainPatch.Substrate
                            .UNSUITABLE;
        } else {
            // An empty collision shape gives UNSUITABLE with collision EMPTY. A non-empty shape is
            // FULL or PARTIAL according to m_60838_, and top support is asked only for FULL
            // states. Only FULL with full upward support becomes BEARING; every other non-empty
            // case is SOLID, and PARTIAL keeps fullTopSupport at NOT_EVALUATED.
            if (blockState.m_60812_(
                            EmptyBlockGetter
                                    .INSTANCE,
                            BlockPos.f_121853_)
                    .m_83281_()) {
                collision = "EMPTY";
                substrate =
                        ExactTerrainPatch.Substrate
                                .UNSUITABLE;
            } else {
                boolean full =
                        blockState.m_60838_(
                                EmptyBlockGetter
                                        .INSTANCE,
                                BlockPos.f_121853_);
                boolean topSupport =
                        full
                                && blockState.m_60659_(
                                        EmptyBlockGetter
                                                .INSTANCE,
                                        BlockPos.f_121853_,
                                        Direction.UP,
                                        SupportType
                                                .FULL);
                collision =
                        full
                                ? "FULL"
                                : "PARTIAL";
                fullTopSupport =
                        full
                                ? topSupport
                                        ? "FULL_SUPPORT"
                                        : "NO_FULL_SUPPORT"
                                : "NOT_EVALUATED";
                substrate =
                        full
                                        && topSupport
                                ? ExactTerrainPatch.Substrate
                                        .BEARING
                                : ExactTerrainPatch.Substrate
                                        .SOLID;
            }
        }
        return new CapturedBlockStateOutcome(
                canonicalState,
                canonicalFluidState,
                fluidKind,
                air,
                unsuitableByTag,
                leaves,
                falling,
                blockEntity,
                dynamicShape,
                collision,
                fullTopSupport,
                substrate);
    }

    /**
     * Binds the block and fluid semantic digests under one label, in that order, after checking
     * that each is canonical hex.
     */
    private static String combinedSemanticRoot(
            String blockSemanticRootSha256,
            String fluidSemanticRootSha256) {
        MessageDigest digest =
                ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest,
                "dtc-cities:exact-terrain-frozen-semantics:v2");
        ExactTerrainSourceDescriptor.put(digest,
                root(blockSemanticRootSha256,
                        "block semantics"));
        ExactTerrainSourceDescriptor.put(digest,
                root(fluidSemanticRootSha256,
                        "fluid semantics"));
        return HexFormat.of()
                .formatHex(digest.digest());
    }

    /**
     * Reads a named tag from the given block registry and resolves its members to IDs through that
     * same registry. An unbound tag, an empty tag, a tag over MAX_FLUIDS, a duplicate ID, or a
     * member count that differs from the declared size before or after the walk all throw.
     */
    private static BlockTagReceipt captureBlockTag(
            Registry<Block> blockRegistry,
            TagKey<Block> requiredTag) {
        String tagId =
                requiredTag.f_203868_()
                        .toString();
        requireResourceId(tagId);
        Optional<
                        HolderSet.Named<Block>>
                optionalTag =
                blockRegistry.m_203431_(
                        requiredTag);
        if (optionalTag.isEmpty()) {
            throw new IllegalStateException(
                    "Required exact classifier block tag is not bound: "
                            + tagId);
        }
        HolderSet.Named<Block> namedTag =
                optionalTag.orElseThrow();
        int declaredSize = namedTag.m_203632_();
        if (declaredSize < 1
                || declaredSize > MAX_FLUIDS) {
            throw new IllegalStateException(
                    "Block tag exceeds the classifier block budget");
        }
        TreeMap<String, Block> blocksById =
                new TreeMap<>();
        for (Holder<Block> holder : namedTag) {
            if (blocksById.size() >= MAX_FLUIDS) {
                throw new IllegalStateException(
                        "Actual block tag exceeds the classifier budget");
            }
            // Each holder and the value it yields must be non-null, and the value is cast to
            // Block.
            Block block = Objects.requireNonNull((Block) Objects.requireNonNull(
                            holder, "block tag holder")
                    .m_203334_(),
                    "tagged block");
            String blockId = Objects.requireNonNull(
                            blockRegistry.m_7981_(
                                    block),
                            "tagged block identifier")
                    .toString();
            requireResourceId(blockId);
            if (blocksById.putIfAbsent(blockId,
                    block) != null) {
                throw new IllegalStateException(
                        "Block tag contains a duplicate ID: " + blockId);
            }
        }
        if (blocksById.size() != declaredSize
                || namedTag.m_203632_()
                        != declaredSize) {
            throw new IllegalStateException(
                    "Block tag changed during classifier capture");
        }
        return BlockTagReceipt.present(
                tagId, blocksById);
    }

    /**
     * Each tag contributes its ID, presence marker, ID count and sorted IDs, in argument order, so
     * swapping the two tags in the call changes the result.
     */
    private static String combinedTagRoot(
            BlockTagReceipt... tags) {
        MessageDigest digest =
                ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest,
                "dtc-cities:exact-terrain-block-tag-set:v1");
        ExactTerrainSourceDescriptor.put(digest,
                tags.length);
        for (BlockTagReceipt tag : tags) {
            ExactTerrainSourceDescriptor.put(digest,
                    tag.tagId());
            ExactTerrainSourceDescriptor.put(digest,
                    tag.present()
                            ? "PRESENT"
                            : "ABSENT");
            ExactTerrainSourceDescriptor.put(digest,
                    tag.ids().size());
            tag.ids().forEach(id ->
                    ExactTerrainSourceDescriptor.put(
                            digest, id));
        }
        return HexFormat.of()
                .formatHex(digest.digest());
    }
    /**
     * Hashes a label together with several values read from the running game's WorldVersion,
     * including a STABLE or UNSTABLE marker. A change in any of these values changes the version
     * root.
     */
    private static String minecraftVersionRoot() {
        WorldVersion version =
                SharedConstants.m_183709_();
        MessageDigest digest =
                ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest,
                "dtc-cities:exact-terrain-minecraft-version:v1");
        ExactTerrainSourceDescriptor.put(digest,
                version.m_132492_());
        ExactTerrainSourceDescriptor.put(digest,
                version.m_132493_());
        ExactTerrainSourceDescriptor.put(digest,
                version.m_183476_()
                        .m_193006_());
        ExactTerrainSourceDescriptor.put(digest,
                version.m_183476_()
                        .m_193005_());
        ExactTerrainSourceDescriptor.put(digest,
                version.m_132495_());
        ExactTerrainSourceDescriptor.put(digest,
                version.m_132498_()
                        ? "STABLE"
                        : "UNSTABLE");
        return HexFormat.of()
                .formatHex(digest.digest());
    }

    /**
     * Collects classes breadth-first. The seeds are this classifier and its nested classes, the
     * terrain patch types it reports, the core block, state and fluid types, each SupportType
     * constant's runtime class, and the runtime class of every captured block and fluid.
     * Superclasses other than Object and all interfaces are queued in turn. Names already recorded
     * are skipped, so shared ancestors are hashed once.
     */
    private static String implementationRoot(
            Set<Block> capturedBlocks,
            Set<Fluid> capturedFluids) {
        TreeMap<String, Class<?>> classes = new TreeMap<>();
        ArrayDeque<Class<?>> pending =
                new ArrayDeque<>();
        pending.add(NativeMinecraftExactTerrainCellClassifier.class);
        for (Class<?> nested : NativeMinecraftExactTerrainCellClassifier.class.getDeclaredClasses()) {
            pending.add(nested);
        }
        pending.add(ExactTerrainCellClassifier.class);
        pending.add(ExactTerrainPatch.CellFacts.class);
        pending.add(ExactTerrainPatch.Substrate.class);
        pending.add(ExactTerrainPatch.FluidKind.class);
        pending.add(Block.class);
        pending.add(BlockState.class);
        pending.add(BlockBehaviour.class);
        pending.add(BlockBehaviour.BlockStateBase.class);
        pending.add(net.minecraft.world.level.block.SupportType.class);
        // A constant with its own body has a runtime class distinct from the enum type, so adding
        // each constant's class brings any such subclass into the walk.
        for (net.minecraft.world.level.block.SupportType supportType : net.minecraft.world.level.block.SupportType.values()) {
            pending.add(supportType.getClass());
        }
        pending.add(Fluid.class);
        pending.add(FluidState.class);
        for (Block block : capturedBlocks) {
            pending.add(block.getClass());
        }
        for (Fluid fluid : capturedFluids) {
            pending.add(fluid.getClass());
        }
        while (!pending.isEmpty()) {
            Class<?> current = pending.removeFirst();
            if (classes.containsKey(current.getName())) continue;
            addClass(classes, current);
            Class<?> superClass = current.getSuperclass();
            if (superClass != null && superClass != Object.class) {
                pending.addLast(superClass);
            }
            for (Class<?> iface : current.getInterfaces()) {
                pending.addLast(iface);
            }
        }
        if (classes.size() > MAX_IMPLEMENTATION_CLASSES) {
            throw new IllegalStateException(
                    "Exact classifier implementation class budget exceeded");
        }
        // The TreeMap iterates by class name, so the digest does not depend on the discovery order
        // above. Each class adds its name, its byte length and a separate SHA-256 of its bytes,
        // and the total byte count closes the digest.
        MessageDigest digest =
                ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest,
                "dtc-cities:exact-terrain-implementation-classes:v1");
        ExactTerrainSourceDescriptor.put(digest,
                classes.size());
        long totalBytes = 0L;
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            byte[] bytes = readClassBytes(entry.getValue());
            totalBytes = boundedAdd(totalBytes,
                    bytes.length,
                    MAX_TOTAL_CLASS_BYTES,
                    "Exact classifier implementation byte budget exceeded");
            ExactTerrainSourceDescriptor.put(
                    digest, entry.getKey());
            ExactTerrainSourceDescriptor.put(
                    digest, bytes.length);
            digest.update(
                    ExactTerrainSourceDescriptor
                            .sha256()
                            .digest(bytes));
        }
        ExactTerrainSourceDescriptor.put(
                digest, totalBytes);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Refuses a new name once MAX_IMPLEMENTATION_CLASSES names are held, although a name already
     * present is let through. A name already mapped to a different Class object throws.
     */
    private static void addClass(
            TreeMap<String, Class<?>> classes,
            Class<?> implementation) {
        if (classes.size() >= MAX_IMPLEMENTATION_CLASSES
                && !classes.containsKey(implementation.getName())) {
            throw new IllegalStateException(
                    "Exact classifier implementation class budget exceeded");
        }
        Class<?> previous = classes.putIfAbsent(
                implementation.getName(),
                implementation);
        if (previous != null && previous != implementation) {
            throw new IllegalStateException(
                    "Two class loaders supplied the same classifier implementation name");
        }
    }

    /**
     * Builds an absolute resource path from the binary class name, so a class named a.b.C$D reads
     * /a/b/C$D.class. The resource is loaded through the class itself, so its own loader is used.
     * A missing resource, a read error, or more than MAX_CLASS_BYTES bytes throws.
     */
    private static byte[] readClassBytes(Class<?> implementation) {
        String resource = "/" + implementation.getName()
                .replace('.', '/')
                + ".class";
        try (InputStream input =
                implementation.getResourceAsStream(
                        resource)) {
            if (input == null) {
                throw new IllegalStateException(
                        "Missing exact classifier implementation bytes "
                                + resource);
            }
            // Requesting one byte past the limit is enough to tell an exact-limit file from an
            // oversized one without reading further.
            byte[] bytes = input.readNBytes(
                    MAX_CLASS_BYTES + 1);
            if (bytes.length > MAX_CLASS_BYTES) {
                throw new IllegalStateException(
                        "Exact classifier implementation class exceeds "
                                + "its byte budget "
                                + resource);
            }
            return bytes;
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not read exact classifier implementation "
                            + resource,
                    exception);
        }
    }

    /**
     * Uses the fluid ID alone when Port211.values returns nothing. Otherwise the values' strings
     * are sorted and joined inside brackets; for example, ID a:b with values x=1 and a=2 gives
     * a:b[a=2,x=1].
     */
    private static String serializeFluidState(
            String fluidId, FluidState state) {
        List<String> properties = Port211.values(state).stream()
                .map(Object::toString)
                .sorted()
                .toList();
        return properties.isEmpty()
                ? fluidId
                : fluidId + "["
                        + String.join(",", properties)
                        + "]";
    }

    /**
     * The length and control-character checks run first, then the full match against RESOURCE_ID.
     */
    private static void requireResourceId(String value) {
        requireText(value, MAX_IDENTIFIER_CHARACTERS,
                "registry identifier");
        if (!RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalStateException(
                    "Registry identifier is not canonical");
        }
    }

    /**
     * Rejects null, empty, anything longer than maxCharacters, or any character for which
     * Character.isISOControl is true, such as a tab or newline.
     */
    private static void requireText(
            String value,
            int maxCharacters,
            String description) {
        if (value == null || value.isEmpty()
                || value.length() > maxCharacters) {
            throw new IllegalStateException(
                    description
                            + " is empty or exceeds its budget");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(
                    value.charAt(index))) {
                throw new IllegalStateException(
                        description
                                + " contains a control character");
            }
        }
    }

    /**
     * Math.addExact turns long overflow into the same IllegalStateException as exceeding the
     * maximum, and a sum equal to the maximum is accepted. For example, left 10 and right 5 with
     * maximum 15 returns 15, while maximum 14 throws.
     */
    private static long boundedAdd(
            long left,
            long right,
            long maximum,
            String overflowMessage) {
        long sum;
        try {
            sum = Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalStateException(
                    overflowMessage, exception);
        }
        if (sum > maximum) {
            throw new IllegalStateException(
                    overflowMessage);
        }
        return sum;
    }


    /**
     * Accepts only 64 lower-case hex characters, which is what HexFormat.of() produces for a
     * 32-byte SHA-256. An upper-case digest or null throws IllegalArgumentException.
     */
    private static String root(String root, String subject) {
        if (root == null
                || !root.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    subject
                            + " root is not canonical SHA-256");
        }
        return root;
    }

    /**
     * Membership here is reference identity, so two equal but distinct objects are both kept.
     */
    private static <T> Set<T> newIdentitySet() {
        return Collections.newSetFromMap(
                new IdentityHashMap<>());
    }

    /**
     * Copies into a fresh identity set, rejecting null members, and wraps the copy unmodifiable.
     * Later changes to the source do not reach the copy.
     */
    private static <T> Set<T> immutableIdentitySet(
            Set<T> source) {
        Objects.requireNonNull(source, "identity set");
        Set<T> copy = newIdentitySet();
        for (T value : source) {
            copy.add(Objects.requireNonNull(
                    value,
                    "identity-set value"));
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Copies entry by entry into an IdentityHashMap, rejecting null keys, null values and any key
     * seen twice by reference, then wraps the copy unmodifiable.
     */
    private static <K, V> Map<K, V>
            immutableIdentityMap(
                    Map<K, V> source) {
        Objects.requireNonNull(source, "identity map");
        Map<K, V> copy =
                new IdentityHashMap<>();
        for (Map.Entry<K, V> entry : source.entrySet()) {
            if (copy.put(
                            Objects.requireNonNull(
                                    entry.getKey(),
                                    "identity-map key"),
                            Objects.requireNonNull(
                                    entry.getValue(),
                                    "identity-map value"))
                    != null) {
                throw new IllegalArgumentException(
                        "Duplicate identity-map key");
            }
        }
        return Collections
                .unmodifiableMap(copy);
    }

    /**
     * The record classify reads: the fluid state frozen with a block state, and that state's
     * substrate. Null components are rejected at construction.
     */
    private record FrozenBlockStateOutcome(
            FluidState fluidState,
            ExactTerrainPatch.Substrate substrate) {
        private FrozenBlockStateOutcome {
            Objects.requireNonNull(
                    fluidState,
                    "frozen fluid state");
            Objects.requireNonNull(
                    substrate,
                    "frozen substrate");
        }
    }


    /**
     * Per-state record used only for the semantic digest. It holds every flag and string
     * freezeBlockState derived, alongside the resulting substrate.
     */
    private record CapturedBlockStateOutcome(
            String canonicalState,
            String canonicalFluidState,
            ExactTerrainPatch.FluidKind fluidKind,
            boolean air,
            boolean taggedUnsuitable,
            boolean leavesImplementation,
            boolean fallingImplementation,
            boolean blockEntity,
            boolean dynamicShape,
            String collision,
            String fullTopSupport,
            ExactTerrainPatch.Substrate substrate) {}

    /**
     * Carries the identity outcome map to the constructor and the block semantic digest to
     * combinedSemanticRoot.
     */
    private record BlockSemanticReceipt(
            Map<BlockState, FrozenBlockStateOutcome> outcomes,
            String rootSha256) {}

    /**
     * One fluid state's canonical string, its three raw flags and the kind chosen from them. The
     * flags are hashed as well as the kind.
     */
    private record CapturedFluidState(
            String canonicalState,
            boolean empty,
            boolean water,
            boolean lava,
            ExactTerrainPatch.FluidKind kind) {}

    private record CapturedFluid(
            String implementationClass,
            List<CapturedFluidState> states) {}



    /**
     * Result of captureFluidRegistry: identity sets and maps used by block-state freezing and
     * classification, plus the registry digest in both root fields.
     */
    private record FluidRegistryReceipt(
            Set<Fluid> fluids,
            Map<FluidState, ExactTerrainPatch.FluidKind>
                    stateKinds,
            Map<FluidState, String>
                    canonicalStates,
            String rootSha256,
            String semanticRootSha256) {}

    /**
     * Holds the sorted IDs for digesting, the identity set of blocks for membership tests, and a
     * per-tag digest. Both factories here build receipts with present set to true.
     */
    private record BlockTagReceipt(
            String tagId,
            boolean present,
            List<String> ids,
            Set<Block> blocks,
            String rootSha256) {
        private static BlockTagReceipt present(
                String tagId,
                TreeMap<String, Block> blocksById) {
            return create(tagId, true, blocksById);
        }

        /**
         * Resolves each given block's ID through the built-in block registry. Between one and
         * MAX_FLUIDS blocks are required, a duplicate ID throws IllegalArgumentException, and the
         * final ID count must match the set's size.
         */
        private static BlockTagReceipt bound(
                String tagId, Set<Block> blocks) {
            Objects.requireNonNull(blocks, "bound block tag");
            int blockCount = blocks.size();
            if (blockCount < 1
                    || blockCount > MAX_FLUIDS) {
                throw new IllegalArgumentException(
                        "Bound block tag exceeds its budget");
            }
            TreeMap<String, Block> blocksById =
                    new TreeMap<>();
            for (Block candidate : blocks) {
                if (blocksById.size() >= MAX_FLUIDS) {
                    throw new IllegalArgumentException(
                            "Actual bound block tag exceeds its budget");
                }
                Block block = Objects.requireNonNull(
                        candidate, "bound tagged block");
                String blockId = Objects.requireNonNull(
                                BuiltInRegistries.f_256975_.m_7981_(
                                        block),
                                "bound tagged block identifier")
                        .toString();
                requireResourceId(blockId);
                if (blocksById.putIfAbsent(blockId, block) != null) {
                    throw new IllegalArgumentException(
                            "Bound block tag contains a duplicate ID: "
                                    + blockId);
                }
            }
            if (blocksById.size() != blockCount) {
                throw new IllegalArgumentException(
                        "Bound block tag changed during snapshot");
            }
            return create(tagId, true, blocksById);
        }

        /**
         * IDs come out in TreeMap key order, so the per-tag digest is the same for any input order
         * of the same blocks.
         */
        private static BlockTagReceipt create(
                String tagId,
                boolean present,
                TreeMap<String, Block> blocksById) {
            List<String> ids = List.copyOf(
                    blocksById.keySet());
            Set<Block> blocks = newIdentitySet();
            blocks.addAll(blocksById.values());
            MessageDigest digest =
                    ExactTerrainSourceDescriptor.sha256();
            ExactTerrainSourceDescriptor.put(digest,
                    "dtc-cities:exact-terrain-block-tag:v1");
            ExactTerrainSourceDescriptor.put(digest,
                    tagId);
            ExactTerrainSourceDescriptor.put(digest,
                    present ? "PRESENT" : "ABSENT");
            ExactTerrainSourceDescriptor.put(digest,
                    ids.size());
            ids.forEach(id ->
                    ExactTerrainSourceDescriptor.put(
                            digest, id));
            return new BlockTagReceipt(tagId, present, ids,
                    immutableIdentitySet(blocks),
                    HexFormat.of().formatHex(
                            digest.digest()));
        }
    }
}
