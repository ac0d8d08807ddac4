// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What every block does by default; the state-taking behaviour a Block overrides. */
public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final boolean dynamicShape;
    protected final Properties properties;
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final boolean f_60445_;
    protected final SoundType f_60446_;
    protected final Properties f_60439_;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.dynamicShape = properties.dynamicShape;
        this.f_60443_ = hasCollision;
        this.f_60444_ = explosionResistance;
        this.f_60445_ = isRandomlyTicking;
        this.f_60446_ = soundType;
        this.f_60439_ = properties;
    }

    public Properties properties() { return properties; }
    /** The feature flags the block needs (vanilla by default). */
    public net.minecraft.world.flag.FeatureFlagSet requiredFeatures() { return properties.requiredFeatures; }
    public Properties m_304620_() { return properties; }

    protected abstract Block asBlock();

    // ---- behaviour a block overrides (SRG names as the pack overrides them; Mojang names delegate) ----
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return switch (type) {
            case LAND -> !state.isCollisionShapeFullBlock(level, pos);
            // The game's version tests the level's fluid at pos against the water tag; this stub
            // matches only the two vanilla water fluids by identity, so other fluids in that tag
            // do not count.
            case WATER -> state.getFluidState().is(Fluids.WATER) || state.getFluidState().is(Fluids.FLOWING_WATER);
            case AIR -> !state.isCollisionShapeFullBlock(level, pos);
        };
    }
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }
    /**
     * The game's version also refuses when the item in hand is this block's own item; this stub
     * goes by the replaceable flag alone.
     */
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) { return state.canBeReplaced(); }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return m_5939_(state, level, pos, ctx); }
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    public VoxelShape m_5964_(BlockState state, BlockGetter level, BlockPos pos) { return m_5939_(state, level, pos, CollisionContext.empty()); }
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) { }
    /** onRemove: a block with a block entity that is replaced by another block takes its block entity with it. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }
    /** Forge: whether the block takes weak changes (comparators do; plain blocks do not). */
    public boolean getWeakChanges(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return false; }
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) { }
    public void m_6861_(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block neighbour, BlockPos neighbourPos, boolean moved) { }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    /** The menu a block opens (none by default). */
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }
    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; }
    public boolean m_7278_(BlockState state) { return false; }
    public boolean m_7899_(BlockState state) { return false; }
    public boolean m_7923_(BlockState state) { return false; }
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }
    public FluidState m_5888_(BlockState state) {
        // The game's base block always returns the empty fluid and leaves waterlogging to the
        // blocks that support it; this stub gives still water for any state whose WATERLOGGED
        // property is true.
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }
    public boolean m_6724_(BlockState state) { return isRandomlyTicking; }
    /** getDrops: rolls the block's loot table (none for a block without one) with the state and the builder's parameters */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        net.minecraft.resources.ResourceLocation table = m_60589_();
        if (table == null) return Collections.emptyList();
        LootParams params = builder.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK);
        return params.getLevel().m_7654_().m_278653_().m_278676_(table).getRandomItems(params);
    }
    /** getLootTable: blocks/<path> in the block's namespace; null for a block made without a loot table */
    public net.minecraft.resources.ResourceLocation m_60589_() {
        // The game returns the empty loot table's id here rather than null; getDrops ends in no
        // drops either way.
        if (properties.noLootTable) return null;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(asBlock());
        return new net.minecraft.resources.ResourceLocation(id.getNamespace(), "blocks/" + id.getPath());
    }
    /**
     * getDestroyProgress: the share of the block one tick of digging breaks, the player's dig speed over the
     * block's hardness, over 30 (over 100 for a block that needs a tool; no item is modelled as the right tool).
     */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        return player.getDigSpeed(state, pos) / hardness / (state.m_60834_() ? 100 : 30);
    }
    public long m_7799_(BlockState state, BlockPos pos) { return Mth_getSeed(pos.getX(), pos.getY(), pos.getZ()); }

    static long Mth_getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    /** Settings of a block. */
    public static class Properties {
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        boolean replaceable;
        boolean noLootTable;
        boolean dynamicShape;
        PushReaction pushReaction = PushReaction.NORMAL;
        OffsetType offsetType = OffsetType.NONE;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        net.minecraft.world.flag.FeatureFlagSet requiredFeatures = net.minecraft.world.flag.FeatureFlags.VANILLA_SET;
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate emissiveRendering = (s, l, p) -> false;

        protected Properties() {
        }

        public static Properties of() { return new Properties(); }
        public static Properties m_284310_() { return of(); }

        public static Properties ofFullCopy(BlockBehaviour block) { return copy(block); }
        /**
         * Here ofLegacyCopy copies everything, as ofFullCopy does; the game's legacy copy leaves
         * the jump factor and the conductor, suffocation, view-blocking and spawn tests at their
         * defaults.
         */
        public static Properties ofLegacyCopy(BlockBehaviour block) { return copy(block); }
        public static Properties copy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.hasCollision = o.hasCollision;
            p.soundType = o.soundType;
            p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance;
            p.destroyTime = o.destroyTime;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.jumpFactor = o.jumpFactor;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.ignitedByLava = o.ignitedByLava;
            p.liquid = o.liquid;
            p.forceSolidOff = o.forceSolidOff;
            p.forceSolidOn = o.forceSolidOn;
            p.replaceable = o.replaceable;
            p.noLootTable = o.noLootTable;
            p.dynamicShape = o.dynamicShape;
            p.pushReaction = o.pushReaction;
            p.offsetType = o.offsetType;
            p.instrument = o.instrument;
            p.mapColor = o.mapColor;
            p.isRedstoneConductor = o.isRedstoneConductor;
            p.isSuffocating = o.isSuffocating;
            p.isViewBlocking = o.isViewBlocking;
            p.emissiveRendering = o.emissiveRendering;
            p.requiredFeatures = o.requiredFeatures;
            return p;
        }
        public static Properties m_60926_(BlockBehaviour block) { return copy(block); }

        public Properties mapColor(MapColor color) { this.mapColor = s -> color; return this; }
        public Properties mapColor(Function<BlockState, MapColor> f) { this.mapColor = f; return this; }
        public Properties m_284180_(MapColor color) { return mapColor(color); }
        public Properties m_284495_(Function<BlockState, MapColor> f) { return mapColor(f); }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noCollision() { return noCollission(); }
        public Properties m_60910_() { return noCollission(); }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties m_60955_() { return noOcclusion(); }
        public Properties friction(float f) { this.friction = f; return this; }
        public Properties m_60911_(float f) { return friction(f); }
        public Properties speedFactor(float f) { this.speedFactor = f; return this; }
        public Properties m_60956_(float f) { return speedFactor(f); }
        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }
        public Properties m_60967_(float f) { return jumpFactor(f); }
        public Properties sound(SoundType s) { this.soundType = s; return this; }
        public Properties m_60918_(SoundType s) { return sound(s); }
        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> f) { return lightLevel(f); }
        public Properties strength(float destroy, float resist) { this.destroyTime = destroy; this.explosionResistance = Math.max(0.0F, resist); return this; }
        public Properties m_60913_(float destroy, float resist) { return strength(destroy, resist); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties m_60966_() { return instabreak(); }
        public Properties strength(float s) { return strength(s, s); }
        public Properties m_60978_(float s) { return strength(s); }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties m_60977_() { return randomTicks(); }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties m_60988_() { return dynamicShape(); }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties m_222994_() { return noLootTable(); }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties m_280170_() { return ignitedByLava(); }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties m_278788_() { return liquid(); }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties m_280606_() { return forceSolidOn(); }
        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }
        public Properties m_280574_() { return forceSolidOff(); }
        public Properties pushReaction(PushReaction r) { this.pushReaction = r; return this; }
        public Properties m_278166_(PushReaction r) { return pushReaction(r); }
        public Properties air() { this.isAir = true; return this; }
        public Properties m_60996_() { return air(); }
        /**
         * The predicate is dropped here, unlike the game, which keeps it to decide whether mobs
         * may spawn on the block.
         */
        public Properties isValidSpawn(Object predicate) { return this; }
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties m_60971_(StatePredicate p) { return isRedstoneConductor(p); }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties m_60960_(StatePredicate p) { return isSuffocating(p); }
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties m_60924_(StatePredicate p) { return isViewBlocking(p); }
        public Properties emissiveRendering(StatePredicate p) { this.emissiveRendering = p; return this; }
        public Properties m_60991_(StatePredicate p) { return emissiveRendering(p); }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties m_60999_() { return requiresCorrectToolForDrops(); }
        public Properties destroyTime(float t) { this.destroyTime = t; return this; }
        public Properties m_155954_(float t) { return destroyTime(t); }
        public Properties explosionResistance(float r) { this.explosionResistance = Math.max(0.0F, r); return this; }
        public Properties m_155956_(float r) { return explosionResistance(r); }
        public Properties offsetType(OffsetType t) { this.offsetType = t; return this; }
        public Properties m_222979_(OffsetType t) { return offsetType(t); }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties m_278183_() { return replaceable(); }
        public Properties requiredFeatures(net.minecraft.world.flag.FeatureFlag... flags) {
            this.requiredFeatures = flags.length == 0 ? net.minecraft.world.flag.FeatureFlagSet.of()
                    : net.minecraft.world.flag.FeatureFlagSet.of(flags[0], java.util.Arrays.copyOfRange(flags, 1, flags.length));
            return this;
        }
        public Properties m_246843_(net.minecraft.world.flag.FeatureFlag... flags) { return requiredFeatures(flags); }
        public Properties instrument(NoteBlockInstrument i) { this.instrument = i; return this; }
        public Properties m_280658_(NoteBlockInstrument i) { return instrument(i); }
    }

    /** A test on a state at a position. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** How a block's model is shifted inside its cell (flowers, grass). */
    public enum OffsetType {
        NONE, XZ, XYZ
    }

    /** The state-side view of a block: the properties' values plus everything asked of a placed block. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private final int lightEmission;
        private final boolean isAir;
        private final boolean ignitedByLava;
        private final boolean liquid;
        private final PushReaction pushReaction;
        private final MapColor mapColor;
        private final float destroySpeed;
        private final boolean requiresCorrectToolForDrops;
        private final boolean canOcclude;
        private final NoteBlockInstrument instrument;
        private final boolean replaceable;
        private final boolean legacySolid;

        protected BlockStateBase(Block owner, ImmutableMap<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
            Properties p = owner.properties;
            BlockState self = asState();
            this.lightEmission = p.lightEmission.applyAsInt(self);
            this.isAir = p.isAir;
            this.ignitedByLava = p.ignitedByLava;
            this.liquid = p.liquid;
            this.pushReaction = p.pushReaction;
            this.mapColor = p.mapColor.apply(self);
            this.destroySpeed = p.destroyTime;
            this.requiresCorrectToolForDrops = p.requiresCorrectToolForDrops;
            this.canOcclude = p.canOcclude;
            this.instrument = p.instrument;
            this.replaceable = p.replaceable;
            // The game decides solidity from the collision shape when neither force flag is set,
            // requiring it to be non-empty and large enough; this stub calls every colliding block
            // solid, so a carpet, one sixteenth of a block high, is solid here but not in the
            // game.
            this.legacySolid = p.forceSolidOn || !p.forceSolidOff && p.hasCollision;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public Block m_60734_() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean m_60713_(Block block) { return is(block); }
        public boolean isAir() { return isAir; }
        public boolean m_60795_() { return isAir; }
        public boolean ignitedByLava() { return ignitedByLava; }
        public boolean m_278200_() { return ignitedByLava; }
        public boolean liquid() { return liquid; }
        public boolean m_278721_() { return liquid; }
        public boolean isSolid() { return legacySolid; }
        public boolean m_280296_() { return isSolid(); }
        /**
         * The game's version is isSolid() except for cobweb and bamboo sapling; this stub uses the
         * collision and air flags instead, so a colliding state marked forceSolidOff still blocks
         * motion here.
         */
        public boolean blocksMotion() { return owner.hasCollision && !isAir; }
        public boolean m_280555_() { return blocksMotion(); }
        public boolean canBeReplaced() { return replaceable; }
        public boolean m_247087_() { return canBeReplaced(); }
        public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.m_6864_(asState(), ctx); }
        public boolean m_60629_(BlockPlaceContext ctx) { return canBeReplaced(ctx); }
        public PushReaction getPistonPushReaction() { return pushReaction; }
        public PushReaction m_60811_() { return pushReaction; }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return mapColor; }
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return mapColor; }
        public NoteBlockInstrument instrument() { return instrument; }
        public NoteBlockInstrument m_280603_() { return instrument; }
        public int getLightEmission() { return lightEmission; }
        public int m_60791_() { return lightEmission; }
        public boolean canOcclude() { return canOcclude; }
        public boolean m_60815_() { return canOcclude; }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return destroySpeed; }
        public float m_60800_(BlockGetter level, BlockPos pos) { return destroySpeed; }
        public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops; }
        public boolean m_60834_() { return requiresCorrectToolForDrops; }
        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean m_155947_() { return hasBlockEntity(); }
        public boolean isRandomlyTicking() { return owner.m_6724_(asState()); }
        public boolean m_60823_() { return isRandomlyTicking(); }
        public boolean isSignalSource() { return owner.m_7899_(asState()); }
        public boolean m_60803_() { return isSignalSource(); }
        public boolean hasAnalogOutputSignal() { return owner.m_7278_(asState()); }
        public boolean m_60807_() { return hasAnalogOutputSignal(); }
        public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.m_6782_(asState(), level, pos); }
        public int m_60674_(Level level, BlockPos pos) { return getAnalogOutputSignal(level, pos); }
        public RenderShape getRenderShape() { return owner.m_7514_(asState()); }
        public RenderShape m_60799_() { return getRenderShape(); }
        public SoundType getSoundType() { return owner.m_49962_(asState()); }
        public SoundType m_60827_() { return getSoundType(); }
        public FluidState getFluidState() { return owner.m_5888_(asState()); }
        public FluidState m_60819_() { return getFluidState(); }
        public long getSeed(BlockPos pos) { return owner.m_7799_(asState(), pos); }
        public long m_60726_(BlockPos pos) { return getSeed(pos); }
        public BlockState rotate(Rotation r) { return owner.m_6843_(asState(), r); }
        public BlockState m_60717_(Rotation r) { return rotate(r); }
        public BlockState mirror(Mirror m) { return owner.m_6943_(asState(), m); }
        public BlockState m_60715_(Mirror m) { return mirror(m); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return getShape(level, pos); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5940_(asState(), level, pos, ctx); }
        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getShape(level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5939_(asState(), level, pos, ctx); }
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(level, pos, ctx); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5909_(asState(), level, pos, ctx); }
        public VoxelShape m_60771_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getVisualShape(level, pos, ctx); }
        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.m_7952_(asState(), level, pos); }
        public VoxelShape m_60768_(BlockGetter level, BlockPos pos) { return getOcclusionShape(level, pos); }
        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.m_7947_(asState(), level, pos); }
        public VoxelShape m_60820_(BlockGetter level, BlockPos pos) { return getInteractionShape(level, pos); }
        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.m_5964_(asState(), level, pos); }
        public VoxelShape m_60816_(BlockGetter level, BlockPos pos) { return getBlockSupportShape(level, pos); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlock(level, pos); }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude && Block.isShapeFullBlock(getOcclusionShape(level, pos));
        }
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }
        public boolean isSolidRender() { return isSolidRender(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO); }
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties.isRedstoneConductor.test(asState(), level, pos); }
        public boolean m_60796_(BlockGetter level, BlockPos pos) { return isRedstoneConductor(level, pos); }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(asState(), level, pos); }
        public boolean m_60828_(BlockGetter level, BlockPos pos) { return isSuffocating(level, pos); }
        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties.isViewBlocking.test(asState(), level, pos); }
        public boolean m_60831_(BlockGetter level, BlockPos pos) { return isViewBlocking(level, pos); }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isFaceSturdy(level, pos, face, SupportType.FULL); }
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return isFaceSturdy(level, pos, face); }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face, SupportType type) {
            return type.isSupporting(asState(), level, pos, face);
        }
        public boolean m_60659_(BlockGetter level, BlockPos pos, Direction face, SupportType type) { return isFaceSturdy(level, pos, face, type); }
        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.m_7420_(asState(), level, pos); }
        public boolean m_60631_(BlockGetter level, BlockPos pos) { return propagatesSkylightDown(level, pos); }
        public float getShadeBrightness(BlockGetter level, BlockPos pos) { return owner.m_7749_(asState(), level, pos); }
        public float m_60792_(BlockGetter level, BlockPos pos) { return getShadeBrightness(level, pos); }
        public Vec3 getOffset(BlockGetter level, BlockPos pos) {
            OffsetType type = owner.properties.offsetType;
            if (type == OffsetType.NONE) return Vec3.ZERO;
            long seed = BlockBehaviour.Mth_getSeed(pos.getX(), 0, pos.getZ());
            // Each axis takes four bits of the seed: a nibble of 0 gives (0/15 - 0.5) * 0.5 =
            // -0.25 and 15 gives +0.25; the game clamps x and z to the block's own maximum
            // horizontal offset and scales y by its maximum vertical offset, where this stub
            // always uses 0.25 and 0.2.
            double x = ((seed & 15L) / 15.0 - 0.5) * 0.5;
            double y = type == OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0 - 1.0) * 0.2 : 0.0;
            double z = ((seed >> 8 & 15L) / 15.0 - 0.5) * 0.5;
            return new Vec3(x, y, z);
        }
        public Vec3 m_60824_(BlockGetter level, BlockPos pos) { return getOffset(level, pos); }
        public boolean hasOffsetFunction() { return owner.properties.offsetType != OffsetType.NONE; }
        public boolean m_271730_() { return hasOffsetFunction(); }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.m_7898_(asState(), level, pos); }
        public boolean m_60710_(LevelReader level, BlockPos pos) { return canSurvive(level, pos); }
        public boolean isPathfindable(BlockGetter level, BlockPos pos, PathComputationType type) { return owner.m_7357_(asState(), level, pos, type); }
        public boolean m_60647_(BlockGetter level, BlockPos pos, PathComputationType type) { return isPathfindable(level, pos, type); }
        public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return owner.m_7417_(asState(), dir, neighbour, level, pos, neighbourPos);
        }
        public BlockState m_60728_(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return updateShape(dir, neighbour, level, pos, neighbourPos);
        }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213897_(asState(), level, pos, random); }
        public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) { tick(level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213898_(asState(), level, pos, random); }
        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) { randomTick(level, pos, random); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.m_7892_(asState(), level, pos, entity); }
        public void m_60682_(Level level, BlockPos pos, Entity entity) { entityInside(level, pos, entity); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.m_6810_(asState(), level, pos, newState, moved); }
        public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean moved) { onRemove(level, pos, newState, moved); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) { owner.m_6807_(asState(), level, pos, oldState, moved); }
        public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean moved) { onPlace(level, pos, oldState, moved); }
        public void neighborChanged(Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moved) {
            owner.m_6861_(asState(), level, pos, neighbour, neighbourPos, moved);
        }
        public void m_60690_(Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moved) { neighborChanged(level, pos, neighbour, neighbourPos, moved); }
        /** Forge: whether the block is told of changes behind a conductor next to it (see Level.updateNeighbourForOutputSignal). */
        public boolean getWeakChanges(net.minecraft.world.level.LevelReader level, BlockPos pos) { return owner.getWeakChanges(asState(), level, pos); }
        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.m_8133_(asState(), level, pos, id, param); }
        public boolean m_60677_(Level level, BlockPos pos, int id, int param) { return triggerEvent(level, pos, id, param); }
        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {
            owner.m_213646_(asState(), level, pos, tool, dropXp);
        }
        public void m_222967_(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) { spawnAfterBreak(level, pos, tool, dropXp); }
        public float m_60625_(Player player, BlockGetter level, BlockPos pos) { return owner.m_5880_(asState(), player, level, pos); }
        public List<ItemStack> getDrops(LootParams.Builder builder) { return owner.m_49635_(asState(), builder); }
        public List<ItemStack> m_287290_(LootParams.Builder builder) { return getDrops(builder); }
        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_(asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) { return use(level, player, hand, hit); }
        public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.m_7246_(asState(), level, pos); }
        public net.minecraft.world.MenuProvider m_60750_(Level level, BlockPos pos) { return getMenuProvider(level, pos); }

        public boolean is(net.minecraft.tags.TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
        public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) { return is(tag); }
        public boolean is(net.minecraft.core.HolderSet<Block> set) { return set.contains(owner.builtInRegistryHolder()); }
        public boolean m_211544_(net.minecraft.core.HolderSet<Block> set) { return is(set); }
        public net.minecraft.core.Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
        public net.minecraft.core.Holder<Block> m_204297_() { return getBlockHolder(); }
        public java.util.stream.Stream<net.minecraft.tags.TagKey<Block>> getTags() { return owner.builtInRegistryHolder().tags(); }
        public java.util.stream.Stream<net.minecraft.tags.TagKey<Block>> m_204343_() { return getTags(); }
    }
}
