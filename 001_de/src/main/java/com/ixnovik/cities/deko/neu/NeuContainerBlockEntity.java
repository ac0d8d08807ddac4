/*
 * Stores and serves the inventory of a chest-like decorative container whose row count, name,
 * sound and lid timing come from the definition of its block. Natural loot is filled through the
 * loot-state object when a player opens the container on the server, unless a loot table is set.
 * Opening and closing players are tracked by an opener counter, which plays sounds and sends block
 * event 1 with the viewer count. The client receives that event and records the lid direction and
 * time, and the renderer reads openness from those fields.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.neu.client.NeuContainerRenderer;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Block entity fuer die Container-Neuteile.
 *
 * <p>{@linkplain NeuLoot} befuellt eine natuerliche Kiste einmalig beim Oeffnen, den Zustand dazu haelt
 * {@linkplain NeuNaturalLootState}.
 *
 * <p><b>Client-Seite:</b> {@linkplain NeuContainerRenderer} zeichnet den Deckel ueber {@link #openness}, das
 * ueber den Block-Event des Containers mitgefuehrt wird.
 */
public class NeuContainerBlockEntity extends RandomizableContainerBlockEntity {
	/** NBT: wurde der natuerliche Loot schon erzeugt? */
	static final String TAG_GENERATED = "dtc_neudeko_generated";
	/** NBT: von der Welt-Generation hingebaut? Nur solche Kisten bekommen beim Fuellen den Loot. */
	static final String TAG_NATURAL = "dtc_neudeko_natural";

	/**
	 * Slot list, sized to rows times nine when the entity is built or loaded, and replaced
	 * wholesale by the setter below.
	 */
	private NonNullList<ItemStack> items;

	/** Von der Welt-Generation hingebaut - per Spielerhand nie. */
	private boolean natural = true;
	/**
	 * Only the generated flag of this state is saved and restored with the entity.
	 */
	private final NeuNaturalLootState lootState = new NeuNaturalLootState();

	/**
	 * Client-side lid animation: the current target direction, the game time of the last change
	 * and the openness at that moment, so a reversal starts from where the lid was.
	 */
	private boolean lidOpen;
	private long lidChangedAt;
	private float lidFrom;

	public NeuContainerBlockEntity(BlockPos pos, BlockState state) {
		super(DekoNeu.CONTAINER.get(), pos, state);
		// The slot count follows the block state given here; a three-row definition gives 27 empty
		// stacks.
		this.items = NonNullList.m_122780_(rows(state) * 9, ItemStack.f_41583_);
	}

	public NeuDef def() {
		return m_58900_().m_60734_() instanceof NeuContainerBlock block ? block.def() : null;
	}

	private static int rows(final BlockState state) {
		// The row count is clamped to 1..6, so a definition with 8 rows gives 6 and one with 0
		// gives 1; a state of any other block gives 3.
		return state.m_60734_() instanceof NeuContainerBlock block ? Mth.m_14045_(block.def().rows, 1, 6) : 3;
	}

	/** Spieler-Platzierung: ab jetzt gehoert die Kiste den Spielern - kein natuerlicher Loot mehr. */
	void markPlayerPlaced() {
		// Marks the entity changed so the cleared flag is written on the next save.
		this.natural = false;
		m_6596_();
	}

	@Override
	public int m_6643_() {
		// The container size follows the current state, e.g. 4 rows give 36 slots.
		return rows(m_58900_()) * 9;
	}

	@Override
	protected NonNullList<ItemStack> m_7086_() {
		return this.items;
	}

	@Override
	protected void m_6520_(final NonNullList<ItemStack> items) {
		this.items = items;
	}

	@Override
	protected Component m_6820_() {
		final NeuDef def = def();
		// Falls back to a generic translation key when the block has no definition.
		return Component.m_237115_("container.b7_cities." + (def == null ? "neudeko" : def.name));
	}

