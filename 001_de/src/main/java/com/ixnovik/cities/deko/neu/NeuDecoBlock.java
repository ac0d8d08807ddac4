/*
 * Defines a block type whose state properties, default state, shapes, placement, support and
 * rotation are driven by one definition object. The definition reaches the state-building hook
 * through a per-thread slot set before the parent constructor runs, and it is kept in a field once
 * construction returns. Shape queries go to a shape helper built from the definition; placement,
 * support and the two halves of tall parts are delegated to a static logic helper. States whose
 * type value is listed for entangling slow living entities, drop their collision, count as
 * damaging for pathing and hurt entities that move.
 */
package com.ixnovik.cities.deko.neu;

import de.calsator.world.port211.SrvPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Der Block fuer alle Deko-Neuteile: Properties, Formen und Verhalten kommen aus der
 * {@link NeuDef}-Definition.
 */
public class NeuDecoBlock extends Block {
	// createBlockStateDefinition laeuft schon im Super-Konstruktor, bevor das Feld def gesetzt ist -
	// die Definition wird deshalb vorher per ThreadLocal bereitgelegt.
	private static final ThreadLocal<NeuDef> PENDING = new ThreadLocal<>();

	/**
	 * Set only after the parent constructor, so code called during that constructor must read the
	 * per-thread slot instead.
	 */
	protected final NeuDef def;
	private final NeuShapes shapes;
	/**
	 * The state property named type, or null when the definition has none; entangling depends on
	 * it.
	 */
	@Nullable
	private final Property<?> typeProperty;

	// Bewegungsbremse beim Verhaengen, wie in einem Spinnennetz
	private static final Vec3 STUCK = new Vec3(0.25, 0.30, 0.25);

	public NeuDecoBlock(final BlockBehaviour.Properties props, final NeuDef def) {
		super(prime(props, def));
		// Cleared as soon as the parent constructor has built the state definition, so the slot
		// does not carry this definition into a later construction on the same thread.
		PENDING.remove();
		this.def = def;
		// The default state comes from the definition defaults; unknown property names or values
		// are skipped by the helper.
		this.m_49959_(NeuLogic.defaults(def, this.f_49792_.m_61090_()));
		// Shapes are built last, because they need both the definition and the finished state set.
		this.shapes = new NeuShapes(def, this);
		this.typeProperty = this.f_49792_.m_61081_("type");
	}

	/** Definition vor dem Super-Konstruktor bereitlegen - siehe {@link #PENDING}. */
	private static BlockBehaviour.Properties prime(final BlockBehaviour.Properties props, final NeuDef def) {
		PENDING.set(def);
		return props;
	}

	public NeuDef def() {
		return this.def;
	}

