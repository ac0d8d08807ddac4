package com.ixnovik.cities.deko.neu;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Platzierungs-, Form- und Abbau-Logik der {@link NeuDecoBlock}-Familie.
 */
public final class NeuLogic {
	private NeuLogic() {
	}

	static final EnumProperty<Direction> FACING = BlockStateProperties.f_61374_;
	static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

	/**
	 * Platzierung: {@code FACING} bei Wand-Teilen aus der geklickten Seite, sonst gegen die Blickrichtung;
	 * eine {@code axis} quer zur Blickrichtung; der Mount aus der geklickten Seite. Hohe Teile brauchen einen
	 * ersetzbaren Block darueber.
	 */
	@Nullable
	static BlockState placement(final NeuDef def, final BlockState defaults, final BlockPlaceContext ctx) {
		BlockState state = defaults;
		final Direction face = ctx.m_43719_();
		final Direction clicked = ctx.m_8125_().m_122424_();
		if (state.m_61138_(FACING)) {
			// The clicked face is used only when it is horizontal. Clicking a floor or ceiling
			// falls back to facing the player.
			final boolean faceToWall = mountOf(def, state) == NeuDef.Mount.WALL || def.mountProp != null;
			state = state.m_61124_(FACING,
					faceToWall && face.m_122434_().m_122479_() ? face : clicked);
		}
		if (state.m_61138_(BlockStateProperties.f_61364_)) {
			state = state.m_61124_(BlockStateProperties.f_61364_,
					ctx.m_8125_().m_122434_() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
		}
		if (def.mountProp != null) state = withMount(def, state, face);
		if (def.tall) {
			final BlockPos above = ctx.m_8083_().m_7494_();
			final Level level = ctx.m_43725_();
			// Platz fuer die obere Haelfte: innerhalb der Welthoehe und ersetzbar
			if (above.m_123342_() > level.m_151558_() - 1 || !level.m_8055_(above).m_60629_(ctx))
				return null;
			state = state.m_61124_(HALF, DoubleBlockHalf.LOWER);
		}
		return state;
	}

	/** Den ersten {@code mountProp}-Wert setzen, dessen Mount zur geklickten Seite passt. */
	private static BlockState withMount(final NeuDef def, BlockState state, final Direction clicked) {
		final Property<?> mp =
				state.m_60734_().m_49965_().m_61081_(def.mountProp);
		if (mp == null) return state;
		// Clicking the underside gives CEILING, a horizontal face gives WALL, and the top gives
		// FLOOR. IN_WALL counts as WALL. The first match in the map's iteration order wins.
		final NeuDef.Mount m = clicked == Direction.DOWN ? NeuDef.Mount.CEILING
				: (clicked.m_122434_().m_122479_() ? NeuDef.Mount.WALL : NeuDef.Mount.FLOOR);
		for (final Map.Entry<String, NeuDef.Mount> e : def.mountByValue.entrySet()) {
			if ((e.getValue() == NeuDef.Mount.IN_WALL ? NeuDef.Mount.WALL : e.getValue()) == m)
				return setByName(state, mp, e.getKey());
		}
		return state;
	}

	/** Alle in {@code defaults} gesetzten Properties auf den State des Blocks uebertragen. */
	static BlockState defaults(final NeuDef def, BlockState state) {
		for (final Map.Entry<String, String> e : def.defaults.entrySet()) {
			final Property<?> p =
					state.m_60734_().m_49965_().m_61081_(e.getKey());
			if (p != null) state = setByName(state, p, e.getValue());
		}
		return state;
	}

	/**
	 * Passt der Zustand zur {@code where}-Suche ({@code type=bank,thick=slab}, Komma = UND)? Eine leere Suche
	 * passt immer.
	 */
	public static boolean matches(final BlockState state, final String where) {
		if (where == null || where.isEmpty()) return true;
		for (final String term : where.split(",")) {
			// Every term must contain '='. Values are compared by name, and an unknown property
			// makes the search fail.
			final int eq = term.indexOf('=');
			final Property<?> p =
					state.m_60734_().m_49965_().m_61081_(term.substring(0, eq));
			if (p == null || !NeuShapes.value(state, p).equals(term.substring(eq + 1))) return false;
		}
		return true;
	}

	/** Property per Wertname auf {@code state} setzen - Commands/Defaults kennen nur Strings. */
	static <T extends Comparable<T>> BlockState setByName(final BlockState state,
														  final Property<T> p,
														  final String name) {
		// An unknown value name leaves the state unchanged.
		return p.m_6215_(name).map(v -> state.m_61124_(p, v)).orElse(state);
	}

	/** Wirksamer Mount des Zustands: {@code mountByValue} fuer Subtyp-Blocks, sonst {@code def.mount}. */
	static NeuDef.Mount mountOf(final NeuDef def, final BlockState state) {
		if (def.mountProp != null) {
			final Property<?> p =
					state.m_60734_().m_49965_().m_61081_(def.mountProp);
			if (p != null) {
				// A value without a mountByValue entry falls back to def.mount.
				final NeuDef.Mount m = def.mountByValue.get(NeuShapes.value(state, p));
				if (m != null) return m;
			}
		}
		return def.mount;
	}

	/** Richtung, in der DIESER Zustand sein Widerlager braucht ({@code null} = traegt sich selbst). */
	@Nullable
	static Direction supportDirection(final NeuDef def, final BlockState state) {
		// The upper half never needs support of its own; it depends on the lower half through
		// updateShape.
		if (def.tall && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) return null;
		return switch (mountOf(def, state)) {
			case FLOOR -> Direction.DOWN;
			case CEILING -> Direction.UP;
			// A wall mount without FACING has no support direction and is never dropped for
			// missing support.
			case WALL -> state.m_61138_(FACING) ? state.m_61143_(FACING).m_122424_() : null;
			case IN_WALL, FREE -> null;
		};
	}

	/** Neuteile ueberleben immer; der Halt wird in {@link #updateShape} geprueft. */
	static boolean canSurvive(final LevelReader level, final BlockPos pos) {
		return true;
	}

	/** {@code updateShape}-Kern: ohne Gegenhaelfte oder ohne Halt wird der Block zu Luft. */
	static BlockState updateShape(final NeuDef def, final Block block, final BlockState state,
								  final Direction dir, final BlockState other) {
		// die beiden Haelften eines hohen Teils halten einander
		if (def.tall) {
			final DoubleBlockHalf half = state.m_61143_(HALF);
			// The lower half watches UP and the upper half watches DOWN. If that neighbour is not
			// this block, or is the same half, this half becomes air, so breaking one half removes
			// the other.
			if (dir == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
					&& (!other.m_60713_(block) || other.m_61143_(HALF) == half)) {
				return Blocks.f_50016_.m_49966_();
			}
		}
		// Halt fehlt bei Luft oder ersetzbarem Block; andere Neuteile und Container gelten als Halt
		final Direction support = supportDirection(def, state);
		// Only the support side is checked. Other deco parts and containers count as support even
		// when they are air-like or replaceable.
		if (support != null && dir == support && (other.m_60795_() || other.m_247087_())
				&& !(other.m_60734_() instanceof NeuDecoBlock)
				&& !(other.m_60734_() instanceof NeuContainerBlock))
			return Blocks.f_50016_.m_49966_();
		return state;
	}

	/** Obere Haelfte eines hohen Teils setzen ({@code Block.setPlacedBy}). */
	static void placeUpper(final NeuDef def, final Level level, final BlockPos pos, final BlockState state) {
		// Runs on the server only, and sets the upper half directly above pos.
		if (def.tall && !level.m_5776_())
			level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
	}

	/**
	 * Baut ein Kreativspieler die obere Haelfte ab, wird die untere ohne Drops mit entfernt und der
	 * Abbau-Effekt an ihr abgespielt.
	 */
	static void playerWillDestroy(final NeuDef def, final Level level, final BlockPos pos,
								  final BlockState state, final Player player) {
		if (!def.tall || level.m_5776_() || state.m_61143_(HALF) != DoubleBlockHalf.UPPER
				|| !player.m_150110_().f_35937_) return;
		final BlockPos lower = pos.m_7495_();
		final BlockState ls = level.m_8055_(lower);
		// The block below is removed only when it is this block's lower half.
		if (ls.m_60713_(state.m_60734_()) && ls.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
			level.m_7731_(lower, Blocks.f_50016_.m_49966_(), 35);
			level.m_5898_(player, 2001, lower, Block.m_49956_(ls));
		}
	}

	/** Hauptposition eines hohen Teils: von der oberen Haelfte die untere. */
	static BlockPos mainPos(final NeuDef def, final BlockState state, final BlockPos pos) {
		return def.tall && state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
	}

	/** Wurde der Block von einem Spieler platziert? */
	static boolean placedByPlayer(@Nullable final LivingEntity placer) {
		return placer instanceof Player;
	}
}