	/** Passender 9xN-Kisten-Menuetyp zur Reihenzahl. */
	@Override
	protected AbstractContainerMenu m_6555_(final int id, final Inventory inv) {
		// The menu type and the row count passed to the menu come from the same value, so a 6-row
		// container opens the 9x6 layout with 54 slots.
		final int rows = rows(m_58900_());
		final MenuType<?> type = switch (rows) {
			case 1 -> MenuType.f_39957_;
			case 2 -> MenuType.f_39958_;
			case 4 -> MenuType.f_39960_;
			case 5 -> MenuType.f_39961_;
			case 6 -> MenuType.f_39962_;
			default -> MenuType.f_39959_; // 3 und alles Unbekannte: 3 Reihen
		};
		return new ChestMenu(type, id, inv, this, rows);
	}

	@Override
	protected void m_183515_(final CompoundTag tag) {
		final ValueOutput out = ValueOutput.of(tag, Port211.registries());
		super.m_183515_(out.tag());
		// Items are written only when no loot table was saved in their place, matching the load
		// path below.
		if (!this.m_59634_(out.tag())) ContainerHelper.m_18973_(out.tag(), this.items);
		// Both markers are always written, so after one save a loaded entity no longer falls back
		// to their defaults.
		out.putBoolean(TAG_NATURAL, this.natural);
		out.putBoolean(TAG_GENERATED, this.lootState.generated());
	}