	@Override
	protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
		final NeuDef def = PENDING.get();
		// Fails construction when the slot is empty, which means the block was not created through
		// the constructor above.
		if (def == null) throw new IllegalStateException("NeuDecoBlock built without a definition");
		// Every property listed in the definition becomes a state property of this block.
		builder.m_61104_(def.props.toArray(new Property<?>[0]));
	}

	@Override
	public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos,
							  final CollisionContext ctx) {
		// DECAL hat keinen Umriss
		return this.def.collisionMode == NeuDef.Collision.DECAL ? Shapes.m_83040_() : this.shapes.outline(state);
	}

	@Override
	public VoxelShape m_5939_(final BlockState state, final BlockGetter level, final BlockPos pos,
							  final CollisionContext ctx) {
		// verhaengende Zustaende haben keine Kollision
		if (this.entangles(state)) return Shapes.m_83040_();
		return this.shapes.collision(state);
	}

	@Override
	public boolean m_7420_(final BlockState state, final BlockGetter level, final BlockPos pos) {
		return true; // laesst Himmelslicht immer durch
	}

	/**
	 * Mobs may path through only when the state has no collision shape and does not entangle.
	 */
	@Override
	public boolean m_7357_(final BlockState state, final BlockGetter level, final BlockPos pos,
						   final PathComputationType type) {
		return this.shapes.collision(state).m_83281_() && !this.entangles(state);
	}

	/**
	 * A custom collision reaching up to 1.5 blocks is reported as a fence, while one topping out
	 * at exactly 1.0 falls through to the default.
	 */
	@Nullable
	@Override
	public BlockPathTypes getBlockPathType(
			final BlockState state, final BlockGetter level, final BlockPos pos, @Nullable final Mob mob
	) {
		// verhaengende Zustaende gelten fuer Mobs als Schaden
		if (this.entangles(state)) return BlockPathTypes.DAMAGE_OTHER;
		// eine Kollision hoeher als ein Block wirkt fuer Pfadfinder wie ein Zaun
		if (this.def.collisionMode == NeuDef.Collision.CUSTOM
				&& this.shapes.collision(state).m_83297_(Direction.Axis.Y) > 1.0)
			return BlockPathTypes.FENCE;
		return null; // ansonsten die Standard-Ermittlung
	}

	/** Verhaengt dieser Zustand Lebewesen? Leeres entangle-Set = nie. */
	protected boolean entangles(final BlockState state) {
		return this.typeProperty != null && !this.def.entangle.isEmpty()
				&& this.def.entangle.contains(NeuShapes.value(state, this.typeProperty));
	}

	/**
	 * Slowing applies on every tick the entity is inside, on both sides. For client-authoritative
	 * entities the movement comes from the port helper's known movement; for all others it is the
	 * gap between the old and the current position.
	 */
	@Override
	public void m_7892_(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
		if (this.entangles(state) && entity instanceof LivingEntity) {
			// wie ein Spinnennetz abbremsen
			entity.m_7601_(state, STUCK);

			// Schaden nur bei waagerechter Bewegung, einmal pro Sekunde
			if (level instanceof ServerLevel server
					&& level.m_46467_() % 20L == 0L
					&& (SrvPort.isClientAuthoritative(entity) ? SrvPort.knownMovement(entity)
							: SrvPort.oldPosition(entity).m_82546_(entity.m_20182_())).m_165925_() > 0.0)
				entity.m_6469_(server.m_269111_().m_269555_(), 1.0f);
		}
	}

	@Override
	public boolean m_7898_(final BlockState state, final LevelReader level, final BlockPos pos) {
		// Always true; lost support is instead handled when a neighbour changes.
		return NeuLogic.canSurvive(level, pos);
	}

	@Override
	public BlockState m_7417_(final BlockState state, final Direction dir,
							  final BlockState other, final LevelAccessor level, final BlockPos pos,
							  final BlockPos otherPos) {
		// Returns air when the matching half or the needed support is gone, which removes the
		// block.
		return NeuLogic.updateShape(this.def, this, state, dir, other);
	}

	@Nullable
	@Override
	public BlockState m_5573_(final BlockPlaceContext ctx) {
		// A null result, e.g. for a tall part with no replaceable room above, cancels the
		// placement.
		return NeuLogic.placement(this.def, this.m_49966_(), ctx);
	}

	@Override
	public void m_6402_(final Level level, final BlockPos pos, final BlockState state,
						@Nullable final LivingEntity placer, final ItemStack stack) {
		// Places the upper half on the server after the lower half is set.
		NeuLogic.placeUpper(this.def, level, pos, state);
	}

	@Override
	public void m_5707_(final Level level, final BlockPos pos, final BlockState state, final Player player) {
		// The creative-mode removal of the lower half runs before the parent handling.
		NeuLogic.playerWillDestroy(this.def, level, pos, state, player);
		super.m_5707_(level, pos, state, player);
	}

	@Override
	public BlockState m_6843_(final BlockState state, final Rotation rot) {
		// Facing is rotated directly, whereas an axis state only swaps X and Z on quarter turns: X
		// becomes Z on a 90-degree turn and stays X on a 180-degree turn.
		if (state.m_61138_(NeuLogic.FACING)) {
			return state.m_61124_(NeuLogic.FACING, rot.m_55954_(state.m_61143_(NeuLogic.FACING)));
		}
		if (state.m_61138_(BlockStateProperties.f_61364_)
				&& (rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90)) {
			final Direction.Axis axis = state.m_61143_(BlockStateProperties.f_61364_);
			return state.m_61124_(BlockStateProperties.f_61364_,
					axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
		}
		return state;
	}

	@Override
	public BlockState m_6943_(final BlockState state, final Mirror mirror) {
		if (state.m_61138_(NeuLogic.FACING)) {
			// Mirroring is turned into the rotation that maps the current facing and then applied
			// through rotate; states without a facing, including axis-only states, are left
			// unchanged.
			return this.m_6843_(state, mirror.m_54846_(state.m_61143_(NeuLogic.FACING)));
		}
		return state;
	}
}