	@Override
	public void m_142466_(final CompoundTag tag) {
		final ValueInput in = ValueInput.of(tag, Port211.registries());
		super.m_142466_(in.tag());
		// The list is rebuilt at the current size before reading, so slots absent from the tag end
		// up empty instead of keeping old stacks.
		this.items = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);
		if (!this.m_59631_(in.tag())) ContainerHelper.m_18980_(in.tag(), this.items);
		this.natural = in.getBooleanOr(TAG_NATURAL, true);
		// fehlen die Marker, gilt die Kiste als natuerlich und noch nicht befuellt
		this.lootState.restoreGenerated(in.getBooleanOr(TAG_GENERATED, false));
	}

	@Override
	public void m_59640_(@Nullable final Player player) {
		// Only the server fills loot; on the client the call just passes through to the parent.
		if (this.f_58857_ instanceof ServerLevel level) {
			if (this.f_59605_ != null) {
				// eine gesetzte Loot-Table hat Vorrang: nur den Zustand vermerken
				if (this.lootState.markExplicit()) this.m_6596_();
			} else {
				// Zuschauer zaehlen nicht als Oeffner
				final ServerPlayer opener = player instanceof ServerPlayer sp && !sp.m_5833_() ? sp : null;
				// The loot state is told whether the container is natural and whether a real
				// opener exists; a true result marks the entity changed so the generated flag is
				// saved. This runs before the parent call, which then handles any set loot table.
				if (this.lootState.fillOnce(this.natural, opener != null,
						() -> NeuLoot.fillNatural(this, level, opener))) this.m_6596_();
			}
		}
		super.m_59640_(player);
	}

	// ---------------------------------------------------------------- viewer counting (lid)

	private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
		@Override protected void m_142292_(final Level level, final BlockPos pos, final BlockState state) {
			// Runs when the first viewer opens and plays the open sound; the next override plays
			// the close sound when the last viewer leaves.
			NeuContainerBlockEntity.this.playSound(state, true);
		}

		@Override protected void m_142289_(final Level level, final BlockPos pos, final BlockState state) {
			NeuContainerBlockEntity.this.playSound(state, false);
		}

		@Override protected void m_142148_(final Level level, final BlockPos pos, final BlockState state,
										   final int oldN, final int newN) {
			// Sends block event 1 with the new viewer count; on the client it reaches the event
			// handler below and drives the lid.
			level.m_7696_(pos, state.m_60734_(), 1, newN);
		}

		@Override public boolean m_142718_(final Player player) {
			// A player counts as a viewer only while their open menu is a chest menu backed by
			// this very entity; the recount below relies on this.
			return player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == NeuContainerBlockEntity.this;
		}
	};

	@Override
	public void m_5856_(final Player player) {
		// Zuschauer loesen weder Deckel noch Sound aus
		if (!this.f_58859_ && !player.m_5833_())
			this.openers.m_155452_(player, this.m_58904_(), this.m_58899_(), this.m_58900_());
	}

	@Override
	public void m_5785_(final Player player) {
		if (!this.f_58859_ && !player.m_5833_())
			this.openers.m_155468_(player, this.m_58904_(), this.m_58899_(), this.m_58900_());
	}

	/**
	 * Recounts viewers against the currently open menus; skipped for removed block entities.
	 */
	void recheckOpen() {
		if (!this.f_58859_)
			this.openers.m_155476_(this.m_58904_(), this.m_58899_(), this.m_58900_());
	}

	/**
	 * Sounds play at the block centre, or at its top for tall definitions; the pitch is the
	 * definition pitch times a factor from 0.95 to 1.05, so pitch 1.2 gives 1.14 to 1.26. Nothing
	 * plays without a definition or level.
	 */
	private void playSound(final BlockState state, final boolean open) {
		final NeuDef def = this.def();
		if (def == null || this.f_58857_ == null) return;
		final SoundEvent sound = NeuLoot.sound(def.sound, open);
		final double x = this.f_58858_.m_123341_() + 0.5;
		final double y = this.f_58858_.m_123342_() + (def.tall ? 1.0 : 0.5);
		final double z = this.f_58858_.m_123343_() + 0.5;
		this.f_58857_.m_6263_(
				null, x, y, z, sound, SoundSource.BLOCKS, 0.6f,
				def.pitch * (0.95f + this.f_58857_.m_213780_().m_188501_() * 0.1f)
		);
	}

	// ---------------------------------------------------------------- animation lid

	@Override
	public boolean m_7531_(final int id, final int type) {
		// Event 1 carries the viewer count: any count above zero opens the lid, zero closes it.
		// The event is reported as handled on both sides, but only the client updates the lid.
		if (id == 1) {
			if (this.f_58857_ != null && this.f_58857_.m_5776_())
				this.setLid(type > 0, this.f_58857_.m_46467_());
			return true;
		}
		return super.m_7531_(id, type);
	}

	private void setLid(final boolean open, final long now) {
		// Repeated events in the same direction are ignored, so the animation does not restart.
		if (open == this.lidOpen) return;
		// Openness is sampled before the flag flips, so a lid half open at 0.4 closes from 0.4
		// instead of jumping.
		this.lidFrom = this.openness(now, 0f);
		this.lidOpen = open;
		this.lidChangedAt = now;
	}

	/** Deckel-Oeffnung 0..1 zur Zeit {@code now} plus {@code partialTick}. */
	public float openness(final long now, final float partialTick) {
		final NeuDef def = this.def();
		final float dt = (now - this.lidChangedAt) + partialTick;
		if (this.lidOpen) {
			// The opening rate is one over the open ticks (10 without a definition, at least 1):
			// with 10 ticks, starting at 0.4, after 3.5 ticks the result is 0.4 + 0.35 = 0.75,
			// capped at 1.
			final float open = 1f / Math.max(1, def == null ? 10 : def.openTicks());
			return Math.min(1f, this.lidFrom + dt * open);
		}
		// Closing mirrors this: with 5 close ticks the rate is 0.2, so from 1.0 after 2 ticks the
		// lid is at 0.6, floored at 0.
		final float close = 1f / Math.max(1, def == null ? 10 : def.closeTicks());
		return Math.max(0f, this.lidFrom - dt * close);
	}

	@Override
	public AABB getRenderBoundingBox() {
		// clientseitig bestimmt der Renderer die Render-Box
		if (this.f_58857_ != null && this.f_58857_.m_5776_())
			return NeuContainerRenderer.renderBoundingBox(this);
		return super.getRenderBoundingBox();
	}

	/** Spieler, die diese Kiste offen haben. */
	public List<Player> getEntitiesWithContainerOpen() {
		// Delegates to a helper that collects the players with this container open.
		return B7NeuOeffner.offen(this);
	}
}
